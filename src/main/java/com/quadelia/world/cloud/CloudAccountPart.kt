/*
 * Renders the account screen from one NativeAccountStore. It loads the store once per store
 * instance and offers pairing or logout depending on the session. Once a bootstrap exists, it
 * shows the profile, privacy and preferences, notifications, creator and follow requests, live
 * sessions, orders and after-sales, and external services. Edits are held in local remembered
 * drafts, and the profile, privacy and preference drafts are keyed on their bootstrap part.
 * Nothing reaches the store until an action runs through act, which launches the suspend call in
 * the composition's coroutine scope. Every button is disabled while store.busy is set. The helpers
 * at the end supply the shared section, field, button and line styles.
 */
package com.quadelia.world.cloud

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Cycle order for the gender button, stepped with next. An unknown stored value restarts at
 * undisclosed.
 */
private val GENDERS = listOf("undisclosed", "female", "male", "other")
/**
 * Cycle order shared by the three visibility buttons.
 */
private val VISIBILITIES = listOf("everyone", "followers", "nobody")

/**
 * The account part of CloudWorkspaceScreen: pairing, then every record of the bootstrap with the
 * control of each handler. Only one store call runs at a time (the store drops a second one).
 */
@Composable
internal fun ColumnScope.CloudAccountPart(store: NativeAccountStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // act launches the suspend block in the composition's scope and returns at once. The coroutine
    // is cancelled if this part leaves composition, and buttons are disabled through store.busy
    // rather than by waiting here.
    val act: (suspend () -> Unit) -> Unit = { block -> scope.launch { block() } }
    // Keyed on the store, so load runs when this part first appears and again only if another
    // store instance is passed.
    LaunchedEffect(store) { store.load() }
    CloudTitle("云端账户")
    if (!store.hasSession) {
        // The pairing code lives in the store, not in local state.
        CloudField(store.pairingCode, { store.pairingCode = it }, "配对码", "cloud-pairing-code")
        CloudAction("配对本设备", "cloud-pair", !store.busy) { act { pairNativeAccount(store) } }
    } else {
        CloudAction("退出本设备", "cloud-logout", !store.busy) { act { logoutNativeAccount(store) } }
    }
    store.message?.let { CloudLine(it, "cloud-message") }
    // Everything below needs the bootstrap. Until the store has one, this part ends after the
    // pairing controls and the message.
    val boot = store.bootstrap ?: return

    CloudSection("资料") {
        val p = boot.profile
        // Each draft is keyed on the profile object, so a new profile from the store, for example
        // after a save, replaces unsaved edits with the stored values.
        val name = remember(p) { mutableStateOf(p.name) }
        val handle = remember(p) { mutableStateOf(p.handle) }
        val bio = remember(p) { mutableStateOf(p.bio) }
        val gender = remember(p) { mutableStateOf(p.gender) }
        // A missing birth date is edited as an empty string.
        val birth = remember(p) { mutableStateOf(p.birthDate.orEmpty()) }
        val region = remember(p) { mutableStateOf(p.region) }
        CloudLine("账户 ${p.accountId}｜完整度 ${p.completeness}%｜头像 ${p.avatar ?: "无"}｜封面 ${p.cover ?: "无"}", "cloud-profile")
        CloudField(name.value, { name.value = it }, "名称", "cloud-profile-name")
        CloudField(handle.value, { handle.value = it }, "账号", "cloud-profile-handle")
        CloudField(bio.value, { bio.value = it }, "简介", "cloud-profile-bio")
        // Cycles locally only; the choice reaches the store with the save below.
        CloudAction("性别：${gender.value}", "cloud-profile-gender", !store.busy) { gender.value = GENDERS.next(gender.value) }
        CloudField(birth.value, { birth.value = it }, "出生日期 YYYY-MM-DD", "cloud-profile-birth")
        CloudField(region.value, { region.value = it }, "地区", "cloud-profile-region")
        CloudAction("保存资料", "cloud-profile-save", !store.busy) {
            act {
                // copy keeps the profile's other fields, such as accountId, avatar and cover. A
                // blank birth date is sent as null, so 2000-01-01 is kept while spaces clear it.
                store.saveProfile(
                    p.copy(name = name.value, handle = handle.value, bio = bio.value, gender = gender.value,
                        birthDate = birth.value.trim().ifBlank { null }, region = region.value),
                )
            }
        }
        // GetContent gives null when the picker is cancelled, and then nothing is uploaded.
        val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { act { UploadAvatar(it, store, context).execute() } }
        }
        val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { act { UploadCover(it, store, context).execute() } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CloudAction("上传头像", "cloud-avatar-upload", !store.busy) { avatarPicker.launch("image/*") }
            CloudAction("上传封面", "cloud-cover-upload", !store.busy) { coverPicker.launch("image/*") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The image kind is chosen by the string avatar or cover.
            CloudAction("删除头像", "cloud-avatar-remove", !store.busy) { act { store.removeProfileImage("avatar") } }
            CloudAction("删除封面", "cloud-cover-remove", !store.busy) { act { store.removeProfileImage("cover") } }
        }
    }

    CloudSection("内容隐私与偏好") {
        // Only the content part of privacy is edited, and the draft resets whenever boot.privacy
        // changes.
        val privacy = remember(boot.privacy) { mutableStateOf(boot.privacy.content) }
        val v = privacy.value
        // v is the draft as of this composition. Each toggle writes a copy, which recomposes and
        // rereads v before the next click.
        CloudAction("私密账户：${if (v.privateAccount) "是" else "否"}", "cloud-privacy-private", !store.busy) {
            privacy.value = v.copy(privateAccount = !v.privateAccount)
        }
        CloudAction("关注列表：${v.followingVisibility}", "cloud-privacy-following", !store.busy) {
            privacy.value = v.copy(followingVisibility = VISIBILITIES.next(v.followingVisibility))
        }
        CloudAction("赞过：${v.likedVisibility}", "cloud-privacy-liked", !store.busy) {
            privacy.value = v.copy(likedVisibility = VISIBILITIES.next(v.likedVisibility))
        }
        CloudAction("收藏：${v.savedVisibility}", "cloud-privacy-saved", !store.busy) {
            privacy.value = v.copy(savedVisibility = VISIBILITIES.next(v.savedVisibility))
        }
        // SavePrivacy receives the state holder itself rather than its current value.
        CloudAction("保存隐私", "cloud-privacy-save", !store.busy) { act { SavePrivacy(store, privacy).execute() } }
        val prefs = remember(boot.preferences) { mutableStateOf(boot.preferences) }
        val f = prefs.value
        // Each entry pairs a label and its current flag with a function that builds preferences
        // with that flag set. A click writes flip(!on), turning the flag over, and the list index
        // i forms the test tag.
        listOf(
            Triple("消息通知", f.notifyMessages) { b: Boolean -> f.copy(notifyMessages = b) },
            Triple("互动通知", f.notifyInteractions) { b: Boolean -> f.copy(notifyInteractions = b) },
            Triple("直播通知", f.notifyLive) { b: Boolean -> f.copy(notifyLive = b) },
            Triple("交易通知", f.notifyCommerce) { b: Boolean -> f.copy(notifyCommerce = b) },
            Triple("长辈模式", f.elderMode) { b: Boolean -> f.copy(elderMode = b) },
            Triple("未成年模式", f.minorMode) { b: Boolean -> f.copy(minorMode = b) },
            Triple("高对比度", f.highContrast) { b: Boolean -> f.copy(highContrast = b) },
            Triple("减少动效", f.reducedMotion) { b: Boolean -> f.copy(reducedMotion = b) },
        ).forEachIndexed { i, (label, on, flip) ->
            CloudAction("$label：${if (on) "开" else "关"}", "cloud-pref-$i", !store.busy) { prefs.value = flip(!on) }
        }
        // Steps by 25 and wraps once at or over 150: 100, 125, 150, then 100 again. A stored 90
        // would go 115, 140, 165 before wrapping.
        CloudAction("字号 ${f.textScale}%", "cloud-pref-text", !store.busy) {
            prefs.value = f.copy(textScale = if (f.textScale >= 150) 100 else f.textScale + 25)
        }
        CloudAction("保存偏好", "cloud-pref-save", !store.busy) { act { store.savePreferences(prefs.value) } }
    }

    // Unread means readAt is null, and the same test marks each unread line with a dot.
    CloudSection("通知 ${boot.notifications.items.count { it.readAt == null }} 条未读") {
        boot.notifications.items.forEach {
            CloudLine("${if (it.readAt == null) "● " else ""}${it.title}｜${it.createdAt}", "cloud-notification-${it.publicId}")
        }
        CloudAction("全部标为已读", "cloud-notifications-read", !store.busy) { act { store.markAllRead() } }
    }

    CloudSection("创作者与关注") {
        // Bound to store.creatorAccountId rather than to local state.
        CloudField(store.creatorAccountId, { store.creatorAccountId = it }, "创作者账户编号", "cloud-creator-id")
        CloudAction("查看创作者", "cloud-creator-load", !store.busy) { act { LoadCreator(store).execute() } }
        // Shown only once a public profile is loaded. When the status word is chosen, following
        // takes precedence over a pending request.
        store.publicProfile?.let { c ->
            CloudLine(
                "${c.name} ${c.handle}｜粉丝 ${c.followerCount}｜${if (c.privateAccount) "私密" else "公开"}｜" +
                    if (c.viewerFollowing) "已关注" else if (c.pendingFollowRequest != null) "申请中" else "未关注",
                "cloud-creator",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CloudAction("关注", "cloud-follow", !store.busy) { act { FollowCreator(store).execute() } }
                CloudAction("取消关注", "cloud-unfollow", !store.busy) { act { UnfollowCreator(store).execute() } }
                // Withdrawing is offered only while the profile reports a pending request.
                if (c.pendingFollowRequest != null) {
                    CloudAction("撤回申请", "cloud-creator-cancel-request", !store.busy) { act { CancelPendingFollow(store, c).execute() } }
                }
            }
        }
        // Incoming requests show the requester's name, or the requester id when no name came with
        // it. Each pair of buttons acts on that one item.
        boot.followRequests.incoming.forEach { item ->
            CloudLine("${item.requesterName ?: item.request.requesterId} 申请关注你", "cloud-incoming-${item.request.publicId}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CloudAction("接受", "cloud-accept-${item.request.publicId}", !store.busy) { act { AcceptFollowRequest(store, item).execute() } }
                CloudAction("拒绝", "cloud-reject-${item.request.publicId}", !store.busy) { act { RejectFollowRequest(store, item).execute() } }
            }
        }
        // Outgoing requests show only the target id and a withdraw button.
        boot.followRequests.outgoing.forEach { item ->
            CloudLine("已申请关注账户 ${item.targetId}", "cloud-outgoing-${item.publicId}")
            CloudAction("撤回", "cloud-cancel-${item.publicId}", !store.busy) { act { CancelFollowRequest(store, item).execute() } }
        }
    }

    CloudSection("直播计划｜${boot.live.rtc.label}：${boot.live.rtc.detail}") {
        // These drafts are not keyed on the bootstrap, so they survive refreshes. An editing value
        // of null means the submit button creates a new session.
        val editing = remember { mutableStateOf<String?>(null) }
        val title = remember { mutableStateOf("") }
        val herb = remember { mutableStateOf("") }
        val description = remember { mutableStateOf("") }
        val at = remember { mutableStateOf("") }
        val minutes = remember { mutableStateOf("60") }
        val schedule = remember { mutableStateOf(false) }
        CloudField(title.value, { title.value = it }, "直播标题", "cloud-live-title")
        CloudField(herb.value, { herb.value = it }, "药材", "cloud-live-herb")
        CloudField(description.value, { description.value = it }, "说明", "cloud-live-description")
        CloudField(at.value, { at.value = it }, "计划开播时间", "cloud-live-at")
        // Keeps digits only, and at most three of them: typing 1a20b5 leaves 120.
        CloudField(minutes.value, { minutes.value = it.filter(Char::isDigit).take(3) }, "时长（分钟）", "cloud-live-minutes")
        // Toggles whether submit saves a scheduled plan or a draft; the label names the current
        // choice.
        CloudAction(if (schedule.value) "保存为计划" else "保存为草稿", "cloud-live-schedule", !store.busy) { schedule.value = !schedule.value }
        CloudAction(if (editing.value == null) "新建直播" else "保存修改", "cloud-live-submit", !store.busy) {
            // Built at click time; empty minutes become 0 through toIntOrNull.
            val input = NativeLiveInput(title.value, herb.value, description.value, at.value, minutes.value.toIntOrNull() ?: 0, schedule.value)
            // submitNativeLive gets the id being edited and also the editing holder itself.
            act { submitNativeLive(editing.value, store, input, editing) }
        }
        boot.live.sessions.forEach { s ->
            CloudLine("${s.title}｜${s.herbName}｜${s.scheduledAt}｜${s.status}", "cloud-live-${s.publicId}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Loads the session into the drafts; only the status scheduled turns the schedule
                // toggle on.
                CloudAction("编辑", "cloud-live-edit-${s.publicId}", !store.busy) {
                    editing.value = s.publicId
                    title.value = s.title; herb.value = s.herbName; description.value = s.description
                    at.value = s.scheduledAt; minutes.value = s.durationMinutes.toString(); schedule.value = s.status == "scheduled"
                }
                CloudAction("开播", "cloud-live-start-${s.publicId}", !store.busy) { act { store.startLive(s.publicId) } }
                CloudAction("结束", "cloud-live-end-${s.publicId}", !store.busy) { act { store.endLive(s.publicId) } }
                CloudAction("取消", "cloud-live-cancel-${s.publicId}", !store.busy) { act { store.cancelLive(s.publicId) } }
            }
        }
        boot.live.events.forEach {
            // A missing from or to status prints as a dash.
            CloudLine("${it.actorName.orEmpty()} ${it.event.action}：${it.event.fromStatus ?: "—"} → ${it.event.toStatus ?: "—"}", "cloud-live-event")
        }
    }

    CloudSection("订单与售后") {
        boot.commerce.availableCollaborations.forEach { c ->
            CloudLine("可下单合作：${c.request.herbName} ${c.quote.availableQuantity}${c.request.unit}｜${c.quote.amount} 元｜${c.quote.supplierName}", "cloud-collaboration-${c.collaboration.publicId}")
            // One create button per available collaboration, each passing that collaboration to
            // createNativeOrder.
            CloudAction("生成待支付订单", "cloud-order-create-${c.collaboration.publicId}", !store.busy) { act { createNativeOrder(store, c) } }
        }
        // One reason, detail and note are shared by every order and after-sale below, so whatever
        // is typed goes with whichever button is pressed.
        val reason = remember { mutableStateOf("") }
        val detail = remember { mutableStateOf("") }
        val note = remember { mutableStateOf("") }
        // The after-sale fields appear only when there is at least one order.
        if (boot.commerce.orders.isNotEmpty()) {
            CloudField(reason.value, { reason.value = it }, "售后原因", "cloud-aftersale-reason")
            CloudField(detail.value, { detail.value = it }, "售后说明", "cloud-aftersale-detail")
        }
        boot.commerce.orders.forEach { o ->
            CloudLine("${o.publicId}｜${o.herbName} ${o.quantity}${o.unit}｜${o.amount} ${o.currency}｜${o.status}/${o.paymentStatus}/${o.logisticsStatus}｜${o.viewerRole}", "cloud-order-${o.publicId}")
            // The cancel and after-sale buttons appear only where the viewer's role is buyer.
            if (o.viewerRole == "buyer") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CloudAction("取消订单", "cloud-order-cancel-${o.publicId}", !store.busy) { act { cancelNativeOrder(store, o) } }
                CloudAction("申请售后", "cloud-aftersale-request-${o.publicId}", !store.busy) { act { requestNativeAfterSale(store, o, reason, detail) } }
            }
        }
        if (boot.commerce.afterSales.isNotEmpty()) CloudField(note.value, { note.value = it }, "审核备注", "cloud-aftersale-note")
        boot.commerce.afterSales.forEach { a ->
            CloudLine("售后 ${a.publicId}｜${a.reason}｜${a.status}", "cloud-aftersale-${a.publicId}")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Approve and reject differ only in the status string passed along with the shared
                // note.
                CloudAction("同意", "cloud-aftersale-approve-${a.publicId}", !store.busy) { act { reviewNativeAfterSale(store, a, "approved", note) } }
                CloudAction("驳回", "cloud-aftersale-reject-${a.publicId}", !store.busy) { act { reviewNativeAfterSale(store, a, "rejected", note) } }
                CloudAction("撤回", "cloud-aftersale-cancel-${a.publicId}", !store.busy) { act { cancelNativeAfterSale(store, a) } }
            }
        }
        boot.commerce.events.forEach {
            // The event note, when present, is appended after a full-width bar.
            CloudLine("${it.actorName.orEmpty()} ${it.event.action}：${it.event.fromStatus ?: "—"} → ${it.event.toStatus ?: "—"}${it.event.note?.let { n -> "｜$n" } ?: ""}", "cloud-order-event")
        }
    }

    CloudSection("外部服务") {
        val s = boot.services
        // Five services, each with a fixed kind key used both in the test tags and as the argument
        // to checkNativeService.
        listOf("rtc" to s.rtc, "push" to s.push, "payments" to s.payments, "logistics" to s.logistics, "refunds" to s.refunds)
            .forEach { (kind, service) ->
                CloudLine("${service.label}：${service.status}｜${service.detail}", "cloud-service-$kind")
                CloudAction("核对${service.label}", "cloud-service-check-$kind", !store.busy) { act { checkNativeService(store, kind) } }
            }
    }
}

/**
 * Wraps to the first element after the last, so nobody goes to everyone. An unknown current gives
 * index -1 + 1 = 0, the first element. On an empty list the modulo by zero throws.
 */
internal fun List<String>.next(current: String) = this[(indexOf(current) + 1) % size]

@Composable
internal fun CloudSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = .25f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
internal fun CloudTitle(text: String) {
    Text(text, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun CloudField(value: String, onChange: (String) -> Unit, label: String, tag: String) {
    // Every cloud field is single-line, including bio and description.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) }, singleLine = true)
}

@Composable
internal fun CloudAction(label: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    // The label text is forced white, whether or not the button is enabled.
    OutlinedButton(onClick, Modifier.testTag(tag), enabled = enabled) { Text(label, color = Color.White) }
}

@Composable
internal fun CloudLine(text: String, tag: String) {
    Text(text, color = Color.White.copy(alpha = .8f), fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.testTag(tag))
}
