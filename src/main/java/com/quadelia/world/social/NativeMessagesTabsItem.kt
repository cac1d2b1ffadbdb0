package com.quadelia.world.social

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.NativeMessagesTabsItem(
    tab: MutableState<String>,
    status: MutableState<String>
) {
    // Horizontal scrolling lets the five buttons run past narrow screens instead of being
    // squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair is a tab key, compared with tab.value, plus its label. A tab.value that
        // matches no key leaves every button unselected.
        listOf("notices" to "通知", "direct" to "私信", "groups" to "群聊", "friends" to "朋友", "settings" to "设置").forEach { item ->
            val selected = tab.value == item.first
            // Switching tabs also clears the status line
            val onTabClick = remember(item.first, tab, status) {
                {
                    tab.value = item.first
                    status.value = ""
                }
            }
            SocialButton(
                label = item.second,
                primary = selected,
                onClick = onTabClick
            )
        }
    }
}
