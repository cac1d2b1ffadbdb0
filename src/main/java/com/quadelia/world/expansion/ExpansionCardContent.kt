/*
 * Renders one supply item inside a column as four text lines and a row of cart controls tied to
 * the store's local cart. The shown quantity comes from store.cart and is 0 when the item id has
 * no entry. Each button writes an absolute new quantity back through setCartQuantity.
 */
package com.quadelia.world.expansion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.SupplyItem

@Composable
internal fun ColumnScope.ExpansionCardContent(item: SupplyItem, store: NativeExpansionStore) {
    Text(item.herb + "｜" + item.spec, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    Text(item.category + "｜" + item.origin + "｜" + item.seller, color = Color.White.copy(alpha = 0.66f), fontSize = 12.sp)
    Text("演示单价 " + item.price + " 元/" + item.unit + "｜起订 " + item.moq, color = Color.White, fontSize = 13.sp)
    Text(item.note, color = Color.White.copy(alpha = 0.56f), fontSize = 11.sp, lineHeight = 17.sp)
    val quantity = store.cart[item.id] ?: 0
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Removal always writes 0 and does not depend on the current count, so its remembered
        // lambda is keyed only on store and item.
        ExpansionSecondaryButton("移出", remember(store, item) { { store.setCartQuantity(item.id, 0) } })
        // Quantity is a remember key, so the lambda is rebuilt on each change and a tap uses the
        // current count; the result is floored at 0, so tapping at 0 writes 0 again.
        ExpansionSecondaryButton("减少", remember(store, item, quantity) { { store.setCartQuantity(item.id, (quantity - 1).coerceAtLeast(0)) } })
        Text("本机数量 $quantity", modifier = Modifier.padding(top = 12.dp), color = Color.White.copy(alpha = 0.72f))
        // The increase is capped at 20, so 19 becomes 20 and 20 stays 20; the test tag includes
        // the item id so each card's button can be found.
        ExpansionPrimaryButton("加入购物车", remember(store, item, quantity) { { store.setCartQuantity(item.id, (quantity + 1).coerceAtMost(20)) } }, modifier = Modifier.testTag("shop-cart-${item.id}"))
    }
}
