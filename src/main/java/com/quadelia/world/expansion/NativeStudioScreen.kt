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
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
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

import com.quadelia.world.cloud.AndroidNativeSessionStorage
import com.quadelia.world.cloud.NativeAccountStore
import com.quadelia.world.cloud.NativeCloudApi
import com.quadelia.world.cloud.NativeVideoUploadSource
import com.quadelia.world.contracts.NativeExpansionContent

import kotlinx.coroutines.launch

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
    var message by rememberSaveable { mutableStateOf("") }
    var recording by remember { mutableStateOf(false) }
    var mixing by remember { mutableStateOf(false) }
    // A null selection hides the whole upload panel, so that panel appears only after a video was
    // read successfully.
    var videoSelection by remember { mutableStateOf<NativeVideoUploadSource?>(null) }
    var uploadHerbName by remember { mutableStateOf("") }
    var uploadCategory by remember { mutableStateOf("药材展示") }
    // Treated as a percentage: the progress bar shows only for 1..99, so both 0 (not started) and
    // 100 (done) hide it.
    var uploadProgress by remember { mutableStateOf(0) }
    val sessions = remember { AndroidNativeSessionStorage(context) }
    // Keyed on apiBaseUrl, so the client is rebuilt only when the URL changes; runCatching keeps
    // the construction failure, so the upload button can later show its message.
    val cloudInitialization = remember(apiBaseUrl) {
        // The token reader is passed as a function reference rather than a token value read once
        // at this point.
        runCatching { NativeCloudApi(apiBaseUrl, sessions::readToken) }
    }
    val cloud = cloudInitialization.getOrNull()
    // The account store exists only when the cloud client was built; a null store makes the upload
    // handler report the construction error instead.
    val accountStore = if (cloud != null) remember(cloud) {
        NativeAccountStore(cloud, sessions)
    } else {
        null
    }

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
                Text(store.displayName(store.sessionVideo, ""), color = Color.Gray, maxLines = 1)
            }
        }
        // The panel renders only while videoSelection is non-null; otherwise this item is empty.
        item {
            videoSelection?.let { selection ->
                StudioPanel("上传并提交审核") {
                    OutlinedButton(
                        {
                            // Three outcomes in order: no client (show the init error, or the URL
                            // when the error has no message), client but no session (show a
                            // message and go to cloud login), or a real upload.
                            scope.launch {
                                if (accountStore == null) {
                                    message = cloudInitialization.exceptionOrNull()?.message
                                        ?: "无法连接 $apiBaseUrl"
                                } else if (accountStore.session.value == null) {
                                    message = "管理员服务未解锁，无法提交视频审核"
                                    onOpenCloud()
                                } else {
                                    runCatching {
                                        // The callback writes each reported sent value straight
                                        // into uploadProgress, so the bar follows the upload; for
                                        // example sent = 42 shows 42% and a bar at 0.42.
                                        accountStore.uploadVideo(
                                            selection,
                                            uploadHerbName,
                                            uploadCategory,
                                            "Android 主动上传，提交后等待管理员审核。",
                                        ) { sent -> uploadProgress = sent }
                                    }.onSuccess {
                                        // Forcing 100 after success hides the bar, since 100 lies
                                        // outside 1..99.
                                        uploadProgress = 100
                                        message = "视频已提交审核；审核前不会进入公开视频流。"
                                    }.onFailure {
                                        message = it.message ?: "视频上传失败"
                                    }
                                }
                            }
                        },
                        Modifier.fillMaxWidth().testTag("native-studio-upload-video"),
                    ) { Text("上传并提交审核") }
                    OutlinedTextField(
                        uploadHerbName,
                        { uploadHerbName = it.take(80) },
                        label = { Text("药材名称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        uploadCategory,
                        { uploadCategory = it.take(80) },
                        label = { Text("分类") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Example: 0 before the upload and 100 after success both skip this block;
                    // only values strictly between show the bar and percent text.
                    if (uploadProgress in 1..99) {
                        LinearProgressIndicator(
                            progress = { uploadProgress / 100f },
                            Modifier.fillMaxWidth(),
                            color = Color(0xffc9d7a8),
                        )
                        Text("上传 $uploadProgress%", color = Color.Gray)
                    }
                    Text(
                        "本机 ${selection.displayName} · ${selection.derivativeFrameCount} 张内容侧视频封面帧；提交后仍需云端转码和人工审核。",
                        color = Color.Gray,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        item {
            StudioSection(
                "AI 翻唱工作流",
                "利用本机 VAD/音准核验歌声；官方云音乐/直播无法直接进入剪辑，需要授权或用户本地导入。",
            ) {
                // The local audio line shows only after an audio file has been picked in this
                // session.
                store.localAudio?.let {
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
                Button(
                    onClick = {
                        store.buildStoryboardDemo()
                        message =
                            if (store.storyboardDemo.value == "Storyboard 待选择当前会话图片") {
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
            StudioPanel("录音与混音") {
                OutlinedButton(
                    {
                        // Stopping clears the flag and stops directly; starting always goes
                        // through the permission request, whose callback sets the flag only on
                        // success.
                        if (recording) {
                            recording = false
                            audio.stopRecording()
                            message = "录音已停止并缓存在本机会话用途目录。"
                        } else {
                            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    Modifier.fillMaxWidth().testTag("native-studio-record-audio"),
                ) { Text(if (recording) "停止录音" else "录音加入") }
                AIGCRiskNotice("剪辑", content)
                OutlinedButton(
                    {
                        // playMixed is called synchronously inside this click handler, and mixing
                        // is reset right after it returns, success or failure.
                        mixing = true
                        message = "正在把 VAD 选择的人声与林教授 BGM 混音试听。"
                        runCatching { audio.playMixed() }
                            .onSuccess { message = "人声与背景音乐已混音试听完成。" }
                            .onFailure { message = it.message ?: "混音试听不可用" }
                        mixing = false
                    },
                    Modifier.fillMaxWidth().testTag("native-studio-play-mix"),
                    enabled = !mixing,
                ) { Text(if (mixing) "正在混音…" else "人声+BGM 混音试听") }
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
