/*
 * A column of self-contained wellness panels for the Brain workspace: safety questions whose
 * reminder comes from WellnessRules, microphone takes, camera frames, accelerometer magnitude, a
 * tap-counted pulse and a spoken exercise guide. Each panel keeps its own remembered state and
 * shares none with the others. Device resources (the audio and camera controllers, the sensor
 * listener and the speech engine) are created under remember and tied to a DisposableEffect keyed
 * on them, whose result runs when the panel leaves composition. finishAudioRecording and
 * finishPulse take the panels' state holders as parameters, so stopping does not depend on
 * composable locals.
 */
package com.quadelia.world.brain

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Three built-in exercises. The first is the default selection, and each id serves both as a test
 * tag suffix and as the utterance id given to text-to-speech.
 */
private val exercises = listOf(
    NativeExercise("seated-arm-raise", "坐姿抬臂", "坐在稳固的椅子上", "坐稳，双脚平放。吸气时慢慢抬起双臂，呼气时放下。不适立即停止。"),
    NativeExercise("chair-heel-raise", "扶椅踮脚", "双手扶住稳固的椅背", "扶稳椅背，慢慢踮起脚跟，再缓缓放下。保持呼吸，不追求速度。"),
    NativeExercise("slow-breathing", "缓慢呼吸", "坐姿或躺姿均可", "用鼻子慢慢吸气四拍，再用嘴慢慢呼气六拍。头晕时停止。"),
)

/**
 * Safety questions first, then the session-only panels. Nothing here leaves the device or is kept
 * after the panels close.
 */
@Composable
internal fun BrainWorkspaceWellness() {
    // The safety questions come first, so they are read before any recording, camera or sensor
    // panel.
    Column(Modifier.fillMaxWidth().testTag("brain-wellness"), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        WellnessQuestions()
        AudioPanel()
        PhotoPanel()
        MotionPanel()
        PulsePanel()
        ExercisePanel()
    }
}

@Composable
private fun WellnessCard(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = .28f)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        content()
    }
}

/**
 * With no tag, the text gets a plain Modifier and no test tag.
 */
@Composable
private fun WellnessNote(text: String, tag: String? = null, color: Color = Color.White.copy(alpha = .72f)) {
    Text(text, color = color, fontSize = 12.sp, lineHeight = 18.sp, modifier = tag?.let { Modifier.testTag(it) } ?: Modifier)
}

/**
 * An empty string means no error: every panel clears its error to an empty string, and nothing is
 * drawn then.
 */
@Composable
private fun WellnessError(text: String, tag: String) {
    if (text.isNotEmpty()) WellnessNote(text, tag, Color(0xFFFFB4C0))
}

@Composable
private fun WellnessButton(label: String, tag: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.testTag(tag),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
    ) { Text(label) }
}

@Composable
private fun WellnessQuestions() {
    // Answers live only in this panel. The reminder is recomputed from WellnessRules.reminder on
    // every recomposition, so each button press updates it at once.
    var answers by remember { mutableStateOf(WellnessRules.Answers()) }
    val reminder = WellnessRules.reminder(answers)
    WellnessCard("开始前的安全问题") {
        listOf(
            "emergency" to "现在是否有胸痛、呼吸困难、晕厥、一侧无力或言语不清等紧急症状？",
            "worse" to "近期是否有新发或正在加重的不适？",
            "exercise" to "活动或锻炼时是否出现过头晕、胸闷或明显疼痛？",
        ).forEach { (key, question) ->
            WellnessNote(question, color = Color.White)
            // Keys other than emergency and worse fall to the else branch, so the third question
            // relies on it both for reading and for writing its answer.
            val current = when (key) {
                "emergency" -> answers.emergency
                "worse" -> answers.worse
                else -> answers.exercise
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Answers are stored as the strings yes, no or unsure. The button whose value
                // equals the current answer is highlighted, and a tap replaces the earlier answer
                // through a copy of Answers.
                listOf("yes" to "是", "no" to "否", "unsure" to "不确定").forEach { (value, label) ->
                    Button(
                        onClick = {
                            answers = when (key) {
                                "emergency" -> answers.copy(emergency = value)
                                "worse" -> answers.copy(worse = value)
                                else -> answers.copy(exercise = value)
                            }
                        },
                        modifier = Modifier.testTag("wellness-$key-$value"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (current == value) Color.White else Color.White.copy(alpha = .14f),
                            contentColor = if (current == value) Color.Black else Color.White,
                        ),
                    ) { Text(label) }
                }
            }
        }
        // Only the kind emergency gets the pink colour. The kind is also part of the test tag, so
        // tests can tell reminders apart.
        Text(
            reminder.title,
            color = if (reminder.kind == "emergency") Color(0xFFFFB4C0) else Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("wellness-reminder-${reminder.kind}"),
        )
        WellnessNote(reminder.message, "wellness-reminder")
    }
}

