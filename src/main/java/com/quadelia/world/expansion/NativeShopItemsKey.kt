/*
 * Turns a per-item key function into a key lookup by position in a fixed list.
 */
package com.quadelia.world.expansion

private class NativeShopItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
