/*
 * Drives the shop screen: search and category filters, cart changes, checkout, sharing, clearing,
 * cancelling an order once, and the after-sale draft. Supplies are read from the same operations
 * contract the app loads, so the expected ids, counts and prices follow the asset data. reopen
 * recreates the activity so that later assertions see persisted state.
 */
package com.quadelia.world.expansion

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.openModule
import com.quadelia.world.seen
import com.quadelia.world.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** X1-X3: the shop, opened from the module directory. */
@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    @get:Rule val app = appRule()
    /**
     * The supplies come from the contract assets the app itself reads, so the expectations match
     * whatever the contract lists.
     */
    private val supplies = ContractCatalog.operations { RuntimeEnvironment.getApplication().assets.open("contracts/$it").bufferedReader().readText() }.supplies
    private val first = supplies[0]
    private val second = supplies[1]

    private fun tap(matcher: SemanticsMatcher) = app.tap("native-shop", matcher)
    private fun seen(text: String) = app.seen("native-shop", text)

    /**
     * Matches a label only when it sits beside that supply's add button, so the decrease and
     * remove taps land on the right card.
     */
    private fun inCard(label: String, id: String) = hasText(label) and hasAnySibling(hasTestTag("shop-cart-$id"))
    /**
     * Matches any test tag that starts with the prefix, because the order ids in the cancel tags
     * are made at run time.
     */
    private fun tagged(prefix: String) = SemanticsMatcher("tag $prefix…") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    /**
     * Recreates the activity and waits, so the restored state is composed before the next
     * assertion.
     */
    private fun reopen() {
        app.activityRule.scenario.recreate()
        app.waitForIdle()
    }

    /**
     * Places an order for one unit of the first supply.
     */
    private fun order() {
        app.openModule("shop")
        tap(hasTestTag("shop-cart-${first.id}"))
        tap(hasText("确认下单"))
    }

    @Test fun x1SearchFilterAndKeepTheCart() {
        app.openModule("shop")
        // Typing the second supply's id into the screen's only text field narrows the list to one
        // item and hides the first supply's card.
        app.onNode(hasSetTextAction()).performTextInput(second.id)
        assertTrue(seen("当前编排") && seen("1 件") && !seen(first.herb + "｜"))
        app.onNode(hasSetTextAction()).performTextReplacement("")
        // Picks a category different from the first supply's, and computes the expected item count
        // from the contract.
        val fruit = supplies.first { it.category != first.category }.category
        tap(hasText(fruit))
        assertTrue(seen("${supplies.count { it.category == fruit }} 件"))
        tap(hasText("全部"))
        // Three adds make 3 and one decrease makes 2. The second supply is added and then removed,
        // so only "x 2" is left, priced at 2 × the first price.
        repeat(3) { tap(hasTestTag("shop-cart-${first.id}")) }
        tap(inCard("减少", first.id))
        tap(hasTestTag("shop-cart-${second.id}"))
        tap(inCard("移出", second.id))
        assertTrue(seen("x 2") && seen(yuan(2 * first.price)) && seen("${first.leadTime} 天") && !seen("x 1"))
        reopen()
        // The quantity of 2 survives the recreation.
        assertTrue(seen("本机数量 2") && seen("x 2"))
    }

    @Test fun x2OrderShareEmptyAndCancelOnce() {
        order()
        // The new order carries the LOCAL-DEMO- prefix, and the count reads one order.
        assertTrue(seen("LOCAL-DEMO-") && seen("共 1 单"))
        tap(hasText("分享"))
        // Sharing starts an ACTION_CHOOSER.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        tap(hasTestTag("shop-cart-${second.id}"))
        // Clearing after an add empties the cart, and the empty-cart hint returns.
        tap(hasText("清空wohou"))
        assertTrue(seen("从每件草木卡加入乡亲合计。"))
        // Cancels the order and then tries again; the second try reports that the order is missing
        // or already cancelled.
        tap(tagged("shop-cancel-order-"))
        assertTrue(seen("本机演示订单·已取消·无支付退款"))
        tap(tagged("shop-cancel-order-"))
        assertTrue(seen("订单不存在或已取消"))
    }

    @Test fun x3AfterSaleDraftIsCheckedAndKept() {
        order()
        tap(hasText("写售后草稿"))
        // Saving an empty draft asks for text.
        tap(hasText("保存售后本机草稿"))
        assertTrue(seen("请输入文字内容"))
        app.onNodeWithTag("shop-aftersale-draft").performTextInput("外包装受潮")
        tap(hasText("保存售后本机草稿"))
        assertTrue(seen("售后草稿仅保存本机，未提交平台或商家。"))
        // The draft text is shown again after recreation.
        reopen()
        assertTrue(seen("售后本机草稿：外包装受潮"))
    }
}
