/*
 * Renders one of three operations modules as a scrolling screen with a title, tab chips,
 * searchable demo cards and an inline draft editor, all driven by a per-module OperationConfig.
 * NativeOperationsScreen owns the selected tab, the search query, the open editor seed, the saved
 * drafts, the facility checks and a notice line, all keyed on moduleId. A card button sets a
 * DraftEditorSeed, and DraftEditor turns the edited fields into an OperationDraft through
 * OperationDraftFactory. The screen then saves it to the store and replaces its draft list with
 * the list the store returns. Deletes and check toggles update state the same way, while Brain and
 * trade buttons only forward a BrainTaskSeed or a supply id to the caller.
 */
package com.quadelia.world.operations

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.DemandItem
import com.quadelia.world.contracts.FacilityProfile
import com.quadelia.world.contracts.IndustryBase
import com.quadelia.world.contracts.OperationDraft
import com.quadelia.world.contracts.OperationDraftFactory
import com.quadelia.world.contracts.OperationDraftPolicy
import com.quadelia.world.contracts.OperationsContent
import com.quadelia.world.contracts.SupplyItem

/**
 * Only "market" gets the supply and demand branches; every other moduleId, known or not, goes
 * through the plots, services and drafts branch, and the tab ids listed in its config decide which
 * of those branches can be reached.
 */
