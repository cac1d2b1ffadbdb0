/*
 * Exercises NativeExpansionStore directly on the contract assets, loaded through ContractCatalog.
 * The tests cover cart quantity bounds, checkout totals, after-sale checks and the threshold for
 * saving progress. Each persisted result is read through a new store built by the same helper.
 */
package com.quadelia.world.expansion

import com.quadelia.world.contracts.ContractCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store rules that the shop and collections jobs rest on and their tests do not reach; a new store reads what the last one kept. */
@RunWith(RobolectricTestRunner::class)
class NativeExpansionStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads a contract file from the app's assets and closes the reader through use.
     */
    private fun read(name: String) = app.assets.open("contracts/$name").bufferedReader().use { it.readText() }
    private val content = ContractCatalog.nativeExpansion(::read)
    private val operations = ContractCatalog.operations(::read)
    /**
     * A new store on each call over the same application, so it reads what an earlier store kept.
     */
    private fun store() = NativeExpansionStore(app, content, operations)
    /**
     * The tests need the operations contract to list at least two supplies.
     */
    private val first = operations.supplies[0]
    private val second = operations.supplies[1]

    @Test
    fun cartTakesZeroToTwentyOfKnownSupplies() {
        val store = store()
        // A quantity of 21 and an unknown supply id both throw before anything is stored.
        assertThrows(IllegalArgumentException::class.java) { store.setCartQuantity(first.id, 21) }
        assertThrows(IllegalArgumentException::class.java) { store.setCartQuantity("no-such-supply", 1) }
        store.setCartQuantity(first.id, 20)
        store.setCartQuantity(second.id, 2)
        // Setting a quantity of zero removes the line, so only the first supply remains, at 20.
        store.setCartQuantity(second.id, 0)
        assertEquals(mapOf(first.id to 20), store().cart)
    }

    @Test
    fun checkoutNeedsACartAndTotalsItsLines() {
        val store = store()
        // An empty cart returns its message instead of creating an order.
        assertEquals("购物车为空", store.checkoutCart())
        store.setCartQuantity(first.id, 2)
        store.setCartQuantity(second.id, 1)
        store.checkoutCart()
        // The total is the sum of the lines. For example, prices of 10 and 5 give 2×10 + 5 = 25.
        assertEquals(2 * first.price + second.price, store().orders.single().total)
        // After-sale text containing a phone number is refused with the sensitive-content warning.
        assertEquals("请勿填写联系方式、链接、证件、病情或支付敏感内容", store.submitAfterSale(store.orders.single().id, "请联系 13812345678"))
        // An unknown order id returns the text of Kotlin's default require message.
        assertEquals("Failed requirement.", store.submitAfterSale("LOCAL-DEMO-none", "包装破损"))
    }

    @Test
    fun progressIgnoresSmallMovesAndIsKept() {
        val store = store()
        val episode = content.episodes[0].id
        // A save at 2.0 is not kept, so no progress is recorded for the episode.
        store.saveProgress(episode, 2.0)
        assertEquals(null, store().progress[episode])
        // Moving from 6.0 to 7.5 is a step of only 1.5, so the second save is ignored and 6.0
        // stays.
        store.saveProgress(episode, 6.0)
        store.saveProgress(episode, 7.5)
        assertEquals(6.0, store().progress[episode]!!, 0.0)
    }
}
