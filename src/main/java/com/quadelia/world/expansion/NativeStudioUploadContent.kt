/*
 * Renders the cloud video upload card. It works out an initialization error from the API base URL
 * and the cloud store result, then asks nativeVideoUploadRequirementMessage whether an upload may
 * start. It shows the pairing status, two length-capped text fields and an upload button. A click
 * launches uploadVideo on the caller's coroutine scope, streams progress into uploadProgressState,
 * and hands any accepted result to the expansion store. The caption is not edited here; it is
 * always read from store.sessionCaption.
 */
package com.quadelia.world.expansion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quadelia.world.cloud.NativeAccountStore
import com.quadelia.world.cloud.NativeVideoUploadSource
import com.quadelia.world.cloud.nativeVideoUploadRequirementMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the cloud video upload card; the state belongs to the enclosing studio screen.
@Composable
internal fun ColumnScope.NativeStudioUploadContent(
    apiBaseUrl: String,
    cloudStore: NativeAccountStore?,
    cloudInitialization: Result<NativeAccountStore>,
    store: NativeExpansionStore,
    onOpenCloud: () -> Unit,
    messageState: MutableState<String>,
    coroutine: CoroutineScope,
    videoSelectionState: MutableState<NativeVideoUploadSource?>,
    herbNameState: MutableState<String>,
    categoryState: MutableState<String>,
    uploadProgressState: MutableState<Int>,
) {
    // Delegates write straight back to the caller-owned states, so values outlive this card.
    var selectedVideo by videoSelectionState
    var herbName by herbNameState
    var category by categoryState
    var uploadProgress by uploadProgressState
    var message by messageState
    Text("云端视频上传 · 真实接口", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Text("复用同一云端账户与 POST /api/videos/upload。单文件不超过100MB；流式分段发送，不先把整段视频复制进内存。", color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp, lineHeight = 17.sp)
    // A blank base URL is checked first, so it takes priority even when a store exists. A null
    // store shows the failure's message, or a fixed fallback text when no exception message
    // exists.
    val initializationError = when {
        apiBaseUrl.isBlank() -> "原生云端尚未激活：此APK未配置公网HTTPS API，不能伪装上传成功。请使用移动网页上传，或用实际HTTPS地址重新构建原生包。"
        cloudStore == null -> cloudInitialization.exceptionOrNull()?.message ?: "原生云端配置无效"
        else -> null
    }
    // Takes a local snapshot so the null test passed as hasVideo and the later reads see one value
    // per composition.
    val videoSelection = selectedVideo
    // A non-null result names the first unmet condition; null means video, fields, caption,
    // initialization and session all check out.
    val requirement = nativeVideoUploadRequirementMessage(
        hasVideo = videoSelection != null,
        herbName = herbName,
        category = category,
        caption = store.sessionCaption.value,
        initializationError = initializationError,
        hasCloudSession = cloudStore?.hasSession == true,
    )
    if (initializationError != null) {
        Text(initializationError, color = Color.White, fontSize = 12.sp, lineHeight = 18.sp)
    } else {
        // Initialization succeeded here, so only the pairing state is left to report; the pairing
        // button appears only while there is no session.
        if (cloudStore == null || !cloudStore.hasSession) {
            Text("本机尚未配对云端账户。配对完成后回到本页，再主动上传。", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
            ExpansionSecondaryButton("去“真实云端”配对", onOpenCloud, Modifier.testTag("studio-open-cloud-pairing"))
        } else {
            Text("已配对同一云端账户；上传后进入pending_review，审核通过前不公开。", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
        }
    }
    OutlinedTextField(
        value = herbName,
        onValueChange = { herbName = it.take(80) },
        label = { Text("这批次药材名称") },
        modifier = Modifier.fillMaxWidth().testTag("studio-upload-herb"),
        colors = expansionTextFieldColors(),
    )
    OutlinedTextField(
        value = category,
        onValueChange = { category = it.take(80) },
        label = { Text("药材分类") },
        modifier = Modifier.fillMaxWidth().testTag("studio-upload-category"),
        colors = expansionTextFieldColors(),
    )
    Text("上传文案使用下方“03”中的文案；不得填写联系方式、链接、证件或病情。", color = Color.White.copy(alpha = 0.58f), fontSize = 11.sp)
    // The same requirement text also blocks the click below, so the hint and the button stay
    // consistent.
    if (requirement != null) {
        Text(requirement, color = Color.White, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.testTag("studio-cloud-video-requirement"))
    }
    ExpansionPrimaryButton(
        text = if (cloudStore?.busy == true) "云端处理中 $uploadProgress%" else "上传并提交审核",
        enabled = cloudStore?.busy != true,
        onClick = {
            val source = selectedVideo
            val remoteStore = cloudStore
            if (requirement != null) {
                message = requirement
            } else if (source == null || remoteStore == null) {
                message = "上传条件已变化，请重新检查视频与云端配对"
            } else {
                // The upload runs in the caller's scope, so its lifetime follows that scope rather
                // than this composable.
                coroutine.launch {
                    remoteStore.uploadVideo(
                        source = source,
                        herbName = herbName,
                        category = category,
                        caption = store.sessionCaption.value,
                        onProgress = { uploadProgress = it },
                    )
                    // The store keeps a result only for an accepted upload; on failure nothing
                    // here changes and the error text comes from cloudStore.message.
                    remoteStore.lastVideoUpload?.let {
                        // Field values are read again at completion, from the same caller-owned
                        // states.
                        store.applyVideoUploadResult(it, herbName, category, store.sessionCaption.value)
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("studio-cloud-video-upload"),
    )
    // The percentage covers only the transfer. The server still has work to do after 100%, so the
    // line stays visible while the store reports busy.
    if (cloudStore?.busy == true) Text("真实上传进度 $uploadProgress%；100%后仍需等待云端保存与检查。", color = Color.White, fontSize = 12.sp)
    // The receipt stays visible after the upload finishes, as long as the store keeps
    // lastVideoUpload.
    cloudStore?.lastVideoUpload?.let {
        Text(
            "云端已接收：${it.publicId}｜${it.status}｜${it.sizeBytes}字节。审核通过前不会公开。",
            color = Color.White,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.testTag("studio-upload-result"),
        )
    }
    // Any store message is shown here, whether it comes from pairing or from a failed upload.
    cloudStore?.message?.let { pairingMessage ->
        Text(pairingMessage, color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp, lineHeight = 18.sp)
    }
}
