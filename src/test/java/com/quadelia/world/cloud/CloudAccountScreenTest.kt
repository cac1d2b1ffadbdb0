/*
 * Runs the cloud account flows through the app UI against the local server that CloudStandInServer
 * starts once per JVM. Before each test, the route messages → trade → cloud → account is tapped.
 * Helpers scroll before tapping, type by text replacement and wait up to 20 seconds for a
 * cloud-message node that contains the expected text. Jobs that involve two accounts log out and
 * pair again with a fresh code. This lets follows, requests, notifications and after-sales made by
 * one seeded account be checked from the other.
 */
package com.quadelia.world.cloud

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelia.world.appRule
import com.quadelia.world.openModule
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs N1-N8: the cloud account part, opened from messages → trade → "真实云端", against the stand-in. */
@RunWith(AndroidJUnit4::class)
class CloudAccountScreenTest {
    @get:Rule val app = appRule()

    @Before
    fun openAccount() {
        // The keystore setup and the server start both run before any tap, because the account
        // part talks to the server as soon as it is opened.
        installAndroidKeyStoreStandIn()
        CloudStandInServer.start()
        app.openModule("messages")
        tap(app.onNodeWithTag("messages-open-trade"))
        tap(app.onNodeWithTag("trade-tab-cloud"))
        tap(app.onNodeWithTag("cloud-part-account"))
    }

    private fun tap(node: SemanticsNodeInteraction) {
        // Scrolling first is needed because a tap on a node outside the visible area of the
        // scrolling container may not reach it.
        node.performScrollTo().performClick()
        app.waitForIdle()
    }