/**
 * elapsedRealtime counts from boot and is unaffected by wall-clock changes, so the difference of
 * two readings is a duration.
 */
private fun now(): Long = SystemClock.elapsedRealtime()

/**
 * Stops the recorder and keeps the take, or reports that nothing usable was recorded.
 */
internal fun finishAudioRecording(
    controller: WellnessAudioController,
    records: SnapshotStateList<SessionAudio>,
    recording: MutableState<Boolean>,
    startedAt: MutableLongState,
    elapsed: MutableLongState,
    recordingFile: MutableState<File?>,
    error: MutableState<String>,
) {
    // Returns at once if nothing is recording, so a second stop cannot add a second take.
    if (!recording.value) return
    val file = controller.stopRecording()
    // The duration is measured from the start time. Started at 5000 ms and stopped at 17300 ms
    // gives 12300 ms, which the list shows as 12.3 秒.
    elapsed.longValue = now() - startedAt.longValue
    recording.value = false
    // The in-progress file reference is cleared whether or not a take is kept.
    recordingFile.value = null
    if (file != null) {
        // Each take gets a random id, so playback state follows the take rather than its index,
        // which shifts after a deletion.
        records.add(SessionAudio(UUID.randomUUID().toString(), file, elapsed.longValue))
        error.value = ""
    } else {
        error.value = "这段录音没有录到声音或已达一分钟上限，未保留文件。"
    }
}

