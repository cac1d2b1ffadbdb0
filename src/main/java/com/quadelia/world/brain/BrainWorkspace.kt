/*
 * Builds a scrolling workspace screen for a task seed, made of a header, provider status and tabs,
 * followed by a chat pane, a wellness pane or a task editor. Provider status and the chat contract
 * are read once from app assets under contracts/ through ContractCatalog and kept for the life of
 * the composition. In the editor, rebuild turns the objective text into a validated draft and
 * updates the draft, its JSON preview and a notice. Save runs rebuild again and writes that JSON
 * through BrainTaskStore.
 */
package com.quadelia.world.brain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quadelia.world.contracts.BrainChatContract
import com.quadelia.world.contracts.BrainProviderStatus
import com.quadelia.world.contracts.BrainTaskDraft
import com.quadelia.world.contracts.BrainTaskFactory
import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.BrainTaskValidator
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.contracts.ModuleRegistry

@Composable
fun BrainWorkspace(seed: BrainTaskSeed, registry: ModuleRegistry, onBack: () -> Unit) {
    val context = LocalContext.current
    // Created once per composition, so records starts from a single store.all() read.
    val store = remember { BrainTaskStore(context) }
    val status: BrainProviderStatus = remember {
        ContractCatalog.providerStatus { name ->
            context.assets.open("contracts/$name").bufferedReader().use { it.readText() }
        }
    }
    val chatContract: BrainChatContract = remember {
        ContractCatalog.chatContract { name ->
            context.assets.open("contracts/$name").bufferedReader().use { it.readText() }
        }
    }
    // "chat", "wellness", or anything else for the task editor
    var view by remember { mutableStateOf("chat") }
    // Keyed on seed, so a new seed resets the objective to seed.objective, or to the default text
    // when that is null. View, records, notice and preview are not keyed and carry over.
    var objective by remember(seed) {
        mutableStateOf(
            seed.objective
                ?: "把当前分区已交接的文字与证据元数据整理成人工复核清单，保留未核验边界。",
        )
    }
    var draft by remember(seed) { mutableStateOf<BrainTaskDraft?>(null) }
    // Never re-read from the store. It changes only to the list that store.save returns.
    var records by remember { mutableStateOf(store.all()) }
    var notice by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf("") }
    // runCatching catches exceptions from both create and validate. On failure it puts the
    // message, or a fallback text, into notice and returns null, leaving the earlier draft and
    // preview as they were.
    fun rebuild(): BrainTaskDraft? =
        runCatching {
            BrainTaskFactory.create(seed, registry, objective)
                .also(BrainTaskValidator::validate)
        }.onSuccess {
            draft = it
            preview = BrainTaskFactory.toJson(it)
            notice = "任务草稿已生成；未连接模型，未派发。"
        }.onFailure { notice = it.message ?: "任务生成失败" }
            .getOrNull()

    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding()
            .padding(18.dp)
            .testTag("brain-workspace"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Both the header and the tabs can switch the view through the same setter.
        item { BrainWorkspaceHeader(seed, onBack) { view = it } }
        item { BrainWorkspaceStatus(status) }
        item { BrainWorkspaceTabs(view) { view = it } }

        when (view) {
            "chat" -> item { BrainWorkspaceChat(chatContract, seed) }
            "wellness" -> item { BrainWorkspaceWellness() }
            else -> {
                item { BrainWorkspaceObjective(objective) { objective = it } }
                item {
                    // objectiveForBuild is a lambda, so it reads the objective at call time rather
                    // than at composition.
                    BrainWorkspaceActions(
                        seed = seed,
                        registry = registry,
                        objectiveForBuild = { objective },
                        onBuild = {
                            rebuild()
                        },
                        onSave = {
                            // Saves only the draft that the current objective builds; a failed
                            // rebuild leaves its error in notice and stores nothing.
                            rebuild()?.let {
                                // By this point rebuild has already refreshed the draft and
                                // preview, and the notice it set is replaced here.
                                records = store.save(BrainTaskFactory.toJson(it))
                                notice = "任务已保存；未隐式派发。"
                            }
                        },
                    )
                }
                // Both items stay hidden until the first build attempt fills them.
                if (notice.isNotEmpty()) item { BrainWorkspaceNotice(notice) }
                if (preview.isNotEmpty()) item { BrainWorkspacePreview(preview) }
                item { BrainWorkspaceRecords(records) }
                // Emits one item per stored record, found by its index in the current list.
                items(records.size) { index -> BrainWorkspaceRecord(records, index) }
            }
        }
    }
}
