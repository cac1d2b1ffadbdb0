package com.quadelia.world.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each switch changes one flag of the shared privacy value. Copy carries over the other flags from
 * whatever the state holds when the switch is tapped.
 */
@Composable
fun LazyItemScope.NativeMessagesPrivacyItem(
    store: SocialLocalStore,
    privacy: MutableState<MessagePrivacy>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SocialPanel)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val privacyDirectChecked = privacy.value.allowDirect
        // Keyed only on store. The lambda reads privacy.value when it runs, not when it is
        // remembered, so it sees the current flags after recomposition.
        val onPrivacyDirectCheckedChange = remember(store) {
            { checked: Boolean ->
                val next = privacy.value.copy(allowDirect = checked)
                // Saving comes before the state update, so if savePrivacy throws, the switch keeps
                // showing the previous value.
                store.savePrivacy(next)
                privacy.value = next
            }
        }
        PrivacyRow(
            label = "允许本机私信",
            checked = privacyDirectChecked,
            onCheckedChange = onPrivacyDirectCheckedChange
        )
        val privacyGroupChecked = privacy.value.allowGroup
        val onPrivacyGroupCheckedChange = remember(store) {
            { checked: Boolean ->
                val next = privacy.value.copy(allowGroup = checked)
                store.savePrivacy(next)
                privacy.value = next
            }
        }
        PrivacyRow(
            label = "允许本机群聊",
            checked = privacyGroupChecked,
            onCheckedChange = onPrivacyGroupCheckedChange
        )
        val privacyBusinessChecked = privacy.value.allowBusiness
        val onPrivacyBusinessCheckedChange = remember(store) {
            { checked: Boolean ->
                val next = privacy.value.copy(allowBusiness = checked)
                store.savePrivacy(next)
                privacy.value = next
            }
        }
        PrivacyRow(
            label = "展示业务通知",
            checked = privacyBusinessChecked,
            onCheckedChange = onPrivacyBusinessCheckedChange
        )
        Text(
            "这些开关不控制系统推送、账号权限或服务器消息。",
            color = SocialMuted,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}
