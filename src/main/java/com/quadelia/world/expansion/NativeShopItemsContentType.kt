/*
 * A function object that ignores its argument and always returns null.
 */
package com.quadelia.world.expansion

private object NativeShopItemsContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
