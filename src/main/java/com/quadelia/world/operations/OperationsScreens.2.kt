package com.quadelia.world.operations

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.DemandItem
import com.quadelia.world.contracts.SupplyItem

@Composable
fun NativeOperationsScreen(
    onBrain: (BrainTaskSeed) -> Unit,
    onTrade: (String) -> Unit
) {
    // Tab ids are plain strings. "supply" is the starting tab and the one back navigation returns
    // to.
    val tab = remember { mutableStateOf("supply") }
    val query = remember { mutableStateOf("") }
    val editor = remember { mutableStateOf<DraftEditorSeed?>(null) }
    // Read once when the screen enters composition. It changes after that only through
    // refreshMessage, after a store write.
    val drafts = remember { mutableStateOf(OperationStore.load().load()) }
    val savedChecks = remember { mutableStateOf(OperationStore.load().readSavedChecks()) }
    val message = remember { mutableStateOf("") }

    // Reloads drafts from the store before showing the store's message, so the list matches what
    // was just saved.
    fun refreshMessage(output: OperationMessage) {
        drafts.value = OperationStore.load().load()
        message.value = output.text
    }

    // Switching tabs also closes any open editor and clears the last message.
    fun selectTab(id: String) {
        tab.value = id
        editor.value = null
        message.value = ""
    }

    // Back steps unwind one layer at a time: an open editor closes first, then any other tab falls
    // back to "supply". False means this screen had nothing to undo and the back event is left to
    // the caller.
    fun operationsBack(): Boolean {
        if (editor.value != null) {
            editor.value = null
            message.value = ""
            return true
        }
        if (tab.value != "supply") {
            selectTab("supply")
            return true
        }
        return false
    }

    // Re-registered on every recomposition so the back handler always belongs to the live screen.
    // The dispose step removes it once the screen leaves composition.
    OperationsNavigation.setHandler(::operationsBack)
    DisposableEffect(Unit) {
        onDispose { OperationsNavigation.clearHandler(::operationsBack) }
    }

    val activeEditor = editor.value
    // An open editor takes over the whole screen. The early return skips building the list below.
    if (activeEditor != null) {
        // A save writes through the store, reloads drafts, shows the returned text, then closes
        // the editor. Backing out discards the message instead.
        DraftEditor(
            seed = activeEditor,
            onSave = { source, input ->
                refreshMessage(OperationStore.load().saveDraft(source, input))
                editor.value = null
            },
            onBack = {
                editor.value = null
                message.value = ""
            }
        )
        return
    }

    // Normalised once per composition. An empty or whitespace-only query shows every item. Only
    // the supply and demand tabs use it, as a case-insensitive substring match on the herb name.
    val q = query.value.trim().lowercase()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text(
                "本草供应链",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
        }
        item {
            LazyRow(
                contentPadding = PaddingValues(end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(OPERATION_TABS) { item ->
                    val selected = tab.value == item.id
                    // Each chip carries the test tag "operation_tab_<id>" for UI tests.
                    Surface(
                        modifier = Modifier
                            .height(38.dp)
                            .semantics { role = Role.Tab }
                            .selectable(
                                selected = selected,
                                role = Role.Tab,
                                onClick = {
                                    tab.value = item.id
                                    editor.value = null
                                }
                            )
                            .testTag("operation_tab_${item.id}"),
                        shape = RoundedCornerShape(999.dp),
                        color = if (selected) Color.White.copy(alpha = 0.18f)
                        else Color.White.copy(alpha = 0.055f),
                        border = BorderStroke(
                            1.dp,
                            if (selected) Color.White.copy(alpha = 0.36f)
                            else Color.White.copy(alpha = 0.10f)
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                text = item.icon,
                                color = if (selected) Color.White else Color.White.copy(alpha = 0.72f),
                                fontSize = 15.sp
                            )
                            Text(
                                text = item.label,
                                color = if (selected) Color.White else Color.White.copy(alpha = 0.72f),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
        // Any tab id other than the three fixed ones falls through to the facility list.
        when (tab.value) {
            "supply" -> items(SUPPLY_ITEMS.filter { q.isEmpty() || it.herb.lowercase().contains(q) }) { item ->
                SupplyCard(
                    item = item,
                    onDraft = { editor.value = DraftEditorSeed("supply", item.id, "${item.herb}｜${item.spec}") },
                    onBrain = {
                        onBrain(
                            BrainTaskSeed(
                                "market",
                                item.id,
                                "${item.herb}｜演示供应",
                                "核对这条演示供应的名称、规格、来源说明和待补证据，不生成价格或交易结论。"
                            )
                        )
                    },
                    onTrade = { onTrade(item.id) }
                )
            }
            "demand" -> items(DEMAND_ITEMS.filter { q.isEmpty() || it.herb.lowercase().contains(q) }) { item ->
                DemandCard(
                    item = item,
                    onDraft = { editor.value = DraftEditorSeed("demand", item.id, "求购 ${item.herb}") }
                )
            }
            "industry" -> items(INDUSTRY_BASES) { base ->
                IndustryCard(
                    base = base,
                    onDraft = { editor.value = DraftEditorSeed("industry", base.plot.id, base.herb) },
                    onBrain = {
                        onBrain(
                            BrainTaskSeed(
                                "industry",
                                base.plot.id,
                                "${base.herb}｜土地档案",
                                "核对目录产地、演示样方和农事文字的来源状态，列出资料缺口，不形成权属、鉴别或认证结论。"
                            )
                        )
                    }
                )
            }
            else -> {
                // The active tab id doubles as the module id of the facility list.
                val moduleId = tab.value
                // Every facility tab shows the same profiles. Only moduleId changes, and it tags
                // the drafts and brain tasks created from this list.
                items(FACILITY_PROFILES) { facility ->
                    FacilityCard(
                        facility = facility,
                        onDraft = { editor.value = DraftEditorSeed(moduleId, facility.id, facility.name) },
                        onBrain = {
                            onBrain(
                                BrainTaskSeed(
                                    moduleId,
                                    facility.id,
                                    facility.name,
                                    "整理场地与产业服务的人工核对清单，保留面积、租金、资质、消防环保和合同等待核验项。"
                                )
                            )
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun SupplyCard(
    item: SupplyItem,
    onDraft: () -> Unit,
    onBrain: () -> Unit,
    onTrade: () -> Unit
) {
    OperationCard {
        Text("虚构演示供应 · ${item.category}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Text("${item.herb}｜${item.spec}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("${item.origin} · ${item.seller}", color = Color.White.copy(alpha = 0.70f), fontSize = 13.sp)
        // For price 12, unit "kg", moq "1kg" and sample true this reads "演示价格 ¥12/kg · 1kg ·
        // 样品字段". The sample suffix appears only when sample is true.
        Text(
            "演示价格 ¥${item.price}/${item.unit} · ${item.moq}${if (item.sample) " · 样品字段" else ""}",
            color = Color.White,
            fontSize = 13.sp
        )
        Text(item.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        // Hands only the item id to onTrade. The caller resolves the rest.
        OperationPrimaryButton("规格、演示价格与报价", onTrade)
        OperationPrimaryButton("保存询价草稿", onDraft)
        TextButton(onClick = onBrain) { Text("脑级核对", color = Color.White) }
    }
}

@Composable
private fun DemandCard(item: DemandItem, onDraft: () -> Unit) {
    OperationCard {
        Text("虚构演示求购 · ${item.createdAt}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Text("求购 ${item.herb}｜${item.quantity}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(item.spec, color = Color.White.copy(alpha = 0.76f), fontSize = 13.sp)
        Text("${item.region} · ${item.budget}", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
        Text(item.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        // A demand card offers a draft only, with no brain or trade action.
        OperationPrimaryButton("我有资料 · 保存供应草稿", onDraft)
    }
}
