/*
 * Keeps per-device social state in a private SharedPreferences file as JSON strings: followed and
 * reminded live rooms, read notices, message privacy flags, locally created groups and per-thread
 * message histories. Every read parses the stored JSON again and drops entries that fail to decode
 * or whose ids are not in the supplied SocialContent, so corrupt or stale data falls back to empty
 * results or defaults instead of throwing. Every write reads the current state, applies one change
 * and saves the whole value back with apply(), so saves are asynchronous and the last writer wins.
 * appendMessage checks privacy() before it writes, and messages() prefers the stored history over
 * a thread's bundled messages.
 */
package com.quadelia.world.social

import android.content.Context
import com.quadelia.world.contracts.ChatMessage
import com.quadelia.world.contracts.SocialContent
import com.quadelia.world.contracts.SocialTextPolicy
import com.quadelia.world.contracts.SocialThread
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SocialLocalStore(context: Context, private val content: SocialContent) {
    private val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * These id sets are fixed when the store is built, so ids stored earlier that are missing from
     * content are filtered out on every read.
     */
    private val roomIds = content.liveRooms.mapTo(mutableSetOf()) { it.id }
    private val noticeIds = (content.notifications.map { it.id } + content.businessNotices.map { it.id }).toSet()

    fun followedRooms(): Set<String> = readIds(KEY_FOLLOWS, roomIds)

    fun reminders(): Set<String> = readIds(KEY_REMINDERS, roomIds)

    fun readNotices(): Set<String> = readIds(KEY_READ, noticeIds)

    fun toggleFollow(roomId: String): Set<String> = toggleRoom(KEY_FOLLOWS, roomId)

    fun toggleReminder(roomId: String): Set<String> = toggleRoom(KEY_REMINDERS, roomId)

    /**
     * One call both adds and removes, because add returns false when the id is already present.
     * For example, with ["a"] stored, toggling "a" saves an empty set and toggling "b" saves {a,
     * b}. The set returned is the one just written and is not read back.
     */
    private fun toggleRoom(key: String, roomId: String): Set<String> {
        require(roomId in roomIds) { "未知演示直播间" }
        val updated = readIds(key, roomIds).toMutableSet()
        if (!updated.add(roomId)) updated.remove(roomId)
        preferences.edit().putString(key, JSONArray(updated.toList()).toString()).apply()
        return updated
    }

    /**
     * Marking a notice that is already read leaves the set unchanged but still rewrites the stored
     * value.
     */
    fun markNoticeRead(noticeId: String): Set<String> {
        require(noticeId in noticeIds) { "未知演示通知" }
        val updated = readNotices() + noticeId
        preferences.edit().putString(KEY_READ, JSONArray(updated.toList()).toString()).apply()
        return updated
    }

    /**
     * Flags missing from the stored object default to true, and text that will not parse gives the
     * MessagePrivacy() defaults.
     */
    fun privacy(): MessagePrivacy {
        val raw = preferences.getString(KEY_PRIVACY, null) ?: return MessagePrivacy()
        return runCatching {
            val json = JSONObject(raw)
            MessagePrivacy(
                allowDirect = json.optBoolean("allowDirect", true),
                allowGroup = json.optBoolean("allowGroup", true),
                allowBusiness = json.optBoolean("allowBusiness", true),
            )
        }.getOrElse { MessagePrivacy() }
    }

    fun savePrivacy(privacy: MessagePrivacy) {
        val json = JSONObject()
            .put("allowDirect", privacy.allowDirect)
            .put("allowGroup", privacy.allowGroup)
            .put("allowBusiness", privacy.allowBusiness)
        preferences.edit().putString(KEY_PRIVACY, json.toString()).apply()
    }

    /**
     * Each group decodes on its own, so one bad entry is skipped without losing the others, while
     * an unparseable array gives an empty list. takeLast keeps the last maxCustomGroups entries:
     * with 5 stored and a limit of 3, the last 3 remain.
     */
    fun customThreads(): List<SocialThread> {
        val raw = preferences.getString(KEY_CUSTOM_GROUPS, null) ?: return emptyList()
        return runCatching {
            val source = JSONArray(raw)
            buildList {
                for (index in 0 until source.length()) {
                    runCatching { decodeThread(source.getJSONObject(index)) }.getOrNull()?.let(::add)
                }
            }.takeLast(content.policy.maxCustomGroups)
        }.getOrDefault(emptyList())
    }

    /**
     * The limit counts only groups that decode. Only existing plus the new thread is saved, so
     * stored entries that fail to decode are dropped by this rewrite.
     */
    fun createGroup(title: String, selectedMembers: List<String>): SocialThread {
        val existing = customThreads()
        require(existing.size < content.policy.maxCustomGroups) {
            "本机最多创建 ${content.policy.maxCustomGroups} 个群"
        }
        val cleanTitle = SocialTextPolicy.clean(title, 40)
        val validNames = content.friends.mapTo(mutableSetOf()) { it.name }
        // Names that are not known friends are dropped silently and duplicates collapse. The
        // member list always starts with CURRENT_USER.
        val members = selectedMembers.filter { it in validNames }.distinct()
        require(members.isNotEmpty()) { "请至少选择一位演示朋友" }
        val thread = SocialThread(
            id = "local-group-${UUID.randomUUID()}",
            kind = "custom-group",
            title = cleanTitle,
            members = listOf(CURRENT_USER) + members,
            messages = emptyList(),
        )
        preferences.edit().putString(
            KEY_CUSTOM_GROUPS,
            JSONArray((existing + thread).map(::encodeThread)).toString(),
        ).apply()
        return thread
    }

    /**
     * Once any message has been appended to a thread, the stored list replaces thread.messages
     * entirely.
     */
    fun messages(thread: SocialThread): List<ChatMessage> = readMessageMap()[thread.id] ?: thread.messages

    /**
     * Only the kinds direct, group and custom-group are checked, so any other kind passes both
     * checks. allowBusiness is not read here.
     */
    fun appendMessage(thread: SocialThread, text: String): List<ChatMessage> {
        val settings = privacy()
        require(thread.kind != "direct" || settings.allowDirect) { "本机私信已在隐私设置中关闭" }
        require((thread.kind != "group" && thread.kind != "custom-group") || settings.allowGroup) {
            "本机群聊已在隐私设置中关闭"
        }
        val clean = SocialTextPolicy.clean(text, content.policy.maxTextCharacters)
        val message = ChatMessage("local-message-${UUID.randomUUID()}", CURRENT_USER, clean)
        val updated = SocialTextPolicy.append(
            messages(thread),
            message,
            content.policy.maxMessagesPerThread,
        )
        // The full map is read again so other threads' histories survive this write.
        val all = readMessageMap().toMutableMap()
        all[thread.id] = updated
        preferences.edit().putString(KEY_MESSAGES, encodeMessageMap(all).toString()).apply()
        return updated
    }

    /**
     * Stored ids that are not in validIds are skipped, and unparseable JSON gives an empty set.
     */
    private fun readIds(key: String, validIds: Set<String>): Set<String> {
        val raw = preferences.getString(key, null) ?: return emptySet()
        return runCatching {
            val values = JSONArray(raw)
            buildSet {
                for (index in 0 until values.length()) {
                    val id = values.optString(index)
                    if (id in validIds) add(id)
                }
            }
        }.getOrDefault(emptySet())
    }

    private fun readMessageMap(): Map<String, List<ChatMessage>> {
        val raw = preferences.getString(KEY_MESSAGES, null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val threadId = keys.next()
                    // A thread whose value is not an array is skipped. Each message decodes
                    // separately, and the list is cut to the last maxMessagesPerThread.
                    val array = runCatching { json.getJSONArray(threadId) }.getOrNull() ?: continue
                    val messages = buildList {
                        for (index in 0 until array.length()) {
                            runCatching { decodeMessage(array.getJSONObject(index)) }.getOrNull()?.let(::add)
                        }
                    }.takeLast(content.policy.maxMessagesPerThread)
                    put(threadId, messages)
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * The list is trimmed again on write, so no stored list is longer than maxMessagesPerThread
     * even when the caller passes more.
     */
    private fun encodeMessageMap(map: Map<String, List<ChatMessage>>): JSONObject = JSONObject().apply {
        map.forEach { (threadId, messages) ->
            put(
                threadId,
                JSONArray(messages.takeLast(content.policy.maxMessagesPerThread).map { message ->
                    JSONObject().put("id", message.id).put("sender", message.sender).put("text", message.text)
                }),
            )
        }
    }

    /**
     * messages is always written as an empty array, because histories are kept under KEY_MESSAGES
     * and keyed by thread id.
     */
    private fun encodeThread(thread: SocialThread): JSONObject = JSONObject()
        .put("id", thread.id)
        .put("kind", thread.kind)
        .put("title", thread.title)
        .put("members", JSONArray(thread.members))
        .put("messages", JSONArray())

    private fun decodeThread(json: JSONObject): SocialThread {
        // Any other kind makes require throw, and customThreads catches that and skips the entry.
        // getString and getJSONArray also throw when a field is missing.
        require(json.getString("kind") == "custom-group")
        val membersJson = json.getJSONArray("members")
        val members = buildList {
            for (index in 0 until membersJson.length()) add(membersJson.getString(index))
        }
        return SocialThread(
            id = json.getString("id"),
            kind = "custom-group",
            title = json.getString("title"),
            members = members,
            messages = emptyList(),
        )
    }

    /**
     * The text is cleaned again on read, so loaded messages follow the current maxTextCharacters.
     * A missing field throws, and readMessageMap skips that message.
     */
    private fun decodeMessage(json: JSONObject): ChatMessage = ChatMessage(
        id = json.getString("id"),
        sender = json.getString("sender"),
        text = SocialTextPolicy.clean(json.getString("text"), content.policy.maxTextCharacters),
    )

    /**
     * The KEY_ constants name values inside the PREFS file. CURRENT_USER is the sender of local
     * messages and the first member of created groups.
     */
    private companion object {
        const val PREFS = "quadelia-social-local"
        const val KEY_FOLLOWS = "quadelia-live-follows"
        const val KEY_REMINDERS = "quadelia-live-reminders"
        const val KEY_READ = "quadelia-message-read"
        const val KEY_PRIVACY = "quadelia-message-privacy"
        const val KEY_CUSTOM_GROUPS = "quadelia-custom-groups"
        const val KEY_MESSAGES = "quadelia-thread-messages"
        const val CURRENT_USER = "当前本机用户"
    }
}