@Composable
fun NativeOperationsScreen(
    moduleId: String,
    content: OperationsContent,
    store: OperationDraftStore,
    modifier: Modifier = Modifier,
    onDirectory: () -> Unit,
    onBrain: (BrainTaskSeed) -> Unit,
    onTrade: (String) -> Unit
) {
    // An unrecognised moduleId falls to the last config, so for example "logistics" shows 全国协同
    // with the tabs services and drafts and opens on services.
    val config = when (moduleId) {
        "market" -> OperationConfig("本草市集", "找货源 · 求购 · 我的货源", "sources", listOf("sources" to "找货源", "demands" to "求购", "mine" to "我的货源"))
        "industry" -> OperationConfig("产业档案", "土地观察 · 加工与产业服务", "plots", listOf("plots" to "土地档案", "services" to "产业服务", "drafts" to "我的草稿"))
        else -> OperationConfig("全国协同", "加工企业 · 场地核对 · 协同意向", "services", listOf("services" to "场地核对", "drafts" to "我的草稿"))
    }
    // rememberSaveable keyed on moduleId keeps the tab and the query across recreation and resets
    // both when the module changes.
    val selectedTab = rememberSaveable(moduleId) { mutableStateOf(config.defaultTab) }
    val query = rememberSaveable(moduleId) { mutableStateOf("") }
    // These four use plain remember, so they reset when moduleId changes and are not restored
    // after recreation; savedDrafts and facilityChecks then read the store again.
    val editor = remember(moduleId) { mutableStateOf<DraftEditorSeed?>(null) }
    // store.all() is read only when this state is created; after that the list changes only
    // through the lists returned by store.save and store.delete.
    val savedDrafts = remember(moduleId) { mutableStateOf(store.all()) }
    val facilityChecks = remember(moduleId) { mutableStateOf(store.checks()) }
    val notice = remember(moduleId) { mutableStateOf<String?>(null) }
    // Back steps unwind one layer at a time: an open editor closes first, then any other tab falls
    // back to the module's first tab. Otherwise the back event is left to the caller.
    BackHandler(editor.value != null || selectedTab.value != config.defaultTab) {
        // If the editor is open, back only closes it and the tab stays; a second back then returns
        // to the default tab.
        if (editor.value != null) editor.value = null else selectTab(config.defaultTab, selectedTab, editor)
    }
    Column(
        modifier = modifier.fillMaxSize().background(Color.Black).statusBarsPadding().verticalScroll(rememberScrollState()).padding(18.dp).testTag("operations-$moduleId"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(config.title, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(config.subtitle, color = Color.White.copy(0.65f), fontSize = 14.sp)
        // content.notice appears above the tabs in every module and on every tab.
        Text(content.notice, color = Color.White.copy(0.58f), fontSize = 11.sp, lineHeight = 17.sp)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ){
            // Each pair is (id, label); the id is compared with selectedTab and matched by the
            // when branches below, so a label can change freely but an id cannot.
            config.tabs.forEach { (id, label) ->
                val active = selectedTab.value == id
                Text(
                    label,
                    modifier = Modifier.background(if (active) Color.White else Color.White.copy(.10f)).clickable { selectTab(id, selectedTab, editor) }.padding(horizontal = 16.dp, vertical = 10.dp).testTag("operations-tab-$id"),
                    color = if (active) Color.Black else Color.White,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
        // The notice stays until another save, an editor error or opening an inquiry editor
        // replaces it; switching tabs leaves it in place.
        notice.value?.let { Text(it, modifier = Modifier.fillMaxWidth().border(1.dp, Color.White.copy(.25f)).padding(12.dp), color = Color.White, fontSize = 12.sp, lineHeight = 18.sp) }
        // On a successful save the editor closes and a local-only notice replaces any earlier one;
        // on an error the editor stays open with the factory's message above it.
        editor.value?.let { seed ->
            DraftEditor(
                seed,
                content.draftPolicy,
                { editor.value = null },
                { draft -> savedDrafts.value = store.save(draft); editor.value = null; notice.value = "已保存本机草稿，未发送、未公开、未同步服务器。" },
                { text -> notice.value = text }
            )
        }
        when (moduleId) {
            "market" -> when (selectedTab.value) {
                "sources" -> {
                    // The query is capped twice, once by this lambda and once by
                    // OperationTextField, and both cut it to 40 characters.
                    OperationTextField(query.value, { query.value = it.take(40) }, "搜索药材、产区、规格或演示样品间", maxLength = 40)
                    // A blank query, including one made only of spaces, shows every supply;
                    // otherwise the trimmed query is matched case-insensitively against five
                    // fields, so " 当归 " matches any item whose herb, origin, spec, category or
                    // seller contains "当归".
                    val visible = content.supplies.filter { item ->
                        query.value.isBlank() || listOf(item.herb, item.origin, item.spec, item.category, item.seller).any { it.contains(query.value.trim(), true) }
                    }
                    Text("${visible.size} 条虚构演示供应 · 不是现货或实时报价", color = Color.White.copy(.58f), fontSize = 12.sp)
                    visible.forEach { item ->
                        SupplyCard(item, {
                            // The seed maps herb to the title, spec to the specification, moq to
                            // the quantity and origin to the region, under the kind "inquiry".
                            editor.value = DraftEditorSeed("inquiry", item.id, "保存${item.herb}询价草稿", item.herb, item.spec, item.moq, item.origin, "希望核对自然光实物、规格和批次资料；当前仅保存本机询价草稿。")
                            // Clears an earlier save or error message so it does not sit above the
                            // newly opened editor.
                            notice.value = null
                        }, { brainAction(onBrain, item) }, { tradeAction(onTrade, item) })
                    }
                    if (visible.isEmpty()) Text("没有匹配的演示供应，请更换关键词。", color = Color.White.copy(.65f))
                }
                "demands" -> {
                    // The seed id is "local", the same as both buttons in the "mine" tab. DraftEditor
                    // keys its fields on the whole seed, so moving between these seeds loads each
                    // one's own title and note.
                    OperationPrimaryButton("新建求购草稿") { editor.value = DraftEditorSeed("demand", "local", "新建我的求购草稿", note = "先看实物与来源资料，再讨论后续事项；不填写任何联系方式。") }
                    // A demand card opens a "supply" draft with an empty specification and the
                    // demand's quantity and region, so once saved it appears in the mine tab.
                    content.demands.forEach { item -> DemandCard(item) { editor.value = DraftEditorSeed("supply", item.id, "响应${item.herb}演示求购", item.herb, "", item.quantity, item.region, "我有相应资料待整理，先保存供应草稿；不代表真实货源或已响应求购。") } }
                }
                else -> {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OperationPrimaryButton("新建供应草稿") { editor.value = DraftEditorSeed("supply", "local", "新建我的供应草稿", note = "仅整理本机供应资料，不公开上架，不表示真实库存。") }
                    OperationPrimaryButton("新建求购草稿") { editor.value = DraftEditorSeed("demand", "local", "新建我的求购草稿", note = "仅整理本机求购资料，不公开发布，不通知商家。") }
                    }
                    Text(content.draftPolicy.notice, color = Color.White.copy(.62f), fontSize = 12.sp, lineHeight = 18.sp)
                    // Only the three market kinds are listed here, so any plot or service drafts
                    // in the same store stay hidden on this tab.
                    DraftList(savedDrafts.value.filter { it.kind in listOf("inquiry", "supply", "demand") }, "还没有货源、询价或求购草稿。") { id -> savedDrafts.value = store.delete(id) }
                }
            }
            else -> when (selectedTab.value) {
                "plots" -> content.plots.forEach { base -> PlotCard(base, {
                    editor.value = DraftEditorSeed("plot-note", base.plot.id, "保存${base.herb}土地观察草稿", base.herb, base.plot.terrain, "", base.location, "待现场核对样方、品种来源与农事记录；本机观察不构成权属、认证或产地证明。")
                }) { plotBrain(onBrain, base) } }
                "services" -> content.facilities.forEach { facility -> FacilityCard(facility, facilityChecks.value, { id -> facilityChecks.value = store.toggleCheck(id) }, {
                    // The note lists all of the facility's checks joined by 、, so a facility with
                    // checks A and B reads 待现场核对A、B.
                    editor.value = DraftEditorSeed("service-intent", facility.id, "保存${facility.name}协同意向", facility.name, facility.kind, "", facility.location, "待现场核对${facility.checks.joinToString("、")}；本机意向不代表租赁、审核或交易。")
                }) { facilityBrain(onBrain, moduleId, facility) } }
                else -> {
                    Text(content.draftPolicy.notice, color = Color.White.copy(.62f), fontSize = 12.sp, lineHeight = 18.sp)
                    // The industry module lists plot notes and service intents, while any other
                    // module lists only service intents, although both share the same empty
                    // message.
                    DraftList(savedDrafts.value.filter { it.kind in if (moduleId == "industry") listOf("plot-note", "service-intent") else listOf("service-intent") }, "还没有土地观察或产业协同草稿。") { id -> savedDrafts.value = store.delete(id) }
                }
            }
        }
        TextButton(onDirectory) { Text("返回服务目录") }
        Text("原生业务迁移首批工作流；其他复杂业务仍按同源清单继续迁移。", color = Color.White.copy(.42f), fontSize = 11.sp)
    }
}

/**
 * defaultTab is the tab that back navigation returns to, so it needs to be one of the ids in tabs;
 * tabs are (id, label) pairs shown in list order.
 */
private data class OperationConfig(
    val title: String,
    val subtitle: String,
    val defaultTab: String,
    val tabs: List<Pair<String, String>>,
)
/**
 * Every tab tap closes the editor and drops its unsaved fields, even a tap on the tab that is
 * already selected.
 */
private fun selectTab(id: String, tab: MutableState<String>, editor: MutableState<DraftEditorSeed?>) { tab.value = id; editor.value = null }

// The seeds that each card hands to Brain, and the supply id that the trade workspace opens with.
private fun brainAction(onBrain: (BrainTaskSeed) -> Unit, item: SupplyItem) {
    // The module tag is fixed to "market" whichever screen shows the card.
    onBrain(
        BrainTaskSeed(
            "market",
            item.id,
            "${item.herb}｜演示供应",
            "核对这条演示供应的名称、规格、来源说明和待补证据，不生成价格或交易结论。"
        )
    )
}

/**
 * Only the supply id goes to the trade workspace; everything else is looked up by the receiver.
 */
private fun tradeAction(onTrade: (String) -> Unit, item: SupplyItem) {
    onTrade(item.id)
}

private fun plotBrain(onBrain: (BrainTaskSeed) -> Unit, base: IndustryBase) {
    // The task is keyed on the plot id rather than on any id of the base.
    onBrain(
        BrainTaskSeed(
            "industry",
            base.plot.id,
            "${base.herb}｜土地档案",
            "核对目录产地、演示样方和农事文字的来源状态，列出资料缺口，不形成权属、鉴别或认证结论。"
        )
    )
}

// moduleId tags the Brain task with the module whose facility list was open.
private fun facilityBrain(onBrain: (BrainTaskSeed) -> Unit, moduleId: String, facility: FacilityProfile) {
    onBrain(
        BrainTaskSeed(
            moduleId,
            facility.id,
            facility.name,
            "整理场地与产业服务的人工核对清单，保留面积、租金、资质、消防环保和合同等待核验项。"
        )
    )
}

/**
 * As a data class it compares by every field, and DraftEditor keys its fields on the seed. A
 * second tap on the same card builds an equal seed and keeps the current edits, while a seed that
 * differs in any field reloads them.
 */
private data class DraftEditorSeed(
    val kind: String,
    val targetId: String,
    val heading: String,
    val title: String = "",
    val specification: String = "",
    val quantity: String = "",
    val region: String = "",
    val note: String = "",
)

/**
 * The buttons appear in this order: trade workspace, inquiry draft, then the Brain check.
 */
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
        // The sample flag only adds a suffix, so price 12, unit kg, moq "50kg" and sample true
        // render as "演示价格 ¥12/kg · 50kg · 样品字段".
        Text(
            "演示价格 ¥${item.price}/${item.unit} · ${item.moq}${if (item.sample) " · 样品字段" else ""}",
            color = Color.White,
            fontSize = 13.sp
        )
        Text(item.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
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
        OperationPrimaryButton("我有资料 · 保存供应草稿", onDraft)
    }
}

// Lays out a plot's details, its farm activities and its action buttons.
@Composable
private fun PlotCard(
    base: IndustryBase,
    onDraft: () -> Unit,
    onBrain: () -> Unit,
) {
    OperationCard {
        Text("土地结构演示 · ${base.landscape}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        Text("${base.herb}｜${base.name}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(base.location, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        Text("${base.plot.id} · ${base.plot.label}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(base.plot.terrain, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        Text(base.archiveNote, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        Text(base.plot.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        // Each activity gets its own faint panel, and an empty activity list renders no panels.
        base.activities.forEach { activity ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.05f))
                    .padding(10.dp),
            ) {
                Text("${activity.date} · ${activity.title} · 演示记录", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(activity.detail, color = Color.White.copy(alpha = 0.58f), fontSize = 11.sp, lineHeight = 17.sp)
            }
        }
        OperationPrimaryButton("保存土地观察草稿", onDraft)
        // Unlike the other secondary buttons, this label uses a fixed olive colour instead of
        // translucent white.
        TextButton(onClick = onBrain) { Text("去天工任务编制", color = Color(0xFF65612F)) }
    }
}

// Facility card: a facility's descriptive texts, a checklist of toggles, and the draft and
// brain action buttons.
@Composable
private fun FacilityCard(
    facility: FacilityProfile,
    checked: Set<String>,
    onToggle: (String) -> Unit,
    onDraft: () -> Unit,
    onBrain: () -> Unit,
) {
    // The card only renders and forwards events; saving the draft and opening Brain belong
    // to onDraft and onBrain.
    OperationCard {
        Text(
            text = "${facility.kind} · 虚构结构演示",
            color = Color.White.copy(alpha = 0.50f),
            fontSize = 11.sp,
        )
        Text(
            text = facility.name,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = facility.location,
            color = Color.White.copy(alpha = 0.70f),
            fontSize = 13.sp,
        )
        Text(
            text = "协同方向：${facility.intent}",
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Text(
            text = "面积、租金、可租状态、设备、消防环保和合同均须线下核验；页面不撮合真实租赁。",
            color = Color.White.copy(alpha = 0.58f),
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )
        facility.checks.forEachIndexed { index, title ->
            val checkId = "${facility.id}:check-${index + 1}"
            // Both the row and the checkbox call onToggle with the same id, so the box's state
            // comes only from the checked set passed in.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToggle(checkId) }
                    .padding(vertical = 4.dp),
            ) {
                Checkbox(
                    checked = checkId in checked,
                    onCheckedChange = { onToggle(checkId) },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color.White.copy(alpha = 0.65f),
                        checkmarkColor = Color.Black,
                    ),
                )
                Text(
                    text = title,
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 12.sp,
                )
            }
        }
        Text(
            text = "本机勾选不等于资质、消防环保、场地或合同核验通过。",
            color = Color.White.copy(alpha = 0.52f),
            fontSize = 11.sp,
        )
        OperationPrimaryButton(
            label = "保存场地协同意向草稿",
            onClick = onDraft,
        )
        TextButton(onClick = onBrain) {
            Text(
                text = "浏览器核对官方资料",
                color = Color.White.copy(alpha = 0.62f),
                fontSize = 12.sp,
            )
        }
    }
}


// Lays out locally saved operation drafts, or an empty-state message when there are none.
@Composable
private fun DraftList(drafts: List<OperationDraft>, emptyText: String, onDelete: (String) -> Unit) {
    // With no drafts, only the empty text is drawn and the function returns before any card.
    if (drafts.isEmpty()) {
        Text(emptyText, color = Color.White.copy(alpha = 0.58f), fontSize = 13.sp)
        return
    }
    drafts.forEach { draft ->
        OperationCard {
            Text("本机草稿 · ${draftKindLabel(draft.kind)}", color = Color.White.copy(alpha = 0.52f), fontSize = 11.sp)
            Text(draft.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (draft.specification.isNotBlank()) {
                Text(draft.specification, color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
            }
            // Blank parts are dropped before joining, so quantity "" and region "甘肃" give "甘肃",
            // and the line is omitted when both are blank.
            if (draft.quantity.isNotBlank() || draft.region.isNotBlank()) {
                Text(
                    listOf(draft.quantity, draft.region).filter { it.isNotBlank() }.joinToString(" · "),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp
                )
            }
            Text(draft.note, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
            Text("未发送 · 未公开 · 未同步服务器", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Deletion goes by draftId; the caller replaces its list with what the store returns.
            TextButton(onClick = { onDelete(draft.draftId) }) {
                Text("删除草稿", color = Color.White.copy(alpha = 0.7f))
            }
        }
    }
}

@Composable
private fun DraftEditor(
    seed: DraftEditorSeed,
    policy: OperationDraftPolicy,
    onCancel: () -> Unit,
    onSave: (OperationDraft) -> Unit,
    onError: (String) -> Unit
) {
    // Keying on seed reloads all five fields whenever a different seed opens, so edits from one
    // draft never carry into another.
    var title by remember(seed) { mutableStateOf(seed.title) }
    var specification by remember(seed) { mutableStateOf(seed.specification) }
    var quantity by remember(seed) { mutableStateOf(seed.quantity) }
    var region by remember(seed) { mutableStateOf(seed.region) }
    var note by remember(seed) { mutableStateOf(seed.note) }
    OperationCard {
        Text(seed.heading, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("不填写电话、微信、邮箱、详细地址、证件、病情或支付信息。", color = Color.White.copy(alpha = .6f), fontSize = 11.sp, lineHeight = 17.sp)
        OperationTextField(title, { title = it.take(60) }, "药材或事项名称", 60)
        OperationTextField(specification, { specification = it.take(160) }, "规格、观察或核对要求", 160)
        OperationTextField(quantity, { quantity = it.take(30) }, "数量（土地与场地可留空）", 30)
        OperationTextField(region, { region = it.take(40) }, "城市或地区，不填详细地址", 40)
        OperationTextField(note, { note = it.take(240) }, "补充说明与待人工复核事项", 240, 4)
        OperationPrimaryButton("仅保存到本机") {
            // The factory rejects drafts that break the policy; its message is shown to the user.
            runCatching {
                // Arguments pass in the factory's order: kind, target id, then the five edited
                // fields.
                OperationDraftFactory.create(policy, seed.kind, seed.targetId, title, specification, quantity, region, note)
            }.fold(onSave, { onError(it.message ?: "草稿内容不合规") })
        }
        TextButton(onClick = onCancel) { Text("取消", color = Color.White.copy(alpha = .72f)) }
    }
}

@Composable
private fun OperationTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    maxLength: Int,
    maxLines: Int = 1,
) {
    // Input longer than maxLength is cut before it reaches the caller.
    val safeChange = remember(onValueChange, maxLength) {
        { next: String -> onValueChange(next.take(maxLength)) }
    }
    OutlinedTextField(
        value = value,
        onValueChange = safeChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        maxLines = maxLines,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = Color.White,
            unfocusedBorderColor = Color.White.copy(alpha = 0.35f),
            focusedLabelColor = Color.White,
            unfocusedLabelColor = Color.White.copy(alpha = 0.58f),
        ),
    )
}

@Composable
private fun OperationCard(content: @Composable () -> Unit) {
    // Gives every card a thin border, 14dp of padding and 9dp between children, all left-aligned.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Color.White.copy(alpha = 0.18f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

@Composable
private fun OperationPrimaryButton(label: String, onClick: () -> Unit) {
    // The shared primary style is a white button with black text.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.Black,
        ),
    ) {
        Text(label)
    }
}

/**
 * Kinds that are not listed, including any the store may hold, are labelled 业务记录.
 */
private fun draftKindLabel(kind: String): String = when (kind) {
    "demand" -> "我的求购"
    "supply" -> "我的供应"
    "service-intent" -> "产业协同"
    "plot-note" -> "土地观察"
    "inquiry" -> "询价"
    else -> "业务记录"
}
