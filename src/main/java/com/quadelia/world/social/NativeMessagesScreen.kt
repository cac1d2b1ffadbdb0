/*
 * Shows the messages kept on this device as one lazy list whose items depend on the selected tab:
 * notices, direct threads, group threads, demo friends or the privacy switches. The screen creates
 * every piece of state and hands MutableState objects to the private item composables, which write
 * back into them. The store holds the persistent side: each change goes through a store call
 * first, and the value that call returns (or a fresh read) then replaces the screen's state. The
 * status text set by a failed send or group save is cleared whenever the tab changes.
 */
package com.quadelia.world.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.SocialContent
import com.quadelia.world.contracts.SocialThread
import com.quadelia.world.engagement.localTextFieldColors

/**
 * Messages kept on this device: notices, direct and group threads, local groups of demo friends and
 * the message privacy switches. The screen owns the state that its items take; the store writes
 * every change to preferences.
 */
@Composable
fun NativeMessagesScreen(
    content: SocialContent,
    store: SocialLocalStore,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onOpenTrade: () -> Unit,
) {
    // The tab, status, form and selection values survive recreation through rememberSaveable; the
    // plain remember values below do not, so after recreation the threads, privacy and read set
    // are read from the store again and the chosen members start empty.
    val tab = rememberSaveable { mutableStateOf("notices") }
    val status = rememberSaveable { mutableStateOf("") }
    val groupTitle = rememberSaveable { mutableStateOf("") }
    val showCreate = rememberSaveable { mutableStateOf(false) }
    val selectedThreadId = rememberSaveable { mutableStateOf("") }
    val draft = rememberSaveable { mutableStateOf("") }
    val selectedMembers = remember { mutableStateOf(emptySet<String>()) }
    // Only the threads created on this device; the built-in threads come from content and are
    // merged below.
    val customThreads = remember { mutableStateOf(store.customThreads()) }
    val privacy = remember { mutableStateOf(store.privacy()) }
    val readNotices = remember { mutableStateOf(store.readNotices()) }
    // On the direct tab only threads of kind "direct" remain; on any other tab every non-direct
    // thread remains. For example, a thread of kind "group" passes on "groups" because false ==
    // false, and fails on "direct".
    val threads = (content.threads + customThreads.value).filter { (it.kind == "direct") == (tab.value == "direct") }
    // Null when nothing is chosen yet (the initial empty id) or when the chosen thread is not on
    // the current tab, for example a direct thread after switching to groups.
    val selected = threads.firstOrNull { it.id == selectedThreadId.value }
    // Re-read when the selection changes; a send replaces the list with the one the store kept.
    val messages = remember(selected?.id) { mutableStateOf(selected?.let(store::messages).orEmpty()) }
    // Every part of the screen is a lazy item, so only the rows on screen are composed.
    LazyColumn(modifier.fillMaxSize().background(Color.Black).statusBarsPadding().padding(18.dp).testTag("native-messages"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White), modifier = Modifier.border(1.dp, Color.White)) { Text("返回", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.weight(1f))
                Text("消息", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                SocialButton("交易记录", modifier = Modifier.testTag("messages-open-trade"), onClick = onOpenTrade)
            }
        }
        // The policy's notice text stands above the tabs on every tab.
        item { Text(content.policy.notice, color = SocialMuted, fontSize = 12.sp) }
        item { NativeMessagesTabsItem(tab, status) }
        when (tab.value) {
            "notices" -> {
                // Business notices are listed only while the privacy switch shows them.
                val notices = content.notifications.map { Triple(it.id, it.title, it.detail) } +
                    if (privacy.value.allowBusiness) content.businessNotices.map { Triple(it.id, it.title, it.detail) } else emptyList()
                // The keys are notice ids across both lists together, so a notification and a
                // business notice must never share an id; Compose's lazy list rejects duplicate
                // keys.
                items(notices, key = { it.first }) { (id, title, detail) ->
                    val read = id in readNotices.value
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().background(SocialPanel).padding(12.dp)) {
                        Column(Modifier.weight(1f)) { Text(title, color = Color.White, fontWeight = if (read) FontWeight.Normal else FontWeight.Bold); Text(detail, color = SocialMuted, fontSize = 12.sp) }
                        // markNoticeRead returns the updated set of read ids, which replaces the
                        // state, so the title turns normal weight and the button turns disabled at
                        // once.
                        SocialButton(if (read) "已读" else "标为已读", enabled = !read, modifier = Modifier.testTag("notice-read-$id")) { readNotices.value = store.markNoticeRead(id) }
                    }
                }
                // Tells the user why business notices are missing while the switch hides them.
                if (!privacy.value.allowBusiness) item { Text("业务通知已在设置中隐藏", color = SocialMuted, fontSize = 12.sp) }
            }
            "direct", "groups" -> {
                // One button both opens and closes the form; it is primary only while the form is
                // closed.
                if (tab.value == "groups") item { SocialButton(if (showCreate.value) "收起" else "创建本机群聊", primary = !showCreate.value, modifier = Modifier.testTag("open-group-create")) { showCreate.value = !showCreate.value } }
                // The form receives the screen's own state so that a successful save can close
                // itself, list the new group and select it.
                if (tab.value == "groups" && showCreate.value) item { NativeMessagesGroupCreateItem(groupTitle, content, store, showCreate, selectedThreadId, status, selectedMembers, customThreads) }
                item {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Selects this thread when tapped.
                        threads.forEach { thread -> SocialButton(thread.title, primary = thread.id == selectedThreadId.value, modifier = Modifier.testTag("thread-${thread.id}")) { selectedThreadId.value = thread.id } }
                    }
                }
                // Without a selection no messages and no input are shown, so a send always has a
                // thread.
                if (selected == null) item { Text("选择一个本机会话", color = SocialMuted) }
                else {
                    // The members of the chosen thread, joined with the Chinese enumeration comma.
                    item { Text("${selected.title} · ${selected.members.joinToString("、")}", color = SocialMuted, fontSize = 12.sp) }
                    items(messages.value, key = { it.id }) { message ->
                        Column(Modifier.fillMaxWidth().background(SocialPanel).padding(10.dp)) { Text(message.sender, color = SocialMuted, fontSize = 11.sp); Text(message.text, color = Color.White) }
                    }
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Input beyond the policy's limit is cut off rather than refused: with
                            // a limit of 500, pasting 600 characters keeps the first 500.
                            OutlinedTextField(value = draft.value, onValueChange = { draft.value = it.take(content.policy.maxTextCharacters) }, modifier = Modifier.fillMaxWidth().testTag("message-input"), placeholder = { Text("本机消息") }, colors = socialTextFieldColors())
                            // The store refuses a kind that the privacy switches close and text that
                            // SocialTextPolicy rejects; its message goes to the status line.
                            SocialButton("发送", primary = true, modifier = Modifier.testTag("message-send")) {
                                // appendMessage returns the thread's stored messages, which
                                // replace the list; the draft and any old error are cleared only
                                // on success.
                                runCatching { store.appendMessage(selected, draft.value) }
                                    .onSuccess { messages.value = it; draft.value = ""; status.value = "" }
                                    .onFailure { status.value = it.message ?: "无法发送本机消息" }
                            }
                        }
                    }
                }
            }
            "friends" -> items(content.friends, key = { it.id }) { friend ->
                Column(Modifier.fillMaxWidth().background(SocialPanel).padding(12.dp)) { Text(friend.name, color = Color.White, fontWeight = FontWeight.SemiBold); Text(friend.relation, color = SocialMuted, fontSize = 12.sp) }
            }
            else -> item { NativeMessagesPrivacyItem(store, privacy) }
        }
        // Last, so that it stands under the send and create buttons that set it.
        if (status.value.isNotEmpty()) item { Text(status.value, color = Color.White, modifier = Modifier.testTag("messages-status")) }
    }
}

