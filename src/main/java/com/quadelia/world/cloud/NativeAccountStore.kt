/*
 * Holds Compose-observable cloud account state and sends almost every account action through one
 * guarded runner, perform. The runner sets busy, calls the API, reloads the bootstrap snapshot
 * and, when a creator is shown, reloads that creator's profile, then records a success or error
 * message. Pairing swaps a code for a session that is kept in session storage, and logout clears
 * it. The busy flag is shared by pair, logout and the runner, so a call made while another is
 * running returns without doing anything. A 401 error clears the session and every cached record.
 */
package com.quadelia.world.cloud

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException

class NativeAccountStore(
    private val api: NativeCloudApi,
    private val sessions: NativeSessionStorage,
) {
    /**
     * Replaced after each successful action that refreshes it, and reset to null whenever the
     * session is dropped.
     */
    var bootstrap by mutableStateOf<NativeBootstrap?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var pairingCode by mutableStateOf("")
    var creatorAccountId by mutableStateOf("")
    var publicProfile by mutableStateOf<NativePublicProfile?>(null)
        private set
    var lastVideoUpload by mutableStateOf<NativeVideoUploadResult?>(null)
        private set
    /**
     * Reads storage on every access, so it turns false as soon as sessions.clear() runs.
     */
    val hasSession: Boolean get() = sessions.readToken() != null

    suspend fun load() {
        if (!hasSession) {
            bootstrap = null
            lastVideoUpload = null
            return
        }
        // The empty operation makes perform only reload the bootstrap snapshot and any shown
        // creator profile.
        perform("已读取同一账户的真实云端记录") { }
    }

    suspend fun pair() {
        if (busy) return
        busy = true
        message = null
        try {
            val paired = api.exchange(pairingCode)
            // The session is saved before api.bootstrap() runs. If anything after this fails, the
            // catch clears it again, so pairing leaves either a working session or none.
            sessions.save(paired)
            pairingCode = ""
            publicProfile = null
            lastVideoUpload = null
            bootstrap = api.bootstrap()
            message = "已与 ${paired.user.name} 的云端账户配对；配对码已单次消费"
        } catch (error: Throwable) {
            sessions.clear()
            bootstrap = null
            // Cancellation is rethrown only after the session is cleared, so a cancelled pairing
            // also leaves no session.
            if (error is CancellationException) throw error
            message = error.message ?: "配对未完成"
        } finally {
            busy = false
        }
    }

    suspend fun saveProfile(profile: NativeAccountProfile) = perform("云端资料已保存") {
        api.updateProfile(profile)
    }

    suspend fun uploadProfileImage(kind: String, mimeType: String, bytes: ByteArray) = perform(
        if (kind == "avatar") "云端头像已更新" else "云端封面已更新",
    ) {
        api.uploadProfileImage(kind, mimeType, bytes)
    }

    suspend fun uploadVideo(
        source: NativeVideoUploadSource,
        herbName: String,
        category: String,
        caption: String,
        onProgress: (Int) -> Unit,
    ): Result<NativeVideoUploadResult> {
        // Cleared first because perform catches errors, and a null value after the run is how
        // failure is detected.
        lastVideoUpload = null
        // The bootstrap reload is turned off, and that also skips the creator refresh, because
        // perform needs both flags to be true.
        perform("已上传到云端并进入审核队列，审核通过前不会公开", refreshBootstrap = false) {
            lastVideoUpload = api.uploadVideo(source, herbName, category, caption, onProgress)
        }
        return lastVideoUpload?.let { Result.success(it) }
            ?: Result.failure(NativeApiException(message ?: "视频上传失败"))
    }

    suspend fun removeProfileImage(kind: String) = perform(
        if (kind == "avatar") "云端头像已删除" else "云端封面已删除",
    ) {
        api.removeProfileImage(kind)
    }

    suspend fun savePrivacy(privacy: NativeContentPrivacyValues) =
        perform("内容隐私已保存，访问权限按新值复核") { api.updatePrivacy(privacy) }

    suspend fun savePreferences(preferences: NativePreferences) =
        perform("通知与显示偏好已保存到云端") { api.updatePreferences(preferences) }

    suspend fun markAllRead() = perform("当前通知已标为已读") {
        api.markNotificationsRead(
            bootstrap?.notifications?.items
                ?.filter { it.readAt == null }
                ?.map { it.publicId }
                ?: emptyList(),
        )
    }

    suspend fun loadCreator() {
        // For example, "abc" or "0" stops here with no API call, while "42" goes on to the fetch.
        val accountId = creatorAccountId.toLongOrNull()
        if (accountId == null || accountId <= 0) {
            message = "请输入有效的云端创作者账户编号"
            return
        }
        // Cleared before the fetch so a failed lookup leaves no stale profile. refreshCreator is
        // false because the operation has just fetched the profile itself.
        publicProfile = null
        perform("已读取云端创作者资料与关注状态", refreshCreator = false) {
            publicProfile = api.publicProfile(accountId)
        }
    }

    suspend fun followCreator() {
        // Does nothing until loadCreator has stored a profile.
        val target = publicProfile ?: return
        perform(
            if (target.privateAccount) "关注申请已按云端状态保存" else "云端关注状态已更新",
        ) { api.requestFollow(target.accountId) }
    }

    suspend fun unfollowCreator() {
        val target = publicProfile ?: return
        perform("已取消云端关注；私密内容访问权限同步复核") {
            api.unfollow(target.accountId)
        }
    }

    suspend fun respondFollow(publicId: String, accept: Boolean) = perform(
        if (accept) "已接受申请并建立真实关注" else "已拒绝本次申请",
    ) { api.respondFollow(publicId, accept) }

    suspend fun cancelFollow(publicId: String) = perform("关注申请已撤回") {
        api.cancelFollowRequest(publicId)
    }

    suspend fun createLive(input: NativeLiveInput) = perform(
        if (input.schedule) "直播计划已保存；RTC 仍未接通" else "直播草稿已保存",
    ) { api.createLive(input) }

    suspend fun updateLive(publicId: String, input: NativeLiveInput) = perform(
        "直播计划修改已保存；RTC 状态未改变",
    ) { api.updateLive(publicId, input) }

    suspend fun cancelLive(publicId: String) = perform("直播计划已取消") {
        api.cancelLive(publicId)
    }

    suspend fun startLive(publicId: String) = perform("已开播") {
        api.startLive(publicId)
    }

    suspend fun endLive(publicId: String) = perform("真实直播已结束") {
        api.endLive(publicId)
    }

    suspend fun createOrder(collaborationPublicId: String) =
        perform("云端待支付订单已生成；未支付、未发货") { api.createOrder(collaborationPublicId) }

    suspend fun cancelOrder(publicId: String) =
        perform("待支付订单已取消，不涉及退款") { api.cancelOrder(publicId) }

    suspend fun requestAfterSale(publicId: String, reason: String, detail: String) =
        perform("内部售后申请已保存；未退款") {
            api.requestAfterSale(publicId, reason, detail)
        }

    suspend fun reviewAfterSale(publicId: String, decision: String, note: String) = perform(
        "售后审核状态已保存；审核通过不等于退款到账",
    ) { api.reviewAfterSale(publicId, decision, note) }

    suspend fun cancelAfterSale(publicId: String) =
        perform("待受理售后申请已撤回") { api.cancelAfterSale(publicId) }

    suspend fun checkService(kind: String) =
        perform("外部服务已核对") { api.checkService(kind) }

    suspend fun logout() {
        if (busy) return
        busy = true
        try {
            // Errors from the server logout are caught by runCatching, so the local session and
            // caches are still cleared.
            if (hasSession) runCatching { api.logout() }
            sessions.clear()
            bootstrap = null
            publicProfile = null
            lastVideoUpload = null
            message = "已退出本设备云端会话；其他设备未被撤销"
        } finally {
            busy = false
        }
    }

    private suspend fun perform(
        success: String,
        refreshCreator: Boolean = true,
        refreshBootstrap: Boolean = true,
        operation: suspend () -> Unit,
    ) {
        // Returns with no message while another action holds busy.
        if (busy) return
        busy = true
        message = null
        try {
            operation()
            if (refreshBootstrap) bootstrap = api.bootstrap()
            // Refetches the profile by the same accountId only when both flags are set. With no
            // profile loaded it stays null.
            if (refreshCreator && refreshBootstrap) {
                publicProfile = publicProfile?.let { api.publicProfile(it.accountId) }
            }
            message = success
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // A rejected session drops every cached cloud record.
            if (error is NativeApiException && error.status == 401) {
                sessions.clear()
                bootstrap = null
                publicProfile = null
                lastVideoUpload = null
            }
            // Falls back to generic text when the exception has no message.
            message = error.message ?: "原生云端操作未完成，请检查网络后手动重试"
        } finally {
            busy = false
        }
    }
}
