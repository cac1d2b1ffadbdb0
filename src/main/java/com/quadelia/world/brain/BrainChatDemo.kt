/*
 * Renders a chat test screen that never contacts a model: sending checks the input through
 * BrainChatRequestFactory, then after a short simulated load appends a turn carrying the current
 * scene's normalized sample response. All conversation state is remembered Compose state inside
 * BrainChatDemo. Each action that adds or changes turns goes through finishLater, whose pending
 * flag disables every control until the delayed update runs. Fixture buttons add a blocked warning
 * turn or a 503 error turn, and an error turn can be swapped for the chat scene's sample.
 * BrainChatResponseView draws one response and switches to a red warning style when it is blocked.
 */
package com.quadelia.world.brain

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.BrainChatContract
import com.quadelia.world.contracts.BrainChatRequest
import com.quadelia.world.contracts.BrainChatRequestFactory
import com.quadelia.world.contracts.BrainChatResponse
import com.quadelia.world.contracts.BrainChatResponseNormalizer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Keeps the whole conversation in remembered state, so it lasts only while this composable stays
 * in the composition; nothing in this function persists it.
 */
@Composable
fun BrainChatDemo(
    contract: BrainChatContract,
    initialModule: String
) {
    // Keyed on the contract instance, so the filtered list is rebuilt only when a different
    // contract object is passed; scenes with demoEnabled false get no selector button.
    val scenes = remember(contract) { contract.scenes.filter { it.demoEnabled } }
    // Not keyed on initialModule, so a later change to that argument does not move the selection;
    // "feed" maps to the "shipin" scene and any other value to "chat".
    var sceneId by remember { mutableStateOf(if (initialModule == "feed") "shipin" else "chat") }
    var input by remember { mutableStateOf("") }
    var turns by remember { mutableStateOf(emptyList<BrainChatTurn>()) }
    // Passed into every request built here; it stays the same across sends and is replaced only by
    // the clear button.
    var sessionId by remember { mutableStateOf("local-${UUID.randomUUID()}") }
    // Drives the preview panel; while null, the preview is built from the selected scene's sample
    // question instead.
    var lastRequest by remember { mutableStateOf<BrainChatRequest?>(null) }
    // True from the start of finishLater until its delayed action has run; every button and the
    // input field check it, so a second action cannot start during the delay.
    var pending by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Looked up again on each recomposition, so it follows sceneId; sceneId must name a scene in
    // the filtered list, or first throws NoSuchElementException.
    val scene = scenes.first { it.id == sceneId }

    // Marks the demo as loading, then applies the local sample after a short delay.
    fun finishLater(action: () -> Unit) {
        pending = true
        scope.launch {
            // The 480 ms pause only simulates loading; pending is cleared after action, so the new
            // turns are in place before the controls unlock.
            delay(480)
            action()
            pending = false
        }
    }

    // Checks happen inside BrainChatRequestFactory.create, and any exception it throws becomes the
    // notice. A scene without sampleResponse returns early and leaves lastRequest, notice and
    // turns untouched.
    fun send() {
        runCatching {
            BrainChatRequestFactory.create(contract, sceneId, input, sessionId)
        }.onSuccess { request ->
            val response = scene.sampleResponse?.let(BrainChatResponseNormalizer::normalize)
                ?: return@onSuccess
            lastRequest = request
            notice = ""
            finishLater {
                // Reads turns and input when the delayed block runs; input cannot change meanwhile
                // because the field is disabled while pending. takeLast caps history: with
                // maxMessages 20 and 20 turns, appending a 21st drops the oldest.
                turns = (turns + BrainChatTurn(UUID.randomUUID().toString(), input.trim(), request, response)).takeLast(contract.policy.maxMessages)
                input = ""
                // This text contains the substring tested where the notice is drawn, so it renders
                // in muted white rather than the pink error colour.
                notice = "本地界面样例已载入；未发送网络请求，未生成模型回答。"
            }
        }.onFailure {
            // Uses a fixed message when the exception carries none.
            notice = it.message ?: "联调文字未通过本地检查"
        }
    }

    // Builds a request for the chat scene with fixed text, whatever scene is selected or typed,
    // and appends a turn holding the contract's warning fixture; the notice is left as it was.
    fun showWarning() {
        val request = BrainChatRequestFactory.create(contract, "chat", "展示 blocked 警示条界面样式。", sessionId)
        lastRequest = request
        finishLater {
            turns = (turns + BrainChatTurn(UUID.randomUUID().toString(), "警示条样式联调（未运行规则引擎）", request, BrainChatResponseNormalizer.normalize(contract.warningFixture))).takeLast(contract.policy.maxMessages)
        }
    }

    // Picks the first error fixture with HTTP status 503 and appends a turn that has that error
    // and no response, which the turn list draws as the retry block.
    fun showFailure() {
        val request = BrainChatRequestFactory.create(contract, "chat", "展示服务不可用与重试状态。", sessionId)
        val failure = contract.errorFixtures.first { it.httpStatus == 503 }
        lastRequest = request
        finishLater {
            turns = (turns + BrainChatTurn(UUID.randomUUID().toString(), "失败与重试样式联调（未发出请求）", request, error = failure)).takeLast(contract.policy.maxMessages)
        }
    }

    // Rewrites only the turn whose id matches, giving it the chat scene's normalized sample and
    // clearing its error so the retry block disappears; if that scene has no sample, the turn
    // keeps neither response nor error.
    fun replaySample(failedTurn: BrainChatTurn) {
        finishLater {
            turns = turns.map { turn ->
                if (turn.id == failedTurn.id) {
                    val sampleResponse = scenes.first { it.id == "chat" }.sampleResponse
                    turn.copy(response = sampleResponse?.let(BrainChatResponseNormalizer::normalize), error = null)
                } else turn
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("brain-chat-demo"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, Color.White.copy(alpha = .30f)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text("对话联调 · UI CONTRACT v1.1", color = Color.White, fontWeight = FontWeight.Bold)
            Text("当前不请求模型服务 · 七场景码 · 仅当前会话", color = Color.White.copy(alpha = .70f), fontSize = 12.sp)
            Text(contract.notModelAnswerLabel, color = Color.White.copy(alpha = .82f), fontSize = 12.sp)
        }

        Text("选择联调场景", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selecting a scene changes sceneId, which updates scene, the description, the scene
            // header and the default preview; it also clears the notice.
            scenes.forEach { item ->
                val selected = sceneId == item.id
                Button(
                    onClick = { sceneId = item.id; notice = "" },
                    enabled = !pending,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selected) Color.White else Color.White.copy(alpha = .14f),
                        contentColor = if (selected) Color.Black else Color.White
                    )
                ) { Text(item.label) }
            }
        }
        Text(scene.description, color = Color.White.copy(alpha = .65f), fontSize = 12.sp, lineHeight = 18.sp)
        Text("审方不开放：契约保留 shenfang，但不收集处方、不做 AI 审方。", color = Color.White.copy(alpha = .62f), fontSize = 12.sp, lineHeight = 18.sp)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only fills the input with the scene's sample question; the user still has to press
            // send.
            TextButton(onClick = { input = scene.sampleQuestion; notice = "" }, enabled = !pending) { Text("填入场景样例") }
            TextButton(onClick = { showWarning() }, enabled = !pending) { Text("警示条样式联调") }
            TextButton(onClick = { showFailure() }, enabled = !pending) { Text("503 失败样式联调") }
        }
        Column(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF7DF)).padding(12.dp)
        ) {
            Text(
                "界面联调，不是模型对话。发送只载入当前场景的安全样例，不根据输入生成答案，也不发送服务器或模型。",
                color = Color(0xFF514015),
                fontSize = 12.sp,
                lineHeight = 19.sp
            )
        }

        // Shown only while there are no turns and nothing is loading, so it disappears as soon as
        // the first action starts.
        if (turns.isEmpty() && !pending) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .border(1.dp, Color.White.copy(alpha = .24f)).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Text("从一条安全样例开始", color = Color.White, fontWeight = FontWeight.Bold)
                Text("填入场景样例后，可检查用户气泡、非模型回答、来源、固定免责和请求 JSON。", color = Color.White.copy(alpha = .62f), fontSize = 12.sp, lineHeight = 18.sp)
            }
        }

        // Turns are drawn oldest first; each shows the response view when it has a response and
        // the retry block when it has an error.
        turns.forEach { turn ->
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = .15f)).padding(12.dp)
                ) {
                    Text("你 · 本地输入", color = Color.White.copy(alpha = .65f), fontSize = 11.sp)
                    Text(turn.userText, color = Color.White, fontSize = 16.sp, lineHeight = 25.sp, modifier = Modifier.padding(top = 4.dp))
                }
                turn.response?.let { BrainChatResponseView(it, contract.notModelAnswerLabel) }
                turn.error?.let { error ->
                    Column(
                        modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = .12f)).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("网络走神了，点我重试", color = Color.White, fontWeight = FontWeight.Bold)
                        Text(error.userMessage, color = Color.White.copy(alpha = .70f), fontSize = 12.sp)
                        Text("这是 503 界面样例，未发生真实网络请求。", color = Color.White.copy(alpha = .58f), fontSize = 11.sp)
                        TextButton(onClick = { replaySample(turn) }, enabled = !pending) { Text("载入样例") }
                    }
                }
            }
        }

        if (pending) {
            Text("正在装载本地联调样例… · 没有等待模型，也没有网络请求", color = Color.White.copy(alpha = .74f), fontSize = 12.sp, lineHeight = 18.sp)
        }

        OutlinedTextField(
            value = input,
            onValueChange = { input = it.take(contract.policy.maxTextCharacters); notice = "" },
            modifier = Modifier.fillMaxWidth().testTag("brain-chat-input"),
            enabled = !pending,
            label = { Text("联调输入 ${input.length}/500") },
            placeholder = { Text("填入场景样例或输入测试问题") },
            supportingText = { Text("非空、≤500 字、无不完整代理区间；检查不会发送。") },
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.White.copy(alpha = .40f), focusedLabelColor = Color.White,
                unfocusedLabelColor = Color.White.copy(alpha = .65f)
            )
        )

        if (notice.isNotEmpty()) {
            // Notices containing the substring used by the success message render in muted white;
            // all others, such as factory errors, render pink.
            Text(notice, color = if (notice.contains("未发送")) Color.White.copy(alpha = .78f) else Color(0xFFFFB4C0), fontSize = 12.sp, lineHeight = 18.sp)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Enabled only for non-blank input while nothing is pending, so blank text never
            // reaches the factory from this button.
            Button(
                onClick = { send() },
                modifier = Modifier.testTag("brain-chat-send"),
                enabled = input.isNotBlank() && !pending,
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
            ) {
                Text(if (pending) "装载中" else "联调发送")
            }
            // Clearing also issues a new session id, so later requests carry a different session;
            // the button is enabled while there are turns or a stored request.
            TextButton(
                onClick = { turns = emptyList(); lastRequest = null; notice = ""; sessionId = "local-${UUID.randomUUID()}" },
                enabled = (turns.isNotEmpty() || lastRequest != null) && !pending
            ) { Text("清空会话") }
        }

        Column(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, Color.White.copy(alpha = .22f)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text("请求预览 · 不包含授权头或密钥", color = Color.White, fontWeight = FontWeight.Bold)
            Text("POST ${contract.endpoint.path}", color = Color.White.copy(alpha = .66f), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Text("${contract.endpoint.sceneHeader}: $sceneId · 密钥仅后端环境变量", color = Color.White.copy(alpha = .66f), fontSize = 11.sp, lineHeight = 17.sp)
            // Shows the last built request; when there is none, a preview request is built from
            // the scene's sample question on every recomposition and is not stored in lastRequest.
            Text(
                lastRequest?.let(BrainChatRequestFactory::toJson)
                    ?: BrainChatRequestFactory.toJson(BrainChatRequestFactory.create(contract, sceneId, scene.sampleQuestion, sessionId)),
                color = Color.White.copy(alpha = .66f), fontSize = 10.sp,
                fontFamily = FontFamily.Monospace, lineHeight = 15.sp
            )
        }
        Text("真实代理与 SSE 未启用 · 限流退避预留 1s / 2s / 4s，最多三次", color = Color.White.copy(alpha = .58f), fontSize = 11.sp, lineHeight = 17.sp)
    }
}