/**
 * The group form: a title, one checkbox row per demo friend and a save button. All rules on what a
 * valid group is stay in createGroup; this composable only clears the form on success or shows the
 * thrown message in the screen's status line.
 */
@Composable
private fun LazyItemScope.NativeMessagesGroupCreateItem(
    groupTitle: MutableState<String>,
    social: SocialContent,
    store: SocialLocalStore,
    showCreate: MutableState<Boolean>,
    selectedThreadId: MutableState<String>,
    status: MutableState<String>,
    selectedMembers: MutableState<Set<String>>,
    customThreads: MutableState<List<SocialThread>>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SocialPanel)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Text("创建本机群 · 不邀请真实用户", color = Color.White, fontWeight = FontWeight.Bold)
        // The title is cut to 40 characters as it is typed.
        OutlinedTextField(
            value = groupTitle.value,
            onValueChange = { groupTitle.value = it.take(40) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("group-title-input"),
            placeholder = { Text("群聊名称") },
            colors = socialTextFieldColors(),
        )
        // Members are chosen by name, not id, so two friends with the same name would be checked
        // and unchecked together.
        social.friends.forEach { friend ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // A tap on the row flips membership, so the name works as a hit target as
                        // well as the box.
                        selectedMembers.value = if (selectedMembers.value.contains(friend.name)) {
                            selectedMembers.value - friend.name
                        } else {
                            selectedMembers.value + friend.name
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The box has its own callback with the same effect, taking the new checked value
                // instead of flipping the current one.
                Checkbox(
                    checked = selectedMembers.value.contains(friend.name),
                    onCheckedChange = { selected ->
                        selectedMembers.value = if (selected) {
                            selectedMembers.value + friend.name
                        } else {
                            selectedMembers.value - friend.name
                        }
                    },
                )
                Text(friend.name, color = Color.White)
            }
        }
        // The button is always enabled; an empty title or member list is left to createGroup to
        // refuse.
        SocialButton("保存本机群聊", enabled = true, modifier = Modifier.testTag("save-local-group")) {
            runCatching { store.createGroup(groupTitle.value, selectedMembers.value.toList()) }
                .onSuccess { thread ->
                    customThreads.value = store.customThreads()
                    groupTitle.value = ""
                    selectedMembers.value = emptySet()
                    showCreate.value = false
                    // The new thread is selected, and since the groups tab is open it shows at
                    // once if its kind is not direct.
                    selectedThreadId.value = thread.id
                }
                .onFailure { status.value = it.message ?: "无法创建本机群聊" }
        }
    }
}

