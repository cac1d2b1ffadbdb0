package com.quadelia.world.operations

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.quadelia.world.contracts.OperationDraftPolicy
import com.quadelia.world.contracts.OperationsContent
import com.quadelia.world.contracts.SupplyItem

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
    // Any moduleId other than "market" or "industry" gets the coordination layout, which opens on
    // "services".
    val config = when (moduleId) {
        "market" -> OperationConfig("本草市集", "找货源 · 求购 · 我的货源", "sources", listOf("sources" to "找货源", "demands" to "求购", "mine" to "我的货源"))
        "industry" -> OperationConfig("产业档案", "土地观察 · 加工与产业服务", "plots", listOf("plots" to "土地档案", "services" to "产业服务", "drafts" to "我的草稿"))
        else -> OperationConfig("全国协同", "加工企业 · 场地核对 · 协同意向", "services", listOf("services" to "场地核对", "drafts" to "我的草稿"))
    }
    // Tab and query use rememberSaveable and survive recreation. The editor, drafts, checks and
    // notice use plain remember, so they reset on recreation. All six are keyed on moduleId, so
    // switching modules resets every one of them.
    val selectedTab = rememberSaveable(moduleId) { mutableStateOf(config.defaultTab) }
    val query = rememberSaveable(moduleId) { mutableStateOf("") }
    val editor = remember(moduleId) { mutableStateOf<DraftEditorSeed?>(null) }
    val savedDrafts = remember(moduleId) { mutableStateOf(store.all()) }
    val facilityChecks = remember(moduleId) { mutableStateOf(store.checks()) }
    val notice = remember(moduleId) { mutableStateOf<String?>(null) }
    Column(
        modifier = modifier.fillMaxSize().background(Color.Black).statusBarsPadding().verticalScroll(rememberScrollState()).padding(18.dp).testTag("operations-$moduleId"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(config.title, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(config.subtitle, color = Color.White.copy(0.65f), fontSize = 14.sp)
        Text(content.notice, color = Color.White.copy(0.58f), fontSize = 11.sp, lineHeight = 17.sp)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ){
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
        notice.value?.let { Text(it, modifier = Modifier.fillMaxWidth().border(1.dp, Color.White.copy(.25f)).padding(12.dp), color = Color.White, fontSize = 12.sp, lineHeight = 18.sp) }
        // On save, the drafts list is replaced with the list that store.save returns. The editor
        // then closes and the notice shows the local-only message. Cancel closes the editor and
        // leaves the notice as it was.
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
                    // The query is cut to 40 characters as it is typed.
                    OperationTextField(query.value, { query.value = it.take(40) }, "搜索药材、产区、规格或演示样品间", maxLength = 40)
                    // A blank query shows every supply. Otherwise the trimmed query is matched
                    // against five fields, ignoring case, and any one match is enough.
                    val visible = content.supplies.filter { item ->
                        query.value.isBlank() || listOf(item.herb, item.origin, item.spec, item.category, item.seller).any { it.contains(query.value.trim(), true) }
                    }
                    Text("${visible.size} 条虚构演示供应 · 不是现货或实时报价", color = Color.White.copy(.58f), fontSize = 12.sp)
                    visible.forEach { item ->
                        SupplyCard(item, {
                            // The notice is cleared so an earlier save message doesn't sit above
                            // the new editor.
                            editor.value = DraftEditorSeed("inquiry", item.id, "保存${item.herb}询价草稿", item.herb, item.spec, item.moq, item.origin, "希望核对自然光实物、规格和批次资料；当前仅保存本机询价草稿。")
                            notice.value = null
                        }, { brainAction(onBrain, item) }, { tradeAction(onTrade, item) })
                    }
                    if (visible.isEmpty()) Text("没有匹配的演示供应，请更换关键词。", color = Color.White.copy(.65f))
                }
                "demands" -> {
                    // The seed id is "local", the same as both buttons in the "mine" tab. Because
                    // DraftEditor keys its fields on seed.id, moving between these seeds keeps the
                    // text already typed.
                    OperationPrimaryButton("新建求购草稿") { editor.value = DraftEditorSeed("demand", "local", "新建我的求购草稿", note = "先看实物与来源资料，再讨论后续事项；不填写任何联系方式。") }
                    content.demands.forEach { item -> DemandCard(item) { editor.value = DraftEditorSeed("supply", item.id, "响应${item.herb}演示求购", item.herb, "", item.quantity, item.region, "我有相应资料待整理，先保存供应草稿；不代表真实货源或已响应求购。") } }
                }
                else -> {
                    androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OperationPrimaryButton("新建供应草稿") { editor.value = DraftEditorSeed("supply", "local", "新建我的供应草稿", note = "仅整理本机供应资料，不公开上架，不表示真实库存。") }
                    OperationPrimaryButton("新建求购草稿") { editor.value = DraftEditorSeed("demand", "local", "新建我的求购草稿", note = "仅整理本机求购资料，不公开发布，不通知商家。") }
                    }
                    Text(content.draftPolicy.notice, color = Color.White.copy(.62f), fontSize = 12.sp, lineHeight = 18.sp)
                    // The market "mine" tab lists only the inquiry, supply and demand kinds.
                    // Deleting replaces the list with the one the store returns.
                    DraftList(savedDrafts.value.filter { it.kind in listOf("inquiry", "supply", "demand") }, "还没有货源、询价或求购草稿。") { id -> savedDrafts.value = store.delete(id) }
                }
            }
            else -> when (selectedTab.value) {
                "plots" -> content.plots.forEach { base -> PlotCard(base, {
                    editor.value = DraftEditorSeed("plot-note", base.plot.id, "保存${base.herb}土地观察草稿", base.herb, base.plot.terrain, "", base.location, "待现场核对样方、品种来源与农事记录；本机观察不构成权属、认证或产地证明。")
                }) { plotBrain(onBrain, base) } }
                "services" -> content.facilities.forEach { facility -> FacilityCard(facility, facilityChecks.value, { id -> facilityChecks.value = store.toggleCheck(id) }, {
                    editor.value = DraftEditorSeed("service-intent", facility.id, "保存${facility.name}协同意向", facility.name, facility.kind, "", facility.location, "待现场核对${facility.checks.joinToString("、")}；本机意向不代表租赁、审核或交易。")
                }) { facilityBrain(onBrain, moduleId, facility) } }
                else -> {
                    Text(content.draftPolicy.notice, color = Color.White.copy(.62f), fontSize = 12.sp, lineHeight = 18.sp)
                    // In "industry" this tab lists plot-note and service-intent drafts. In any
                    // other non-market module it lists service-intent only.
                    DraftList(savedDrafts.value.filter { it.kind in if (moduleId == "industry") listOf("plot-note", "service-intent") else listOf("service-intent") }, "还没有土地观察或产业协同草稿。") { id -> savedDrafts.value = store.delete(id) }
                }
            }
        }
        TextButton(onDirectory) { Text("返回服务目录") }
        Text("原生业务迁移首批工作流；其他复杂业务仍按同源清单继续迁移。", color = Color.White.copy(.42f), fontSize = 11.sp)
    }
}