/**
 * Draws one response card; blocked responses swap the heading, card and source colours to a red
 * warning scheme, while other responses use demoLabel as their heading.
 */
@Composable
private fun BrainChatResponseView(response: BrainChatResponse, demoLabel: String) {
    val background = if (response.blocked) Color(0xFFA91E35) else Color.White.copy(alpha = .10f)
    Column(
        modifier = Modifier.fillMaxWidth().background(background)
            .border(1.dp, Color.White.copy(alpha = .25f)).padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(if (response.blocked) "BLOCKED · 警示样式样例" else demoLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(response.answer, color = Color.White, fontSize = 16.sp, lineHeight = 26.sp)
        // One tinted box per source entry; an empty sources list draws no boxes.
        response.sources.forEach { source ->
            Column(
                modifier = Modifier.fillMaxWidth().background(if (response.blocked) Color(0xFFF4DCE1) else Color(0xFFE5F1F7)).padding(7.dp)
            ) {
                Text("来源：$source", color = if (response.blocked) Color(0xFF67101F) else Color(0xFF173F59), fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
        Text(response.disclaimer, color = Color.White.copy(alpha = .72f), fontSize = 12.sp, lineHeight = 19.sp)
        // Prints the response's trace_id in monospace under the disclaimer.
        Text("样例标识 · ${response.trace_id}", color = Color.White.copy(alpha = .58f), fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp)
    }
}