@Composable
private fun AudioPanel() {
    val context = LocalContext.current
    val controller = remember { WellnessAudioController(context) }
    val records = remember { mutableStateListOf<SessionAudio>() }
    val recording = remember { mutableStateOf(false) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val error = remember { mutableStateOf("") }
    var playing by remember { mutableStateOf<String?>(null) }
    // Built once from the same remembered holders, so finish keeps working on current values
    // across recompositions.
    val finish = remember { AudioPanelFinishRecording(controller, records, recording, startedAt, elapsed, recordingFile, error) }
    DisposableEffect(controller) { AudioPanelOnDispose(controller) }

    // controller.start may throw, and runCatching turns that into an error line. On success the
    // returned file is kept, and the start time is read after start returns.
    fun start() {
        runCatching { controller.start() }
            .onSuccess {
                recordingFile.value = it
                startedAt.longValue = now()
                recording.value = true
                error.value = ""
            }
            .onFailure { error.value = it.message ?: "录音未能启动：${it.javaClass.simpleName}。" }
    }
    // The permission result either starts recording or explains the refusal.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else error.value = "麦克风权限未开启，无法录音。"
    }

    WellnessCard("声音记录 · 仅本次会话") {
        WellnessNote(if (recording.value) "正在录音，最长一分钟…" else "录音只存放在本机临时目录，离开本页即删除。", "wellness-audio-state")
        WellnessButton(if (recording.value) "停止录音" else "开始录音", "wellness-audio-record") {
            // Stopping is checked first, so a running take is always stopped; permission is
            // checked only when starting.
            when {
                recording.value -> finish()
                granted(context, Manifest.permission.RECORD_AUDIO) -> start()
                else -> permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        WellnessError(error.value, "wellness-audio-error")
        records.forEachIndexed { index, take ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Locale.ROOT keeps the decimal point a dot whatever the device locale, so 12300
                // ms prints 12.3.
                WellnessNote("第 ${index + 1} 段 · ${"%.1f".format(Locale.ROOT, take.elapsedMs / 1000.0)} 秒", "wellness-audio-take-$index", Color.White)
                // playing holds the id of the take being played back. Tapping that take again
                // stops playback, and tapping another starts it. Both the finished and the error
                // callbacks clear playing, and the error callback also shows its message.
                TextButton(
                    onClick = {
                        if (playing == take.id) {
                            controller.stopPlayback()
                            playing = null
                        } else {
                            playing = take.id
                            controller.play(take.file, onFinished = { playing = null }) {
                                playing = null
                                error.value = it
                            }
                        }
                    },
                    modifier = Modifier.testTag("wellness-audio-play-$index"),
                ) { Text(if (playing == take.id) "停止回放" else "回放") }
                // Deleting clears playing when this take was playing, removes the file through the
                // controller, and then drops the take from the list.
                TextButton(
                    onClick = {
                        if (playing == take.id) playing = null
                        controller.delete(take.file)
                        records.remove(take)
                    },
                    modifier = Modifier.testTag("wellness-audio-delete-$index"),
                ) { Text("删除") }
            }
        }
    }
}

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

@Composable
private fun PhotoPanel() {
    val context = LocalContext.current
    var error by remember { mutableStateOf("") }
    // Starts at the front lens; the controller reports switches through onLensFacingChanged.
    var lens by remember { mutableIntStateOf(CameraCharacteristics.LENS_FACING_FRONT) }
    var open by remember { mutableStateOf(false) }
    val photos = remember { mutableStateListOf<SessionPhoto>() }
    val controller = remember { WellnessCameraController(context, onError = { error = it }, onLensFacingChanged = { lens = it }) }
    DisposableEffect(controller) { PhotoPanelOnDispose(controller) }

    // open is set before the controller starts, so the preview's AndroidView enters composition on
    // the next recomposition.
    fun start() {
        error = ""
        open = true
        controller.start()
    }
    // A refused request still goes through start(), which reports the missing permission.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { start() }
    // Any facing other than back, an external lens included, is labelled front.
    val lensLabel = if (lens == CameraCharacteristics.LENS_FACING_BACK) "后置" else "前置"

    WellnessCard("照片观察 · 仅本次会话") {
        WellnessNote("当前镜头：$lensLabel。照片只留在内存中，不上传、不保存。", "wellness-photo-lens")
        if (open) {
            // The factory returns the controller's own TextureView, so the preview shows whatever
            // the controller renders into it.
            AndroidView(
                factory = { controller.textureView },
                modifier = Modifier.fillMaxWidth().height(240.dp).testTag("wellness-photo-preview"),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            WellnessButton("开启相机", "wellness-photo-start") {
                // Permission is asked for only when the controller reports it missing.
                if (controller.hasPermission()) start() else permission.launch(Manifest.permission.CAMERA)
            }
            TextButton(onClick = { controller.switchCamera() }, modifier = Modifier.testTag("wellness-photo-switch")) { Text("切换镜头") }
            // A null frame means there is no camera image yet. Otherwise the frame is kept
            // together with the lens label as it stood at the tap.
            TextButton(
                onClick = {
                    val frame = controller.captureFrame()
                    if (frame == null) {
                        error = "还没有相机画面，未生成照片。"
                    } else {
                        photos.add(SessionPhoto(UUID.randomUUID().toString(), lensLabel, frame))
                    }
                },
                modifier = Modifier.testTag("wellness-photo-capture"),
            ) { Text("拍下一帧") }
        }
        WellnessError(error, "wellness-photo-error")
        // Each photo lists its number, lens and pixel size above a 120 dp thumbnail.
        photos.forEachIndexed { index, photo ->
            WellnessNote("照片 ${index + 1} · ${photo.kind} · ${photo.bitmap.width}×${photo.bitmap.height}", "wellness-photo-$index")
            Image(photo.bitmap.asImageBitmap(), contentDescription = "照片 ${index + 1}", modifier = Modifier.height(120.dp))
        }
    }
}

@Composable
private fun MotionPanel() {
    val context = LocalContext.current
    val sample = remember { mutableStateOf<NativeMotionSample?>(null) }
    val manager = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    // getDefaultSensor returns null on a device without an accelerometer; the effect and the text
    // below both check for that.
    val sensor = remember { manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }
    // Keyed on the sensor. With no sensor, nothing is registered. Otherwise a listener writes each
    // reading into sample at the UI rate, and the returned result keeps the manager and listener
    // for disposal.
    DisposableEffect(sensor) {
        if (sensor == null) {
            MotionPanelOnDispose()
        } else {
            val listener = MotionSensorListener(sample)
            manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            MotionPanelUnregister(manager, listener)
        }
    }
    WellnessCard("动作幅度 · 加速度传感器") {
        val current = sample.value
        val magnitude = current?.let { WellnessRules.motionMagnitude(it.x, it.y, it.z) }
        WellnessNote(
            when {
                // The order matters: a missing sensor is reported before waiting for a first
                // reading, and the value prints with two decimals in Locale.ROOT.
                sensor == null -> "这台设备没有加速度传感器，不会生成模拟数据。"
                magnitude == null -> "等待传感器读数…"
                else -> "加速度幅值 ${"%.2f".format(Locale.ROOT, magnitude)} m/s²"
            },
            "wellness-motion",
            Color.White,
        )
        WellnessNote("读数只显示在本页，不做步态或疾病判断。")
    }
}

/**
 * Stops the count and turns the beats and elapsed time into a rate; under ten seconds or without
 * a beat, no rate is given.
 */
internal fun finishPulse(
    running: MutableState<Boolean>,
    startedAt: MutableLongState,
    elapsed: MutableLongState,
    currentBeats: State<Int>,
    error: MutableState<String>,
    result: MutableState<WellnessRules.PulseResult?>,
) {
    // A second call after the count has ended does nothing, so the result is not overwritten.
    if (!running.value) return
    running.value = false
    elapsed.longValue = now() - startedAt.longValue
    // The rate itself comes from WellnessRules.manualPulse, and a null return is what selects the
    // error text below.
    result.value = WellnessRules.manualPulse(currentBeats.value, elapsed.longValue)
    error.value = if (result.value == null) "计数不足 10 秒或没有轻点心跳，未计算心率；请至少计数 10 秒。" else ""
}

@Composable
private fun PulsePanel() {
    val running = remember { mutableStateOf(false) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val beats = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<WellnessRules.PulseResult?>(null) }
    // Built once from the same remembered holders; beats is passed as a read-only State<Int>.
    val finish = remember { PulsePanelFinish(running, startedAt, elapsed, beats, error, result) }
    WellnessCard("手动脉搏计数") {
        WellnessNote("按开始后，每感到一次脉搏就轻点一下，至少持续 10 秒。这不是医疗测量。")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            WellnessButton(if (running.value) "结束计数" else "开始计数", "wellness-pulse-toggle") {
                if (running.value) {
                    finish()
                } else {
                    // Starting resets beats, result and error before reading the clock, so each
                    // count begins from zero with no stale rate shown.
                    beats.intValue = 0
                    result.value = null
                    error.value = ""
                    startedAt.longValue = now()
                    running.value = true
                }
            }
            // Enabled only while counting, so taps before start or after finish are not added. The
            // label shows the running total.
            TextButton(
                onClick = { beats.intValue += 1 },
                enabled = running.value,
                modifier = Modifier.testTag("wellness-pulse-beat"),
            ) { Text("心跳一次（${beats.intValue}）") }
        }
        // The last result stays until the next start clears it.
        result.value?.let {
            WellnessNote("${it.beats} 次 / ${it.seconds} 秒 · 约 ${it.bpm} 次/分", "wellness-pulse-result", Color.White)
        }
        WellnessError(error.value, "wellness-pulse-error")
    }
}

@Composable
private fun ExercisePanel() {
    val context = LocalContext.current
    // Choosing an exercise resets the repetition count to 0.
    var selected by remember { mutableStateOf(exercises.first()) }
    var count by remember { mutableIntStateOf(0) }
    var ready by remember { mutableStateOf(false) }
    val speaking = remember { mutableStateOf(false) }
    // The init callback can reach the engine only through the var assigned from the constructor.
    // ready is state, so the speak button enables once the engine reports SUCCESS, and only then
    // is the language set to simplified Chinese.
    val tts = remember {
        var engine: TextToSpeech? = null
        engine = TextToSpeech(context) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) engine?.language = Locale.SIMPLIFIED_CHINESE
        }
        // The progress listener gets speaking, so the button label can show when reading is in
        // progress.
        engine.also { it.setOnUtteranceProgressListener(ExercisePanelSpeechListener(speaking)) }
    }
    DisposableEffect(tts) { ExercisePanelOnDispose(tts) }
    WellnessCard("轻量锻炼 · 语音说明") {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            exercises.forEach { exercise ->
                TextButton(
                    onClick = { selected = exercise; count = 0 },
                    modifier = Modifier.testTag("wellness-exercise-${exercise.id}"),
                ) { Text(if (exercise == selected) "· ${exercise.name}" else exercise.name) }
            }
        }
        WellnessNote("${selected.support}：${selected.instruction}")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both steps go through WellnessRules.nextExerciseCount with a delta of -1 or 1 rather
            // than changing count directly.
            TextButton(onClick = { count = WellnessRules.nextExerciseCount(count, -1) }, modifier = Modifier.testTag("wellness-exercise-minus")) { Text("－1") }
            Text("$count 次", color = Color.White, fontSize = 20.sp, modifier = Modifier.testTag("wellness-exercise-count"))
            TextButton(onClick = { count = WellnessRules.nextExerciseCount(count, 1) }, modifier = Modifier.testTag("wellness-exercise-plus")) { Text("＋1") }
        }
        // QUEUE_FLUSH drops any utterance still playing or queued and speaks the new instruction.
        // The exercise id is the utterance id reported back to the progress listener.
        WellnessButton(if (speaking.value) "正在朗读…" else "朗读动作说明", "wellness-exercise-speak", enabled = ready) {
            tts.speak(selected.instruction, TextToSpeech.QUEUE_FLUSH, null, selected.id)
        }
        // Shown until the engine reports success, so the instructions can still be read without
        // speech.
        if (!ready) WellnessNote("语音引擎准备中或不可用；可直接阅读上面的说明。", "wellness-exercise-tts")
    }
}
