/*
 * Item key function that returns null for every item.
 */
package com.quadelia.world.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
