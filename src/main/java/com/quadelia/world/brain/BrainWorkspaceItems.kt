/*
 * Compose pieces of the Brain workspace screen, each drawn from its parameters: header, provider
 * status, view tabs, chat, objective field, build and save actions, notice, preview and the
 * saved-draft list. Apart from the tab row's scroll position and whatever BrainChatDemo keeps, no
 * state lives here. The caller owns the selected view, the objective, the notice, the preview and
 * the records, and learns of every change through callbacks such as onView, onChange, onBuild and
 * onSave. The view ids chat, task and wellness are shared by the tabs and the header's shortcut.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.BrainChatContract
import com.quadelia.world.contracts.BrainProviderStatus
import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.ModuleRegistry
import org.json.JSONObject

/**
 * Title, the seed that opened the workspace, back, and a shortcut that opens the task view for
 * that seed.
 */
@Composable
internal fun BrainWorkspaceHeader(seed: BrainTaskSeed, onBack: () -> Unit, onView: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("brain-back")) { Text("返回") }
            Text("Brain 工作台", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        // With a title the line reads e.g. 来源分区 m1 · Title. With no title the content id is used
        // instead, and with neither only the module shows, because orEmpty turns the null suffix
        // into nothing.
        Text(
            "来源分区 ${seed.module}" + (seed.contentTitle ?: seed.contentId)?.let { " · $it" }.orEmpty(),
            color = Color.White.copy(alpha = .70f),
            fontSize = 12.sp,
            modifier = Modifier.testTag("brain-seed"),
        )
        // Passes the same task id the tab row uses, so this shortcut and the 任务草稿 tab select the
        // same view.
        TextButton(onClick = { onView("task") }) { Text("把来源整理成任务草稿") }
    }
}

/**
 * The provider contract's reserved state: no model, no dispatch, nothing persisted server-side.
 */
@Composable
internal fun BrainWorkspaceStatus(status: BrainProviderStatus) {
    Column(
        Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = .30f)).padding(12.dp)
            .testTag("brain-provider-status"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("${status.protocol} · ${status.state}", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Text(status.message, color = Color.White.copy(alpha = .78f), fontSize = 12.sp)
        // Each of the four flags is only rendered here as a connected or on word, or a not
        // connected or off word.
        Text(
            "模型${if (status.modelConnected) "已连接" else "未连接"} · 派发${if (status.dispatchEnabled) "开启" else "关闭"} · " +
                "持久化${if (status.persisted) "开启" else "关闭"} · 服务端校验${if (status.serverValidation) "开启" else "关闭"}",
            color = Color.White.copy(alpha = .62f),
            fontSize = 11.sp,
        )
    }
}

/**
 * There are three fixed views. The tab whose id equals view is drawn white with black text, and a
 * view string that matches none leaves every tab unhighlighted. The row scrolls sideways so labels
 * can be brought into view on narrow screens.
 */
@Composable
internal fun BrainWorkspaceTabs(view: String, onView: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        listOf("chat" to "对话联调", "task" to "任务草稿", "wellness" to "健康记录").forEach { (id, label) ->
            val selected = view == id
            Button(
                onClick = { onView(id) },
                modifier = Modifier.testTag("brain-tab-$id"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) Color.White else Color.White.copy(alpha = .14f),
                    contentColor = if (selected) Color.Black else Color.White,
                ),
            ) { Text(label) }
        }
    }
}

@Composable
internal fun BrainWorkspaceChat(contract: BrainChatContract, seed: BrainTaskSeed) {
    // Only the seed's module reaches the chat demo; its content id and title are not passed.
    BrainChatDemo(contract, seed.module)
}

@Composable
internal fun BrainWorkspaceObjective(objective: String, onChange: (String) -> Unit) {
    // The label counts the trimmed text, so '  abc  ' shows 3/600. The 8 to 600 range is only
    // shown as supporting text, and every keystroke goes to onChange for the caller to store.
    OutlinedTextField(
        value = objective,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag("brain-task-objective"),
        label = { Text("任务目标 ${objective.trim().length}/600") },
        supportingText = { Text("8 至 600 字；不写链接、联系方式、证件、病情或支付信息。") },
        minLines = 3,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = Color.White, unfocusedBorderColor = Color.White.copy(alpha = .40f),
            focusedLabelColor = Color.White, unfocusedLabelColor = Color.White.copy(alpha = .65f),
        ),
    )
}

/**
 * Names the module the draft will come from; an unknown module is left for the factory to refuse.
 */
@Composable
internal fun BrainWorkspaceActions(
    seed: BrainTaskSeed,
    registry: ModuleRegistry,
    objectiveForBuild: () -> String,
    onBuild: () -> Unit,
    onSave: () -> Unit,
) {
    // Looks up the seed's module id in the registry. When no module matches, the raw id is shown
    // instead of a name.
    val module = registry.modules.firstOrNull { it.id == seed.module }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // objectiveForBuild is called while composing, so the count reflects its value as of this
        // function's last recomposition, trimmed like the objective label.
        Text(
            "任务来源：${module?.name ?: seed.module} · 目标 ${objectiveForBuild().trim().length} 字",
            color = Color.White.copy(alpha = .70f),
            fontSize = 12.sp,
        )
        // Both buttons only forward the click; building and saving happen in the caller's onBuild
        // and onSave.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onBuild,
                modifier = Modifier.testTag("brain-task-build"),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
            ) { Text("生成任务草稿") }
            TextButton(onClick = onSave, modifier = Modifier.testTag("brain-task-save")) { Text("保存到本机") }
        }
    }
}

@Composable
internal fun BrainWorkspaceNotice(notice: String) {
    Text(
        notice,
        modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF7DF)).padding(10.dp).testTag("brain-task-notice"),
        color = Color(0xFF514015),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
internal fun BrainWorkspacePreview(preview: String) {
    // Small monospace text inside a light border shows the preview as given, line breaks included.
    Text(
        preview,
        modifier = Modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = .22f)).padding(10.dp)
            .testTag("brain-task-preview"),
        color = Color.White.copy(alpha = .70f),
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 15.sp,
    )
}

@Composable
internal fun BrainWorkspaceRecords(records: List<String>) {
    // The 20 in the heading is fixed text. This function neither checks against nor trims the
    // list; it only reports its size.
    Text(
        if (records.isEmpty()) "本机还没有保存的任务草稿" else "本机任务草稿 · ${records.size} 条（最多 20 条）",
        modifier = Modifier.testTag("brain-task-records"),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * One saved draft: its objective and time, read from the stored JSON; a record that does not parse
 * shows its raw text.
 */
@Composable
internal fun BrainWorkspaceRecord(records: List<String>, index: Int) {
    // index must be within records; an out-of-range index throws here.
    val record = records[index]
    // getString throws on a missing key as well as on bad JSON, and either case falls back to the
    // raw string. {"objective":"a","createdAt":"t"} shows a and t on two lines, while plain abc
    // shows abc.
    val summary = runCatching {
        JSONObject(record).let { "${it.getString("objective")}\n${it.getString("createdAt")}" }
    }.getOrDefault(record)
    // The displayed numbering starts at 1, while the test tag keeps the 0-based index.
    Text(
        "${index + 1}. $summary",
        modifier = Modifier.fillMaxWidth().background(Color.White.copy(alpha = .10f)).padding(10.dp)
            .testTag("brain-task-record-$index"),
        color = Color.White.copy(alpha = .82f),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