private data class OperationConfig(val title: String, val subtitle: String, val defaultTab: String, val tabs: List<Pair<String, String>>)
/**
 * Changing tab closes any open editor and discards its unsaved fields. The notice stays.
 */
private fun selectTab(id: String, tab: MutableState<String>, editor: MutableState<DraftEditorSeed?>) { tab.value = id; editor.value = null }

@Composable
private fun SupplyCard(item: SupplyItem, onDraft: () -> Unit, onBrain: () -> Unit, onDirectory: () -> Unit) {
    OperationCard(item.herb, item.origin, onBrain, null) { Text(item.category, color = Color.White.copy(.6f), fontSize = 12.sp); Field(item.spec, item.moq); Field(item.quality, item.listed, item.seller); Text(item.note, color = Color.White.copy(.76f), lineHeight = 18.sp); Text("${item.badge} · 演示页签：${item.tabLabel}", color = Color.White.copy(.45f), fontSize = 11.sp); OperationPrimaryButton("保存询价草稿", onDraft); TextButton(onDirectory, content = ComposableSingletonsOperationsScreens.lambda2) }
}
@Composable private fun DemandCard(item: DemandItem, onRespond: () -> Unit) { OperationCard(item.herb, item.region, null, null) { Text(item.quantity, color = Color.White.copy(.76f), fontSize = 18.sp, fontWeight = FontWeight.Bold); Text(item.standard, color = Color.White.copy(.64f)); Text("${item.action} · ${item.status}", color = Color.White.copy(.45f), fontSize = 12.sp); Text(item.note, color = Color.White.copy(.45f), fontSize = 11.sp); OperationPrimaryButton("响应并保存草稿", onRespond) } }
@Composable
private fun DraftEditor(seed: DraftEditorSeed, policy: OperationDraftPolicy, onCancel: () -> Unit, onSave: (OperationDraft) -> Unit, onMessage: (String) -> Unit) {
    // Every field is keyed on seed.id, so a new seed with a different id resets them all. A seed
    // with the same id keeps the current values.
    val title = remember(seed.id) { mutableStateOf(seed.title) }; val name = remember(seed.id) { mutableStateOf(seed.name) }
    val spec = remember(seed.id) { mutableStateOf(seed.spec) }; val quantity = remember(seed.id) { mutableStateOf(seed.quantity) }
    val source = remember(seed.id) { mutableStateOf(seed.source) }; val location = remember(seed.id) { mutableStateOf(seed.location) }
    val note = remember(seed.id) { mutableStateOf(seed.note) }; val payload = remember(seed.id) { mutableStateOf("") }
    // The effect is keyed on the title alone. The payload length shown below is recomputed only
    // when the title changes, using the other fields as they are at that moment.
    LaunchedEffect(title.value) { payload.value = operationDraftLocalPayload(title.value, "", name.value, spec.value, quantity.value, source.value, location.value, note.value) }
    // The order decides which check wins. A suspected identifier rejects the save with no message.
    // Price or stock wording is checked next, then medical-claim wording, and each of those sends
    // its own message. Only lines that pass all three are returned.
    fun safe(lines: List<String>): List<String>? = when { lines.any { operationDraftSuspectedIdentifier(it) } -> null; lines.any { operationDraftLooksLikePriceOrStock(it) } -> { onMessage("草稿不保存价格或库存数量；请只保留资料、范围和待核对事项。"); null }; lines.any { operationDraftNeedsDisclaimer(it) } -> { onMessage("草稿不能表述为医疗结论、治愈承诺或绝对效果；请改为资料核对型表述。"); null }; else -> lines }
    Column(Modifier.fillMaxWidth().border(1.dp, Color.White.copy(.28f)).background(Color.White.copy(.06f)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("本机草稿 · ${policy.limit}条上限 · 不公开 · 不显示金额/库存", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Text(policy.notice, fontSize = 11.sp, lineHeight = 17.sp, color = Color.White.copy(.62f))
        OperationTextField(title.value, { title.value = it.take(40) }, "标题")
        OperationTextField(name.value, { name.value = it.take(40) }, "名称")
        OperationTextField(spec.value, { spec.value = it.take(60) }, "规格 / 事项")
        OperationTextField(quantity.value, { quantity.value = it.take(40) }, "数量预估或状态")
        OperationTextField(source.value, { source.value = it.take(50) }, "来源或地点")
        OperationTextField(location.value, { location.value = it.take(50) }, "位置或数量")
        OperationTextField(note.value, { note.value = it.take(operationDraftRemarkLimit) }, "补充说明", maxLength = operationDraftRemarkLimit, minLines = 3)
        Text("本机负载${payload.value.length}/${operationDraftRemoteMaxLength}；提交只保存在此设备，不发送服务器。", fontSize = 11.sp, color = Color.White.copy(.52f))
        OperationPrimaryButton("保存本机草稿") {
            // A rejected note ends the click here. Nothing is saved and the editor stays open.
            val safeNote = safe(operationDraftRemarkLines(note.value)) ?: return@OperationPrimaryButton
            // A blank name falls back to the trimmed title. moduleId is the kind up to the first
            // "-": "plot-note" gives "plot", "service-intent" gives "service", and "inquiry" has
            // no dash, so it stays whole.
            onSave(OperationDraft(seed.id, seed.kind, title.value.trim(), name.value.trim().ifEmpty { title.value.trim() }, spec.value.trim(), quantity.value.trim(), source.value.trim(), location.value.trim(), safeNote, moduleId = seed.kind.substringBefore("-"), sourceId = seed.sourceId))
        }
        TextButton(onCancel, content = ComposableSingletonsOperationsScreens.lambda3)
    }
}
@Composable
private fun FacilityCard(facility: FacilityProfile, checks: Set<String>, onToggle: (String) -> Unit, onDraft: () -> Unit, onBrain: () -> Unit) {
    // checks holds every checked item from the store, matched by check text. A check named the
    // same on two facilities therefore shows the same state on both, and one tap toggles both.
    OperationCard(facility.name, "${facility.kind} · ${facility.location}", onBrain, "核对${checks.size}/${facility.checks.size}") { Field("来源资料", "${facility.source} · ${facility.date}"); facility.checks.forEach { check -> Text((if (checks.contains(check)) "✓ " else "□ ") + check, modifier = Modifier.fillMaxWidth().clickable { onToggle(check) }.border(1.dp, if (checks.contains(check)) Color.White else Color.White.copy(.25f)).padding(10.dp), color = Color.White.copy(if (checks.contains(check)) .92f else .58f), fontSize = 11.sp) }; Text("未显示租金、包干费、简历、审核、签合同或交易按钮。", color = Color.White.copy(.45f), fontSize = 11.sp); OperationPrimaryButton("保存协同意向", onDraft) }
}
@Composable private fun PlotCard(base: IndustryBase, onDraft: () -> Unit, onBrain: () -> Unit) { OperationCard(base.herb, base.location, onBrain, "观察${base.tasks.size}") { Field("标识/样方", base.plot.label); Field("道地/GAP", "${base.daodi} · ${base.certificate}"); Field("地块", "${base.plot.terrain} · ${base.plot.area}"); Field("轮作", "${base.plot.crop} · ${base.plot.rotation}"); Text("来源资料：${base.source} · ${base.date}", color = Color.White.copy(.5f), fontSize = 11.sp); Text("不公开权属、身份证、证书编号、具体坐标、产量销售价或土壤原始明细。", color = Color.White.copy(.45f), fontSize = 11.sp); OperationPrimaryButton("保存观察草稿", onDraft) } }
