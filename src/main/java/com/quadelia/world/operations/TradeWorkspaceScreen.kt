/*
 * Renders a full-screen trade workspace with four tabs: a supply and draft form, a cloud view,
 * links to other modules, and locally saved drafts. The starting supply is chosen from an explicit
 * supply id, then from the supply linked to the incoming video, then from the first supply. The
 * form fields are seeded from that supply and kept as text state. Saving passes the parsed fields
 * through TradeDraftFactory for validation and hands the result to TradeDraftStore. The list the
 * store returns replaces the on-screen draft list, and the same happens on delete. The private
 * composables below supply the shared card, tab chip, text field and button styling, and two small
 * helpers turn draft kinds into labels and doubles into input text.
 */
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.cloud.CloudWorkspaceScreen
import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.OperationsContent
import com.quadelia.world.contracts.SupplyItem
import com.quadelia.world.contracts.TradeDraft
import com.quadelia.world.contracts.TradeDraftFactory
import com.quadelia.world.contracts.TradeWorkspace

/**
 * The three initial and source parameters decide the starting tab and supply, and they key every
 * saveable field. Opening the screen from a different module, video or supply therefore starts a
 * fresh form instead of restoring the old one.
 */
@Composable
fun TradeWorkspaceScreen(
  workspace: TradeWorkspace,
  operations: OperationsContent,
  store: TradeDraftStore,
  sourceModule: String,
  sourceModuleName: String,
  brainEnabled: Boolean,
  apiBaseUrl: String,
  modifier: Modifier = Modifier,
  initialVideoId: String? = null,
  initialSupplyId: String? = null,
  onBack: () -> Unit,
  onOpenModule: (String) -> Unit,
  onBrain: (BrainTaskSeed) -> Unit
) {
  // This is the supply tied to the incoming video. It is null when no video link has a matching
  // videoId.
  val linkedSupplyId = workspace.videoLinks.firstOrNull { it.videoId == initialVideoId }?.supplyId
  // An explicit initialSupplyId takes priority over the video-linked id. If neither matches a
  // supply, the first supply is used, so an empty supplies list throws here.
  val initialSupply = operations.supplies.firstOrNull { it.id == (initialSupplyId ?: linkedSupplyId) }
    ?: operations.supplies.first()
  // The starting tab follows the source module: "studio" opens cloud, "messages" or "profile"
  // opens records, and anything else opens the trade form.
  var tab by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) {
    mutableStateOf(
      when (sourceModule) {
        "studio" -> "cloud"
        "messages", "profile" -> "records"
        else -> "trade"
      }
    )
  }
  // The form fields use the same three keys as the tab, so they reset together whenever the entry
  // context changes.
  var selectedSupplyId by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) { mutableStateOf(initialSupply.id) }
  var specification by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) { mutableStateOf(initialSupply.spec) }
  var quantity by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) {
    // The minimum quantity is shown without a trailing ".0" when it is whole, so 5.0 becomes "5"
    // while 2.5 stays "2.5".
    mutableStateOf(TradeDraftFactory.minimumQuantity(initialSupply).numberInput())
  }
  var unitPrice by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) {
    mutableStateOf(initialSupply.price.toDouble().numberInput())
  }
  var region by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) {
    mutableStateOf(initialSupply.origin)
  }
  var note by rememberSaveable(sourceModule, initialVideoId, initialSupplyId) {
    mutableStateOf("核对实物规格、批次资料和供应边界，再决定后续安排")
  }
  // These use plain remember, not rememberSaveable. After recreation, drafts are reloaded from
  // store.all() and any status message is lost.
  var drafts by remember { mutableStateOf(store.all()) }
  var message by remember { mutableStateOf<String?>(null) }

  // Empty or non-numeric text becomes NaN instead of throwing, so the amount can still be computed
  // on every recomposition.
  val numericQuantity = quantity.toDoubleOrNull() ?: Double.NaN
  val numericUnitPrice = unitPrice.toDoubleOrNull() ?: Double.NaN
  val amount = TradeDraftFactory.amount(numericQuantity, numericUnitPrice)
  // If the selected id no longer matches a supply, the display falls back to the initial supply
  // and the form text stays as it is.
  val selectedSupply = operations.supplies.firstOrNull { it.id == selectedSupplyId } ?: initialSupply
  // This is non-null only while the selected supply is the one linked to the incoming video.
  // Choosing another supply hides the video card and leaves videoId off saved drafts.
  val selectedLink = workspace.videoLinks.firstOrNull {
    it.videoId == initialVideoId && it.supplyId == selectedSupply.id
  }

  // Switching supply overwrites specification, quantity, price and region with the new supply's
  // defaults, discarding any edits. The note is kept and the status message is cleared.
  fun selectSupply(nextSupply: SupplyItem) {
    selectedSupplyId = nextSupply.id
    specification = nextSupply.spec
    quantity = TradeDraftFactory.minimumQuantity(nextSupply).numberInput()
    unitPrice = nextSupply.price.toDouble().numberInput()
    region = nextSupply.origin
    message = null
  }

  // The text fields are parsed again at save time, and videoId is attached only when selectedLink
  // exists. The kind strings passed in are the same ones tradeKindLabel maps to user-facing names.
  fun saveDraft(kind: String) {
    val input = TradeDraftFactory.input(
      supply = selectedSupply,
      specification = specification,
      quantity = quantity.toDoubleOrNull() ?: Double.NaN,
      unitPrice = unitPrice.toDoubleOrNull() ?: Double.NaN,
      region = region,
      sourceModule = sourceModule,
      videoId = initialVideoId.takeIf { selectedLink != null },
      note = note
    )
    // Any exception from create is shown as the status message, with a fixed fallback when it has
    // no message. On success, the store's returned list replaces drafts and the view jumps to the
    // records tab.
    runCatching {
      TradeDraftFactory.create(kind, input, workspace.draftPolicy, operations.supplies)
    }.onSuccess { draft ->
      drafts = store.save(draft)
      message = "已保存${kind.tradeKindLabel()}，未发送商家、未公开、未同步服务器。"
      tab = "records"
    }.onFailure { error ->
      message = error.message ?: "草稿内容不合规"
    }
  }

  // The background is applied before statusBarsPadding, so the black fill also covers the status
  // bar area. Scrolling is applied before the inner padding, so the padding scrolls with the
  // content.
  Column(
    modifier
      .fillMaxSize()
      .background(Color.Black)
      .statusBarsPadding()
      .verticalScroll(rememberScrollState())
      .padding(18.dp)
      .testTag("native-trade-workspace"),
    verticalArrangement = Arrangement.spacedBy(14.dp)
  ) {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top
    ) {
      Column(Modifier.weight(1f)) {
        Text("药材业务协同", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(
          "$sourceModuleName → ${selectedSupply.herb} · 十五分区共用，不是第十六个板块",
          color = Color.White.copy(alpha = .62f),
          fontSize = 12.sp,
          lineHeight = 18.sp
        )
      }
      TextButton(onClick = onBack) { Text("返回") }
    }

    Text(
      workspace.notice,
      color = Color.White.copy(alpha = .58f),
      fontSize = 11.sp,
      lineHeight = 17.sp
    )

    Row(
      Modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      // These ids must match the branches of the when at the tab switch below. The records label
      // shows the current draft count.
      listOf(
        "trade" to "看货与报价",
        "cloud" to "真实云端",
        "modules" to "十五区联动",
        "records" to "我的业务 ${drafts.size}"
      ).forEach { (id, label) ->
        TradeTab(label, tab == id, "trade-tab-$id") { tab = id }
      }
    }

    // The status message sits above every tab and stays until the next save or supply change.
    message?.let {
      Text(
        it,
        Modifier
          .fillMaxWidth()
          .border(1.dp, Color.White.copy(alpha = .25f))
          .padding(12.dp),
        color = Color.White,
        fontSize = 12.sp,
        lineHeight = 18.sp
      )
    }

    // A tab value outside these four ids renders nothing between the header and the footer.
    when (tab) {
      "trade" -> {
        selectedLink?.let { link ->
          TradeCard {
            Text("当前视频 · 目录演示关联", color = Color.White.copy(alpha = .5f), fontSize = 11.sp)
            Text(link.note, color = Color.White.copy(alpha = .72f), fontSize = 12.sp, lineHeight = 18.sp)
          }
        }
        Text("选择药材与共享演示供应", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(
          Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
        ) {
          // Each chip resets the form through selectSupply, and its test tag is built from the
          // supply id.
          operations.supplies.forEach { supply ->
            TradeTab(
              "${supply.herb} ¥${supply.price}",
              supply.id == selectedSupply.id,
              "trade-supply-${supply.id}"
            ) { selectSupply(supply) }
          }
        }
        TradeCard {
          Text("共享供应演示价", color = Color.White.copy(alpha = .52f), fontSize = 11.sp)
          Text("¥${selectedSupply.price}.00 / ${selectedSupply.unit}", color = Color(0xFFFF4040), fontSize = 26.sp, fontWeight = FontWeight.Bold)
          Text("${selectedSupply.seller} · ${selectedSupply.origin}", color = Color.White, fontSize = 13.sp)
          Text(
            "${selectedSupply.spec} · ${selectedSupply.moq}起 · ${if (selectedSupply.sample) "演示样品间" else "资料待补"}",
            color = Color.White.copy(alpha = .7f),
            fontSize = 12.sp
          )
          Text(
            "${selectedSupply.note}。价格、库存与样品状态均未经过现实核验。",
            color = Color.White.copy(alpha = .58f),
            fontSize = 11.sp,
            lineHeight = 17.sp
          )
        }

        // Length caps are 80 for specification, 12 for quantity and price, 40 for region and 160
        // for note. TradeTextField also truncates to the same length before calling these lambdas.
        TradeTextField(specification, { specification = it.take(80) }, "规格与看货要求", 80,)
        // The decimal keyboard is only a hint, so the field can still hold text that parses to
        // NaN.
        TradeTextField(quantity, { quantity = it.take(12) }, "数量（${selectedSupply.unit}）", 12, decimal = true, tag = "trade-quantity")
        TradeTextField(unitPrice, { unitPrice = it.take(12) }, "演示单价（元／${selectedSupply.unit}）", 12, decimal = true, tag = "trade-unit-price")
        TradeTextField(region, { region = it.take(40) }, "地区（不要填写详细地址）", 40)
        TradeTextField(note, { note = it.take(160) }, "待人工核对说明", 160, maxLines = 4)

        TradeCard {
          Text("演示金额 · 数量 × 单价", color = Color.White.copy(alpha = .58f), fontSize = 12.sp)
          // The amount is formatted to two decimals in the default locale, so an amount of 37.5 is
          // shown as ¥37.50.
          Text("¥${String.format("%.2f", amount)}", Modifier.testTag("trade-amount"), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        }

        // Each button saves the same form under a different kind: "inquiry", "offer" or
        // "order-note".
        TradePrimaryButton("保存询价草稿", "trade-save-inquiry") { saveDraft("inquiry") }
        TradePrimaryButton("保存我的报价", "trade-save-offer") { saveDraft("offer") }
        TradePrimaryButton("保存订单备注草稿（不生成真实订单）", "trade-save-order-note") { saveDraft("order-note") }

        // The Brain shortcut appears only when brainEnabled is true. It sends the source module,
        // the selected supply id, a title and a fixed instruction.
        if (brainEnabled) {
          TextButton(
            onClick = {
              onBrain(
                BrainTaskSeed(
                  sourceModule,
                  selectedSupply.id,
                  "${selectedSupply.herb}｜演示供应",
                  "核对共享演示价格、规格、起订量和证据缺口，不生成真实行情或交易结论。"
                )
              )
            }
          ) { Text("让 Brain 核查规格与证据") }
        }
      }

      "cloud" -> {
        // The cloud view opens on "account" when the screen was entered from studio, and on
        // "videos" otherwise.
        CloudWorkspaceScreen(apiBaseUrl, entry = if (sourceModule == "studio") "account" else "videos")
      }

      "records" -> {
        Text("我的本机业务记录", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
          workspace.draftPolicy.notice,
          color = Color.White.copy(alpha = .62f),
          fontSize = 12.sp,
          lineHeight = 18.sp
        )
        // When there are no drafts, only this placeholder card shows and the forEach below draws
        // nothing.
        if (drafts.isEmpty()) {
          TradeCard {
            Text("暂无本机草稿", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(
              "选择供应、填写规格和演示数字后，可保存询价、报价或订单备注草稿。草稿仅保存在本机，始终标记为未发送、未公开、未同步服务器。",
              color = Color.White.copy(alpha = .62f),
              fontSize = 12.sp,
              lineHeight = 18.sp
            )
          }
        }
        // Deleting a draft replaces the list with the one the store returns after the removal.
        drafts.forEach { draft ->
          TradeDraftCard(draft) { drafts = store.delete(draft.draftId) }
        }
      }

      "modules" -> {
        Text("一味药材，贯穿十五个内部板块", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text(
          "进入目标板块后保留各自业务边界；这里只是共享协同层。",
          color = Color.White.copy(alpha = .6f),
          fontSize = 12.sp
        )
        // Each module card is clickable as a whole and passes its moduleId to onOpenModule.
        workspace.moduleLinks.forEach { link ->
          TradeCard(Modifier.clickable { onOpenModule(link.moduleId) }) {
            Text("${link.moduleId} · ${link.action}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(link.boundary, color = Color.White.copy(alpha = .58f), fontSize = 11.sp, lineHeight = 17.sp)
          }
        }
      }
    }

    Text(
      "虚构演示价格 · 本机询价与报价 · 无支付 / 无物流 / 无真实成交",
      color = Color.White.copy(alpha = .45f),
      fontSize = 11.sp,
      lineHeight = 17.sp
    )
  }
}

/**
 * Displays one saved draft. The quantity uses the same whole-number formatting as the form, while
 * the unit price and amount always show two decimals. Deleting is left to the caller's callback.
 */
@Composable
private fun TradeDraftCard(
  draft: TradeDraft,
  onDelete: () -> Unit
) {
  TradeCard {
    Text(
      "${draft.kind.tradeKindLabel()} · 本机草稿",
      color = Color.White.copy(alpha = .52f),
      fontSize = 11.sp
    )
    Text(
      "${draft.herb} · ${draft.specification}",
      color = Color.White,
      fontSize = 19.sp,
      fontWeight = FontWeight.Bold
    )
    Text(
      "${draft.quantity.numberInput()} ${draft.unit} × ¥${String.format("%.2f", draft.unitPrice)} = ¥${String.format("%.2f", draft.amount)}",
      color = Color.White,
      fontSize = 14.sp
    )
    Text(
      "${draft.seller} · ${draft.region}",
      color = Color.White.copy(alpha = .68f),
      fontSize = 12.sp
    )
    Text(draft.note, color = Color.White.copy(alpha = .62f), fontSize = 12.sp, lineHeight = 18.sp)
    Text(
      "未发送 · 未公开 · 未同步服务器",
      color = Color.White,
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold
    )
    TextButton(
      onClick = onDelete,
      modifier = Modifier.testTag("trade-delete-${draft.draftId}")
    ) {
      Text("删除本机草稿")
    }
  }
}

/**
 * A text chip used for both tabs and supplies, with inverted colours when selected. clickable is
 * placed before padding, so the padded area also responds to taps.
 */
@Composable
private fun TradeTab(
  label: String,
  selected: Boolean,
  tag: String,
  onClick: () -> Unit
) {
  Text(
    label,
    Modifier
      .background(if (selected) Color.White else Color.White.copy(alpha = .10f))
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 10.dp)
      .testTag(tag),
    color = if (selected) Color.Black else Color.White,
    fontSize = 13.sp,
    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
  )
}

/**
 * Wraps OutlinedTextField with this screen's colours and applies maxLength to every change before
 * forwarding it. A test tag is added only when one is given, and decimal switches the keyboard
 * type.
 */
@Composable
private fun TradeTextField(
  value: String,
  onValueChange: (String) -> Unit,
  label: String,
  maxLength: Int,
  maxLines: Int = 1,
  decimal: Boolean = false,
  tag: String? = null
) {
  OutlinedTextField(
    value = value,
    onValueChange = { onValueChange(it.take(maxLength)) },
    modifier = Modifier.fillMaxWidth().let { modifier ->
      if (tag == null) modifier else modifier.testTag(tag)
    },
    label = { Text(label) },
    keyboardOptions = if (decimal) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    maxLines = maxLines,
    colors = OutlinedTextFieldDefaults.colors(
      focusedTextColor = Color.White,
      unfocusedTextColor = Color.White,
      focusedBorderColor = Color.White,
      unfocusedBorderColor = Color.White.copy(alpha = .35f),
      focusedLabelColor = Color.White,
      unfocusedLabelColor = Color.White.copy(alpha = .58f)
    )
  )
}

/**
 * The caller's modifier comes first in the chain, so a clickable passed in covers the border and
 * the padding as well.
 */
@Composable
private fun TradeCard(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit
) {
  Column(
    modifier
      .fillMaxWidth()
      .border(1.dp, Color.White.copy(alpha = .18f))
      .padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(9.dp)
  ) {
    content()
  }
}

/**
 * A filled button with a white background and black text, tagged for tests through the given tag.
 */
@Composable
private fun TradePrimaryButton(
  label: String,
  tag: String,
  onClick: () -> Unit
) {
  Button(
    onClick = onClick,
    modifier = Modifier.testTag(tag),
    colors = ButtonDefaults.buttonColors(
      containerColor = Color.White,
      contentColor = Color.Black
    )
  ) { Text(label) }
}

/**
 * Any kind other than the three known ids gets a generic record label.
 */
private fun String.tradeKindLabel(): String = when (this) {
  "inquiry" -> "询价草稿"
  "offer" -> "我的报价草稿"
  "order-note" -> "订单备注"
  else -> "业务记录"
}

/**
 * Whole values drop the fraction through toInt, so 12.0 becomes "12" and -3.0 becomes "-3". Other
 * values keep Double.toString, so 2.5 stays "2.5" and NaN becomes "NaN".
 */
private fun Double.numberInput(): String =
  if (this % 1.0 == 0.0) toInt().toString() else toString()
