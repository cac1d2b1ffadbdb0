/*
 * A default key function that ignores its argument and always returns null.
 */
package com.quadelia.world.expansion

object CollectionItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
