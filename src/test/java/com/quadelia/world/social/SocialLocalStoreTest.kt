/*
 * Exercises SocialLocalStore without any UI, using a fixture with one seeded direct thread and one
 * empty group thread. It checks the privacy switches, the message and text limits, and group
 * creation. Each store() call builds a fresh instance on the same application context, which reads
 * back what an earlier instance wrote.
 */
package com.quadelia.world.social

import androidx.test.core.app.ApplicationProvider
import com.quadelia.world.contracts.BusinessNotice
import com.quadelia.world.contracts.ChatMessage
import com.quadelia.world.contracts.FriendProfile
import com.quadelia.world.contracts.LiveRoom
import com.quadelia.world.contracts.SocialContent
import com.quadelia.world.contracts.SocialPolicy
import com.quadelia.world.contracts.SocialThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store rules that the messages and live screens rest on. */
@RunWith(RobolectricTestRunner::class)
class SocialLocalStoreTest {
    /**
     * Seeded with 100 messages whose texts run from 旧0 to 旧99, already at the message cap.
     */
    private val direct = SocialThread("d1", "direct", "私信", listOf("甲"), List(100) { ChatMessage("m$it", "甲", "旧$it") })
    private val group = SocialThread("g1", "group", "群聊", listOf("甲", "乙"), emptyList())
    /**
     * The policy numbers 100, 20 and 200 match the message cap, the group cap and the text length
     * that the tests below expect.
     */
    private val content = SocialContent(
        "s", 25, "2026-01-01", "fictional-structure-demo", "notice",
        listOf(LiveRoom("r1", "直播", "主播", "single", "v1", "今晚")), emptyList(), listOf("礼物"),
        emptyList(), listOf(BusinessNotice("b1", "业务", "详情")),
        listOf(FriendProfile("f1", "甲", "朋友"), FriendProfile("f2", "乙", "同学")),
        listOf(direct, group),
        SocialPolicy("device-only", "local-only", 100, 20, 200, "notice"),
    )
    private fun store() = SocialLocalStore(ApplicationProvider.getApplicationContext(), content)

    @Test fun sendingFollowsThePrivacySwitchOfTheThreadKindAndKeepsTheNewest100() {
        val store = store()
        store.savePrivacy(MessagePrivacy(allowDirect = false))
        assertEquals("本机私信已在隐私设置中关闭", assertThrows(IllegalArgumentException::class.java) { store.appendMessage(direct, "在吗") }.message)
        store.appendMessage(group, "群里好")
        // Saving privacy replaces the whole setting, so direct sending is allowed again while
        // groups are off.
        store.savePrivacy(MessagePrivacy(allowGroup = false))
        // A custom-group thread follows the group switch too.
        val custom = group.copy(id = "c1", kind = "custom-group")
        assertEquals("本机群聊已在隐私设置中关闭", assertThrows(IllegalArgumentException::class.java) { store.appendMessage(custom, "好") }.message)
        // Surrounding spaces are trimmed, so the message is kept as 新消息.
        store.appendMessage(direct, " 新消息 ")
        // The seeded messages are kept with the appended one, the oldest falling out at 100.
        val kept = store().messages(direct)
        assertEquals(100, kept.size)
        // 100 seeded messages plus one appended make 101, so 旧0 is dropped, leaving 旧1 first and
        // the new message last.
        assertEquals(listOf("旧1", "新消息"), listOf(kept.first().text, kept.last().text))
        assertEquals(listOf("群里好"), store().messages(group).map { it.text })
        // 201 characters is one over the 200 limit.
        assertThrows(IllegalArgumentException::class.java) { store.appendMessage(direct, "x".repeat(201)) }
    }

    @Test fun groupsTakeKnownFriendsAndStopAtTwenty() {
        val store = store()
        assertEquals("请至少选择一位演示朋友", assertThrows(IllegalArgumentException::class.java) { store.createGroup("新群", listOf("陌生人")) }.message)
        // A 41-character title is rejected.
        assertThrows(IllegalArgumentException::class.java) { store.createGroup("长".repeat(41), listOf("甲")) }
        val first = store.createGroup("新群", listOf("乙", "陌生人", "乙"))
        // Unknown names and duplicates are dropped, and the current local user is put first.
        assertEquals(listOf("当前本机用户", "乙"), first.members)
        repeat(19) { store.createGroup("群$it", listOf("甲")) }
        // The first group plus 19 more make 20, so the 21st is refused.
        assertEquals("本机最多创建 20 个群", assertThrows(IllegalArgumentException::class.java) { store.createGroup("再来", listOf("甲")) }.message)
        // A fresh store lists the first group created first.
        assertEquals(first, store().customThreads().first())
    }
}
