/*
 * Builds a single scrolling studio screen that lets the user pick local video, audio and images,
 * record from the microphone, preview a vocal and background mix, and upload a chosen video for
 * review. Picker and permission launchers feed their results into the shared NativeExpansionStore
 * or into local Compose state, and the panels below read that state back on recomposition. Cloud
 * upload goes through a NativeCloudApi built from apiBaseUrl and a NativeAccountStore that must
 * hold a session. A single message string collects the outcome of every action and is shown as the
 * last list item.
 */
package com.quadelia.world.expansion

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.cloud.AndroidNativeSessionStorage
import com.quadelia.world.cloud.NativeAccountStore
import com.quadelia.world.cloud.NATIVE_VIDEO_MAX_BYTES
import com.quadelia.world.cloud.NativeCloudApi
import com.quadelia.world.cloud.NativeVideoUploadSource
import com.quadelia.world.cloud.normalizeNativeVideoMime
import com.quadelia.world.contracts.NativeExpansionContent
import java.io.IOException


/**
 * Navigation lambdas are only forwarded to buttons, except onOpenCloud, which the upload handler
 * also calls when no session exists.
 */
@Composable
fun NativeStudioScreen(
    content: NativeExpansionContent,
    store: NativeExpansionStore,
    apiBaseUrl: String,
    modifier: Modifier = Modifier,
    onDirectory: () -> Unit,
    onOpenMusic: () -> Unit,
    onOpenGlobal: () -> Unit,
    onOpenWorks: () -> Unit,
    onOpenCloud: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One NativeSessionAudio instance lives for as long as this composable stays in composition;
    // the DisposableEffect below releases it when the composable leaves.
    val audio = remember { NativeSessionAudio(context) }
    // Only message uses rememberSaveable, so it survives a configuration change, while the
    // recording, upload and selection states below use plain remember and restart from their
    // defaults when the activity is recreated.
    val messageState = rememberSaveable { mutableStateOf("") }
    var message by messageState
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    val mixingState = remember { mutableStateOf(false) }
    // A null selection hides the whole upload panel, so that panel appears only after a video was
    // read successfully.
    val videoSelectionState = remember { mutableStateOf<NativeVideoUploadSource?>(null) }
    var videoSelection by videoSelectionState
    val uploadHerbName = remember { mutableStateOf("") }
    val uploadCategory = remember { mutableStateOf("药材展示") }
    // Treated as a percentage: the progress bar shows only for 1..99, so both 0 (not started) and
    // 100 (done) hide it.
    val uploadProgressState = remember { mutableStateOf(0) }
    var uploadProgress by uploadProgressState
    val sessions = remember { AndroidNativeSessionStorage(context) }
    // Keyed on apiBaseUrl, so the client is rebuilt only when the URL changes; runCatching keeps
    // the construction failure, so the upload section can show its message.
    val cloudInitialization = remember(apiBaseUrl) {
        // The token reader is passed as a function reference rather than a token value read once
        // at this point.
        runCatching { NativeAccountStore(NativeCloudApi(apiBaseUrl, sessions::readToken), sessions) }
    }
    // A null store makes the upload section report the construction error instead.
    val accountStore = cloudInitialization.getOrNull()

    // Keyed on the store instance, so load runs again only when a new account store is created; a
    // null store skips loading.
    LaunchedEffect(accountStore) {
        accountStore?.load()
    }
    val videoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let {
            // The URI is recorded in the store before it is read, so the store keeps the pick even
            // when reading fails below.
            store.selectSessionVideo(it)
            // Resetting progress to 0 hides the bar left over from an earlier upload.
            uploadProgress = 0
            // Reading can throw; on failure the selection is cleared, so the upload panel
            // disappears rather than offering a video that could not be read.
            runCatching { readNativeVideoSelection(context, it) }
                .onSuccess { selection ->
                    videoSelection = selection
                    // Appends the detected MIME type to the inspection text, so the user sees both
                    // before choosing to upload.
                    message = NativeSystemActions.inspectVideo(context, it) +
                        "；${selection.mimeType}，可主动上传并提交审核。"
                }
                .onFailure { error ->
                    videoSelection = null
                    message = error.message ?: "无法读取所选视频"
                }
        }
    }
    val audioPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let {
            store.selectSessionAudio(it)
            message = "本机音频已加入当前会话；刷新或重启后不保留，未核验版权。"
        }
    }
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        uri?.let {
            store.selectSessionImage(it)
            // Clearing the storyboard text makes the panel below fall back to its ifBlank hint
            // until a new demo is built for this image.
            store.storyboardDemo.value = ""
            message = "图片已加入当前会话，可建立三镜编排演示。"
        }
    }
    // The recording flag turns true only after startRecording returns without throwing; a denied
    // permission leaves it false and only sets a message.
    val microphonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            runCatching { audio.startRecording() }
                .onSuccess {
                    recording = true
                    message =
                        "正在录音到当前会话缓存；不要录制病情、联系方式或他人隐私。"
                }
                .onFailure { message = it.message ?: "录音不可用" }
        } else {
            message = "未授予麦克风权限，无法录音；其他工坊功能仍可使用。"
        }
    }
    // Unit key: the effect is set up once, and release runs only on disposal, never on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose { audio.release() }
    }

    LazyColumn(
        modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .padding(18.dp)
            .testTag("native-studio"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { RoundButton("回目录", onDirectory) }
        item {
            ZuiztInsetNotice(
                "用户导入视频先由手机本地剪织；主动云发布上传后提交管理员审核，绝不抓取或使用第三方剪辑赛道私有数据。",
            )
        }

        item {
            StudioPanel("本机视频剪织") {
                Text("极速 Instant Cut", color = Color.White, maxLines = 1)
                Button(
                    { videoPicker.launch("video/*") },
                    Modifier.fillMaxWidth().testTag("native-studio-add-video"),
                ) { Text("添加视频") }
                Text(store.displayName(store.sessionVideoUri.value, ""), color = Color.Gray, maxLines = 1)
            }
        }
        // The upload section renders only while videoSelection is non-null; otherwise this item is
        // empty.
        item {
            videoSelection?.let {
                ExpansionCard {
                    NativeStudioUploadContent(apiBaseUrl, accountStore, cloudInitialization, store, onOpenCloud, messageState, scope, videoSelectionState, uploadHerbName, uploadCategory, uploadProgressState)
                }
            }
        }
        item {
            StudioPanel("03 · 视频文案") {
                OutlinedTextField(
                    store.sessionCaption.value,
                    store::updateSessionCaption,
                    label = { Text("上传与作品使用的文案") },
                    modifier = Modifier.fillMaxWidth().testTag("studio-caption"),
                    colors = expansionTextFieldColors(),
                )
            }
        }
        item {
            StudioSection(
                "AI 翻唱工作流",
                "利用本机 VAD/音准核验歌声；官方云音乐/直播无法直接进入剪辑，需要授权或用户本地导入。",
            ) {
                // The local audio line shows only after an audio file has been picked in this
                // session.
                store.sessionAudioUri.value?.let {
                    Text("本地 ${store.displayName(it, "")}", color = Color.White, maxLines = 1)
                }
                if (store.audioSeeds.isEmpty()) {
                    Text("暂无 URL/YouTube 种子", color = Color.Gray)
                } else {
                    // Shows at most the three newest seeds, newest first: with seeds a, b, c, d, e
                    // it lists e, d, c, while the count line below still says 5.
                    store.audioSeeds.takeLast(3).asReversed().forEach {
                        Text(it.contextLabel, color = Color.Gray, maxLines = 2)
                    }
                    Text("已保存 ${store.audioSeeds.size} 条音频种子。", color = Color.Gray)
                }
                AIGCRiskNotice("音乐", content)
                OutlinedButton(
                    { audioPicker.launch("audio/*") },
                    Modifier.fillMaxWidth().testTag("native-studio-add-audio"),
                ) { Text("添加音频") }
                Button(onOpenMusic, Modifier.fillMaxWidth().testTag("native-studio-music")) {
                    Text("打开音乐与音准核验")
                }
            }
        }
        item {
            StudioPanel("全部作品") {
                Text(
                    if (store.demoRemoved) {
                        "林教授提供的演示视频已从作品列表移除；工坊自带演示封面保留。"
                    } else {
                        "林教授演示视频保留。封面流默认可全屏播放，不再局限于 9:16 竖屏。"
                    },
                    color = Color.Gray,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "草本合影蒙太奇 · 24.000秒 · 已完成三镜编排演示",
                    color = Color.White.copy(alpha = .88f),
                    maxLines = 1,
                )
                Text("音效 50% · 转场 5% · 草本合影封面 · 动态横幅", color = Color.Gray, maxLines = 1)
                OutlinedButton(
                    onOpenWorks,
                    Modifier.fillMaxWidth().testTag("native-studio-works"),
                ) { Text("编辑全部作品") }
            }
        }
        item {
            Column(
                Modifier
                    .fillMaxWidth()
                    .testTag("native-studio-storyboard")
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = .05f))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Storyboard",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // ifBlank shows the hint whenever the demo text is empty, which includes the
                // moment just after a new image is picked.
                Text(
                    store.storyboardDemo.value.ifBlank { "根据当前图片生成封面、转场和节奏" },
                    color = Color.Gray,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                OutlinedButton(
                    { imagePicker.launch("image/*") },
                    Modifier.fillMaxWidth().testTag("native-studio-add-image"),
                ) { Text("添加图片") }
                // The message depends on what buildStoryboardDemo leaves in storyboardDemo: the
                // exact placeholder text means no session image was selected, and anything else
                // counts as a built demo.
                // A build that throws (a caption the policy refuses) shows its message instead.
                Button(
                    onClick = {
                        val refused = runCatching { store.buildStoryboardDemo() }.exceptionOrNull()
                        message =
                            refused?.let { it.message ?: "生成演示失败" } ?: if (store.storyboardDemo.value == "Storyboard 待选择当前会话图片") {
                                "请先选择本机图片，再生成三镜编排。"
                            } else {
                                "已生成三镜编排演示；未导出文件，等待剪辑执行核验。"
                            }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("native-studio-make-storyboard"),
                ) {
                    Text("生成演示")
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NativeStudioScreenItem(store, recordingState, audio, messageState, microphonePermission, content, mixingState)
                AIGCRiskNotice("剪辑", content)
            }
        }
        item {
            StudioSection(
                "全域音乐导入",
                "本地文件、URL 直链和 YouTube Info 种子已就位；真实 API 音频接口待源站契约。",
            ) {
                ZuiztInsetNotice("触键提示音使用本机合成音，不读取键入内容；低强度混入当前剪辑草稿，不写入系统级全局键盘捕获。")
                Button(
                    onOpenGlobal,
                    Modifier.fillMaxWidth().testTag("native-studio-global-music"),
                ) { Text("全域音乐与种子导入") }
            }
        }
        item { AIGCRiskNotice("导入", content) }
        item {
            StudioPanel("本机状态") {
                // Shown only when the audio helper has a selected vocal window; both ends are
                // formatted from milliseconds.
                audio.selectedVocal?.let {
                    Text(
                        "原唱窗口 ${formatNativeDuration(it.startMs)}-${formatNativeDuration(it.endMs)} · 已选为扰动期人声",
                        color = Color.White,
                    )
                }
                Text(
                    audio.offlineStatus(false),
                    color = Color.Gray,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The shared message is added as the final item only when non-empty, so the initial empty
        // string shows no notice.
        if (message.isNotEmpty()) item { ZuiztInsetNotice(message) }
    }
}

// Reads a picked video for the upload: name and size from the provider, the type from the declared
// type and the file's first bytes, and an opener that streams the file when the upload starts.
internal fun readNativeVideoSelection(context: Context, uri: Uri): NativeVideoUploadSource {
    val resolver = context.contentResolver
    var name: String? = null
    var size = -1L
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
        if (it.moveToFirst()) {
            name = it.getString(0)
            if (!it.isNull(1)) size = it.getLong(1)
        }
    }
    if (size < 0) size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    require(size in 1..NATIVE_VIDEO_MAX_BYTES) { "视频需为1字节至100MB" }
    val header = resolver.openInputStream(uri)?.use { stream -> ByteArray(12).let { it.copyOf(stream.read(it).coerceAtLeast(0)) } }
        ?: throw IOException("无法读取所选视频")
    val mimeType = normalizeNativeVideoMime(resolver.getType(uri), header)
    return NativeVideoUploadSource(name ?: uri.lastPathSegment ?: "video", mimeType, size) {
        resolver.openInputStream(uri) ?: throw IOException("无法读取所选视频")
    }
}

@Composable
private fun RoundButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick, shape = RoundedCornerShape(50), border = BorderStroke(1.dp, Color.White.copy(alpha = .5f))) {
        Text(text, color = Color.White)
    }
}

@Composable
private fun ZuiztInsetNotice(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = .08f)).padding(10.dp),
        color = Color.White.copy(alpha = .78f),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun StudioPanel(title: String, content: @Composable ColumnScope.() -> Unit) {
    ExpansionCard {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        content()
    }
}

@Composable
private fun StudioSection(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    StudioPanel(title) {
        Text(subtitle, color = Color.Gray, fontSize = 12.sp, lineHeight = 18.sp)
        content()
    }
}

// The notice shown beside each tool that could carry generated or borrowed material.
@Composable
private fun AIGCRiskNotice(kind: String, content: NativeExpansionContent) {
    ZuiztInsetNotice(
        "AIGC 风险提示 · $kind：" +
            (if (content.policies.realModel) "生成内容须标注来源并经人工复核；" else "本机不调用生成模型，不会自动生成$kind；") +
            "他人作品、声音与肖像须取得授权，发布前由管理员审核。",
    )
}
