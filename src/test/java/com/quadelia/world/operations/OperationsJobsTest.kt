/*
 * Drives the market, industry, network and trade screens end to end through the running activity.
 * Expected herbs, prices, facilities and module links are read from the same contract assets the
 * app ships. The helpers find a node by text or tag, scroll it into view, tap it and wait for
 * idle, so the next lookup sees the recomposed tree. Most tests save local drafts and then check
 * one of three things: the success message, the newest-first draft badges returned by kinds, or
 * the screen that back lands on.
 */
package com.quadelia.world.operations

import androidx.compose.ui.semantics.SemanticsProperties.HorizontalScrollAxisRange
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.openModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperationsJobsTest {
    @get:Rule val app = appRule()
    private val read = { name: String -> app.activity.assets.open("contracts/$name").bufferedReader().use { it.readText() } }
    /**
     * Lazy, so the assets are read only inside a test body, after the rule has launched the
     * activity that read depends on.
     */
    private val ops by lazy { ContractCatalog.operations(read) }
    private val saved = "已保存本机草稿，未发送、未公开、未同步服务器。"

    // A node in a horizontal row (tabs, chips, the new-draft buttons) needs its row scrolled into view first.
    private fun press(node: SemanticsNodeInteraction) {
        if (HorizontalScrollAxisRange in node.onParent().fetchSemanticsNode().config) node.onParent().performScrollTo()
        node.performScrollTo().performClick()
        app.waitForIdle()
    }
    /**
     * index picks one of several nodes that share the same text, in semantics-tree order.
     */
    private fun click(text: String, index: Int = 0) = press(app.onAllNodesWithText(text)[index])
    private fun tag(tag: String) = press(app.onNodeWithTag(tag))
    /**
     * Text replacement clears the field first, so typing into a filled field never appends.
     */
    private fun type(label: String, text: String) = app.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun shows(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Going through the dispatcher lets each screen's own back handling decide where back lands,
     * which several tests assert.
     */
    private fun back() { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }; app.waitForIdle() }
    /**
     * Collects the text of every draft badge in tree order, so comparing lists checks the
     * on-screen order as well as the kinds.
     */
    private fun kinds() = app.onAllNodes(hasText("本机草稿 · ", substring = true)).fetchSemanticsNodes()
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
    private fun module(id: String) {
        // When the bottom bar is showing, the directory tab is tapped first, so the module is
        // opened from the directory even while another module is on screen.
        if (app.onAllNodesWithTag("nav-directory").fetchSemanticsNodes().isNotEmpty()) app.onNodeWithTag("nav-directory").performClick()
        app.openModule(id)
    }
    private fun openTrade() { module("market"); click("规格、演示价格与报价") }

    @Test fun o1MarketSearchTradeAndBrain() {
        val supply = ops.supplies.first()
        module("market")
        // performTextInput adds to the empty search field; the later type call replaces that text
        // instead.
        app.onNodeWithText("搜索药材、产区、规格或演示样品间").performTextInput("无此药材")
        assertTrue(shows("没有匹配的演示供应，请更换关键词。") && shows("0 条虚构演示供应"))
        type("搜索药材、产区、规格或演示样品间", supply.herb)
        assertTrue(shows("${supply.herb}｜${supply.spec}") && !shows("没有匹配的演示供应"))
        click("规格、演示价格与报价")
        assertTrue(shows("¥${supply.price}.00 / ${supply.unit}") && shows("${supply.seller} · ${supply.origin}"))
        back()
        click("脑级核对")
        app.onNodeWithTag("brain-workspace").assertExists()
        assertTrue(shows("来源分区 market · ${supply.herb}｜演示供应"))
    }

    @Test fun o2MarketDraftsListNewestFirst() {
        module("market")
        click("保存询价草稿"); click("仅保存到本机")
        assertTrue(shows(saved))
        tag("operations-tab-demands")
        click("我有资料 · 保存供应草稿"); click("仅保存到本机")
        // The supply draft is refused until its required fields are filled, and the next save
        // press then goes through.
        assertTrue(shows("供应与求购草稿必须填写规格和数量"))
        type("规格、观察或核对要求", "统货"); click("仅保存到本机")
        click("新建求购草稿")
        type("药材或事项名称", "黄芪"); type("规格、观察或核对要求", "切片"); type("数量（土地与场地可留空）", "10公斤")
        click("仅保存到本机")
        tag("operations-tab-mine")
        click("新建供应草稿")
        type("药材或事项名称", "枸杞"); type("规格、观察或核对要求", "中粒"); type("数量（土地与场地可留空）", "2公斤")
        click("仅保存到本机")
        assertTrue(shows(saved))
        // Four saves in the order inquiry, supply, demand, supply come back reversed, which shows
        // the list is newest first.
        assertEquals(listOf("本机草稿 · 我的供应", "本机草稿 · 我的求购", "本机草稿 · 我的供应", "本机草稿 · 询价"), kinds())
        // Back closes the editor, then returns to the first tab, then leaves the module.
        click("新建供应草稿"); back()
        assertTrue(!shows("仅保存到本机"))
        back()
        assertTrue(shows("条虚构演示供应"))
        back()
        app.onNodeWithTag("native-video-pager").assertExists()
    }

    @Test fun o3IndustryPlotsChecksAndDrafts() {
        val facility = ops.facilities.first()
        module("industry")
        click("保存土地观察草稿"); click("仅保存到本机")
        assertTrue(shows(saved))
        click("去天工任务编制")
        assertTrue(shows("来源分区 industry · ${ops.plots.first().herb}｜土地档案"))
        module("industry")
        tag("operations-tab-services")
        click(facility.checks.first())
        module("industry")
        tag("operations-tab-services")
        // After the module is reopened, the facility check tapped earlier is still on, so the
        // toggle was kept.
        app.onAllNodes(isToggleable())[0].assertIsOn()
        click("保存场地协同意向草稿"); click("仅保存到本机")
        tag("operations-tab-drafts")
        assertEquals(listOf("本机草稿 · 产业协同", "本机草稿 · 土地观察"), kinds())
        // The delete button at index 0 belongs to the newest draft, so only the land observation
        // remains.
        click("删除草稿")
        assertEquals(listOf("本机草稿 · 土地观察"), kinds())
    }

    @Test fun o4NetworkFacilitiesAndIntentDrafts() {
        val facility = ops.facilities.first()
        module("industry")
        click("保存土地观察草稿"); click("仅保存到本机")
        module("network")
        click("保存场地协同意向草稿"); click("仅保存到本机")
        assertTrue(shows(saved))
        tag("operations-tab-drafts")
        // The land observation saved from industry is not listed in the network drafts tab; only
        // the facility intent draft is.
        assertEquals(listOf("本机草稿 · 产业协同"), kinds())
        click("删除草稿")
        assertTrue(shows("还没有土地观察或产业协同草稿。"))
        tag("operations-tab-services")
        click("浏览器核对官方资料")
        assertTrue(shows("来源分区 network · ${facility.name}"))
    }

    @Test fun t1TradeSupplyAndDemoAmount() {
        val supply = ops.supplies.last()
        openTrade()
        tag("trade-supply-${supply.id}")
        assertTrue(shows("¥${supply.price}.00 / ${supply.unit}"))
        app.onNodeWithTag("trade-quantity").performScrollTo().performTextReplacement("12.5")
        app.onNodeWithTag("trade-unit-price").performTextReplacement("8")
        // 12.5 × 8 = 100, shown with two decimals as ¥100.00.
        app.onNodeWithTag("trade-amount").assertTextEquals("¥100.00")
    }

    @Test fun t2TradeDraftsGoToRecords() {
        openTrade()
        tag("trade-save-inquiry")
        assertTrue(shows("已保存询价草稿，未发送商家、未公开、未同步服务器。") && shows("询价草稿 · 本机草稿"))
        tag("trade-tab-trade")
        app.onNodeWithTag("trade-quantity").performScrollTo().performTextReplacement("0.5")
        tag("trade-save-offer")
        // A quantity of 0.5 falls below the minimum order quantity, so no offer draft is saved. A
        // quantity of 100 is then accepted.
        assertTrue(shows("数量低于起订量或超过上限") && !shows("我的报价草稿 · 本机草稿"))
        app.onNodeWithTag("trade-quantity").performScrollTo().performTextReplacement("100")
        tag("trade-save-offer")
        tag("trade-tab-trade"); tag("trade-save-order-note")
        // The inquiry, offer and order-note drafts give three delete buttons and a count of 3 on
        // the records tab.
        assertEquals(3, app.onAllNodesWithText("删除本机草稿").fetchSemanticsNodes().size)
        app.onNodeWithTag("trade-tab-records").assertTextEquals("我的业务 3")
        click("删除本机草稿")
        assertEquals(2, app.onAllNodesWithText("删除本机草稿").fetchSemanticsNodes().size)
    }

    @Test fun t3TradeBrainModulesAndBack() {
        val links = ContractCatalog.tradeWorkspace(read).moduleLinks
        openTrade()
        click("让 Brain 核查规格与证据")
        assertTrue(shows("来源分区 market · ${ops.supplies.first().herb}｜演示供应"))
        openTrade()
        // Back from trade returns to the market screen that opened it, not to the feed.
        back()
        app.onNodeWithTag("operations-market").assertExists()
        for (link in links) {
            openTrade()
            tag("trade-tab-modules")
            click("${link.moduleId} · ${link.action}")
            // With neither the trade workspace nor the directory present, the link opened its own
            // module screen; the module id labels which link failed.
            assertTrue(link.moduleId, app.onAllNodesWithTag("native-trade-workspace").fetchSemanticsNodes().isEmpty())
            assertTrue(link.moduleId, app.onAllNodesWithTag("module-directory").fetchSemanticsNodes().isEmpty())
        }
    }
}
