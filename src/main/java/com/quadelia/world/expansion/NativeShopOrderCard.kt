/*
 * Renders one demo order's card in a column: header texts, line items, a cancel button and a
 * button that opens an after-sale draft editor. The three MutableState values come from the
 * caller, so the open editor, the draft text and the status message belong to whoever remembers
 * them; NativeOrderRow keeps one set per row. The editor shows only while afterSaleOrderId equals
 * this order's id. Cancel and save go through NativeExpansionStore, and any exception they throw
 * becomes the shared message. Saved drafts are read back from store.afterSales and listed under
 * the card.
 */
package com.quadelia.world.expansion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.NativeExpansionContent

@Composable
private fun ColumnScope.NativeShopOrderCard(
    order: LocalDemoOrder,
    content: NativeExpansionContent,
    store: NativeExpansionStore,
    afterSaleOrderId: MutableState<String?>,
    message: MutableState<String?>,
    afterSaleText: MutableState<String>
) {
    Text(
        order.id,
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    Text(
        order.status,
        color = Color.White.copy(alpha = 0.72f),
        fontSize = 12.sp
    )
    Text(
        "${order.createdAt}｜演示合计 ${order.total} 元",
        color = Color.White.copy(alpha = 0.5f),
        fontSize = 11.sp
    )
    order.lines.forEach { line ->
        Text(
            "${line.title} × ${line.quantity}",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 12.sp
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        ExpansionSecondaryButton(
            "取消演示订单",
            {
                // A failed cancel puts the exception's message into message; if the exception has
                // no message this is null, so NativeOrderRow shows nothing.
                runCatching { store.cancelDemoOrder(order.id) }
                    .onFailure { message.value = it.message }
            },
            Modifier.testTag("shop-cancel-order-${order.id}")
        )
        // Setting afterSaleOrderId to this order's id is the only way the editor below opens.
        ExpansionSecondaryButton(
            "写售后草稿",
            { afterSaleOrderId.value = order.id }
        )
    }
    if (afterSaleOrderId.value == order.id) {
        OutlinedTextField(
            value = afterSaleText.value,
            onValueChange = {
                afterSaleText.value = it.take(content.policies.maxTextCharacters)
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("shop-aftersale-draft"),
            label = { Text("售后草稿") },
            minLines = 2,
            colors = expansionTextFieldColors()
        )
        ExpansionPrimaryButton(
            "保存售后本机草稿",
            {
                // A successful save empties the text and nulls the id, which closes the editor. A
                // failed save keeps both so the draft can be edited, and a message-less failure
                // falls back to a fixed text.
                runCatching { store.addAfterSale(order.id, afterSaleText.value) }
                    .onSuccess {
                        afterSaleText.value = ""
                        afterSaleOrderId.value = null
                        message.value = "售后草稿仅保存本机，未提交平台或商家。"
                    }
                    .onFailure { message.value = it.message ?: "售后草稿不符合规则" }
            }
        )
    }
    // Drafts are matched by orderId and listed whether or not the editor is open.
    val drafts = store.afterSales.filter { it.orderId == order.id }
    drafts.forEach { draft ->
        Text(
            "售后本机草稿：${draft.text}",
            color = Color.White.copy(alpha = 0.58f),
            fontSize = 11.sp
        )
        Text(
            "未提交平台｜${draft.createdAt}",
            color = Color.White.copy(alpha = 0.4f),
            fontSize = 10.sp
        )
    }
}

// One order in the shop's list: the card with its own after-sale draft editor and its messages,
// and a button that opens the screen's after-sale form for this order.
@Composable
internal fun NativeOrderRow(order: LocalDemoOrder, content: NativeExpansionContent, store: NativeExpansionStore, onAfterSale: (String) -> Unit) {
    // Remembered per row, so each row's open editor, draft text and message are independent of
    // other rows.
    val editingOrderId = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val draftText = remember { mutableStateOf("") }
    ExpansionCard {
        NativeShopOrderCard(order, content, store, editingOrderId, message, draftText)
        ExpansionSecondaryButton("申请售后", { onAfterSale(order.id) }, Modifier.testTag("shop-aftersale-${order.id}"))
        // One message slot is shared by cancel and save results, and the latest result replaces
        // the earlier one.
        message.value?.let { Text(it, Modifier.testTag("shop-order-message-${order.id}"), color = ShopRust, fontSize = 12.sp) }
    }
}