    private fun tap(tag: String) = tap(app.onNodeWithTag(tag))
    /**
     * The index picks among nodes with the same label; for example, index 1 is the second match.
     */
    private fun tapText(text: String, index: Int = 0) = tap(app.onAllNodesWithText(text)[index])
    private fun type(tag: String, text: String) = app.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    /**
     * Polls instead of asserting once, since each message appears only after a network reply.
     */
    private fun expect(message: String) = app.waitUntil(20_000) {
        app.onAllNodes(hasTestTag("cloud-message") and hasText(message, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches tags by prefix, for rows whose tag ends in an id that the server assigns.
     */
    private fun tagStarts(prefix: String) =
        SemanticsMatcher("tag starts with $prefix") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

    private fun count(tag: String) = app.onAllNodesWithTag(tag).fetchSemanticsNodes().size

    private fun pairAs(accountId: Long) {
        // Each call asks the server's admin entry for a new single-use code, so pairing again
        // never reuses an old one.
        type("cloud-pairing-code", CloudStandInServer.pairingCode(accountId))
        tap("cloud-pair")
        expect("的云端账户配对；配对码已单次消费")
    }

    private fun openCreator(accountId: Long) {
        type("cloud-creator-id", "$accountId")
        tap("cloud-creator-load")
        expect("已读取云端创作者资料与关注状态")
    }

    private fun switchTo(accountId: Long) {
        // The logout confirmation is awaited before pairing, so the pairing field is back on
        // screen when it is typed into.
        tap("cloud-logout")
        expect("已退出本设备云端会话")
        pairAs(accountId)
    }

    @Test
    fun `N1 pairs with the stand-in's code, refuses a malformed one, and logs out`() {
        // A 3-character code fails the 43-character base64url check without a usable pairing.
        type("cloud-pairing-code", "abc")
        tap("cloud-pair")
        expect("配对码应为 43 位 base64url 字符")
        pairAs(1)
        app.onNodeWithTag("cloud-profile").assertTextContains("账户 1", substring = true)
        tap("cloud-logout")
        expect("已退出本设备云端会话；其他设备未被撤销")
        // After logout the pairing field is expected again, exactly once.
        assertEquals(1, count("cloud-pairing-code"))
    }

    @Test
    fun `N2 edits and saves the profile, and removes an image`() {
        pairAs(4)
        type("cloud-profile-name", "审核员小林")
        type("cloud-profile-bio", "负责视频审核")
        // One tap on the gender control is expected to set it to female.
        tap("cloud-profile-gender")
        type("cloud-profile-birth", "1990-05-01")
        type("cloud-profile-region", "北京")
        tap("cloud-profile-save")
        expect("云端资料已保存")
        app.onNodeWithTag("cloud-profile-name").assertTextContains("审核员小林")
        app.onNodeWithTag("cloud-profile-gender").assertTextContains("性别：female")
        // Slashes instead of hyphens fail the YYYY-MM-DD format check.
        type("cloud-profile-birth", "1990/05/01")
        tap("cloud-profile-save")
        expect("出生日期格式应为 YYYY-MM-DD")
        tap("cloud-avatar-remove")
        expect("云端头像已删除")
    }

    @Test
    fun `N3 privacy and preferences are saved and read back`() {
        pairAs(4)
        // One tap is expected to change the following-list privacy to followers.
        tap("cloud-privacy-following")
        tap("cloud-privacy-save")
        expect("内容隐私已保存")
        app.onNodeWithTag("cloud-privacy-following").assertTextContains("关注列表：followers")
        tap("cloud-pref-4")
        tap("cloud-pref-text")
        tap("cloud-pref-save")
        expect("通知与显示偏好已保存到云端")
        app.onNodeWithTag("cloud-pref-4").assertTextContains("长辈模式：开")
        app.onNodeWithTag("cloud-pref-text").assertTextContains("字号 125%")
    }

    @Test
    fun `N4 a follow notifies the creator, who marks it read`() {
        pairAs(2)
        openCreator(4)
        tap("cloud-follow")
        expect("云端关注状态已更新")
        switchTo(4)
        // The filled dot marks an unread notification, so after marking them read no node may
        // contain "● ".
        assertTrue(app.onAllNodesWithText("● 岷山饮片厂 关注了你", substring = true).fetchSemanticsNodes().isNotEmpty())
        tap("cloud-notifications-read")
        expect("当前通知已标为已读")
        assertEquals(0, app.onAllNodesWithText("● ", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun `N5 a follow of a private account becomes a request that can be withdrawn, accepted or rejected`() {
        pairAs(1)
        // A non-numeric creator id is refused before any request is made.
        type("cloud-creator-id", "x")
        tap("cloud-creator-load")
        expect("请输入有效的云端创作者账户编号")
        // Account 3's follows turn into requests, so its state reads as pending, not followed.
        openCreator(3)
        tap("cloud-follow")
        expect("关注申请已按云端状态保存")
        app.onNodeWithTag("cloud-creator").assertTextContains("申请中", substring = true)
        tap("cloud-creator-cancel-request")
        expect("关注申请已撤回")
        tap("cloud-follow")
        expect("关注申请已按云端状态保存")
        switchTo(3)
        // Account 3 rejects the first request, then account 1 asks again so the accept path can be
        // checked.
        tapText("拒绝")
        expect("已拒绝本次申请")
        switchTo(1)
        openCreator(3)
        tap("cloud-follow")
        expect("关注申请已按云端状态保存")
        switchTo(3)
        tapText("接受")
        expect("已接受申请并建立真实关注")
        // Account 3 then follows account 1, whose follows apply directly, and unfollows again.
        openCreator(1)
        tap("cloud-follow")
        expect("云端关注状态已更新")
        app.onNodeWithTag("cloud-creator").assertTextContains("已关注", substring = true)
        tap("cloud-unfollow")
        expect("已取消云端关注")
        app.onNodeWithTag("cloud-creator").assertTextContains("未关注", substring = true)
    }

    @Test
    fun `N6 a live is drafted, scheduled, edited, started, ended and cancelled, each with its event`() {
        pairAs(2)
        type("cloud-live-title", "当归产地直播")
        type("cloud-live-herb", "当归")
        type("cloud-live-at", "2027-01-10T20:00")
        tap("cloud-live-submit")
        expect("直播草稿已保存")
        // The draft is started and ended before a scheduled plan is made.
        tapText("开播")
        expect("已开播")
        tapText("结束")
        expect("真实直播已结束")
        tap("cloud-live-schedule")
        tap("cloud-live-submit")
        expect("直播计划已保存；RTC 仍未接通")
        tapText("编辑", 1)
        type("cloud-live-title", "当归产地直播（改期）")
        tap("cloud-live-submit")
        expect("直播计划修改已保存；RTC 状态未改变")
        tapText("取消", 1)
        expect("直播计划已取消")
        // Six events: draft, start, end, schedule, edit and cancel.
        assertEquals(6, count("cloud-live-event"))
    }

    @Test
    fun `N7 an order from a collaboration is cancelled, another gets an after-sale that the seller reviews`() {
        pairAs(1)
        // The first order is cancelled while unpaid; the second order receives the after-sale
        // request.
        tap("cloud-order-create-co-huangqi")
        expect("云端待支付订单已生成；未支付、未发货")
        tapText("取消订单")
        expect("待支付订单已取消，不涉及退款")
        tap("cloud-order-create-co-huangqi")
        expect("云端待支付订单已生成")
        type("cloud-aftersale-reason", "规格不符")
        tapText("申请售后", 1)
        expect("内部售后申请已保存；未退款")
        // The after-sale id is assigned by the server, so the withdraw button is found by tag
        // prefix.
        tap(app.onAllNodes(tagStarts("cloud-aftersale-cancel-"))[0])
        expect("待受理售后申请已撤回")
        tapText("申请售后", 1)
        expect("内部售后申请已保存")
        switchTo(2)
        // Account 2 reviews as the seller; single() fails if no row or more than one row shows the
        // approved reason.
        tapText("同意", 1)
        expect("售后审核状态已保存；审核通过不等于退款到账")
        app.onAllNodesWithText("｜规格不符｜approved", substring = true).fetchSemanticsNodes().single()
    }

    @Test
    fun `N8 a service check is recorded and shown`() {
        pairAs(4)
        tap("cloud-service-check-payments")
        expect("外部服务已核对")
        // A recorded check is expected to show when it was done.
        app.onNodeWithTag("cloud-service-payments").assertTextContains("已于", substring = true)
    }
}