/**
 * A horizontally scrolling row of tab buttons; the selected tab is drawn primary.
 */
@Composable
private fun LazyItemScope.NativeMessagesTabsItem(
    tab: MutableState<String>,
    status: MutableState<String>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // These five keys are the values the screen's when branches on; "settings" reaches its
        // else branch, the privacy panel.
        listOf("notices" to "通知", "direct" to "私信", "groups" to "群聊", "friends" to "朋友", "settings" to "设置").forEach { item ->
            val selected = tab.value == item.first
            // Switching tabs also clears the status line
            val onTabClick = remember(item.first, tab, status) {
                {
                    tab.value = item.first
                    status.value = ""
                }
            }
            SocialButton(
                label = item.second,
                primary = selected,
                onClick = onTabClick
            )
        }
    }
}

/**
 * Three switches over one MessagePrivacy value, each copying the current value with one field
 * changed.
 */
@Composable
private fun LazyItemScope.NativeMessagesPrivacyItem(
    store: SocialLocalStore,
    privacy: MutableState<MessagePrivacy>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SocialPanel)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val privacyDirectChecked = privacy.value.allowDirect
        // The lambda is kept per store but reads privacy.value when called, so it always starts
        // from the latest value even though it was remembered earlier.
        val onPrivacyDirectCheckedChange = remember(store) {
            { checked: Boolean ->
                val next = privacy.value.copy(allowDirect = checked)
                // The value is saved before the state changes, so if the save throws, the switch
                // keeps showing the stored setting.
                store.savePrivacy(next)
                privacy.value = next
            }
        }
        PrivacyRow(
            label = "允许本机私信",
            checked = privacyDirectChecked,
            onCheckedChange = onPrivacyDirectCheckedChange
        )
        val privacyGroupChecked = privacy.value.allowGroup
        val onPrivacyGroupCheckedChange = remember(store) {
            { checked: Boolean ->
                val next = privacy.value.copy(allowGroup = checked)
                store.savePrivacy(next)
                privacy.value = next
            }
        }
        PrivacyRow(
            label = "允许本机群聊",
            checked = privacyGroupChecked,
            onCheckedChange = onPrivacyGroupCheckedChange
        )
        // Turning this off also hides the business notices on the notices tab, which reads the
        // same state.
        val privacyBusinessChecked = privacy.value.allowBusiness
        val onPrivacyBusinessCheckedChange = remember(store) {
            { checked: Boolean ->
                val next = privacy.value.copy(allowBusiness = checked)
                store.savePrivacy(next)
                privacy.value = next
            }
        }
        PrivacyRow(
            label = "展示业务通知",
            checked = privacyBusinessChecked,
            onCheckedChange = onPrivacyBusinessCheckedChange
        )
        // States the limits of the switches: they affect only this device's lists.
        Text(
            "这些开关不控制系统推送、账号权限或服务器消息。",
            color = SocialMuted,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}

/** Panel background and muted text of the social screens, as in the engagement screens. */
internal val SocialPanel = Color.White.copy(alpha = .08f)
/**
 * Both colours are translucent white, meant for the black background of these screens.
 */
internal val SocialMuted = Color.White.copy(alpha = .62f)

/**
 * A primary button is white on black, like the selected category in discover; the others are
 * translucent.
 */
@Composable
internal fun SocialButton(label: String, primary: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Primary buttons are white with black text; the others are faintly white with white text.
    Button(onClick = onClick, modifier = modifier, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = if (primary) Color.White else Color.White.copy(alpha = .12f), contentColor = if (primary) Color.Black else Color.White)) { Text(label) }
}

/**
 * The social text fields share the engagement screens' colours through this one function.
 */
@Composable
internal fun socialTextFieldColors(): TextFieldColors = localTextFieldColors()

/** The whole row is the switch, so tapping its label flips it too. */
@Composable
internal fun PrivacyRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Role.Switch gives the row the switch semantics for accessibility, with its checked state.
    Row(Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        // A null callback leaves the switch without its own click handling, so each tap is handled
        // once by the row.
        Switch(checked = checked, onCheckedChange = null)
    }
}
