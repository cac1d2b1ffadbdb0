/*
 * Shows one bold white heading that states how many products the given list holds, with a test tag
 * so UI tests can find it.
 */
package com.quadelia.world.expansion

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.quadelia.world.contracts.SupplyItem

@Composable
internal fun ProductDirectoryHeader(products: List<SupplyItem>) {
    // The count is the list's size, so an empty list shows 0 items.
    Text(
        "演示商品目录 · " + products.size + " 项",
        modifier = Modifier.testTag("shop-product-directory"),
        color = Color.White,
        fontWeight = FontWeight.SemiBold
    )
}
