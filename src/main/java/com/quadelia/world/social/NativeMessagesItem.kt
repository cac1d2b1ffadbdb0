package com.quadelia.world.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quadelia.world.contracts.SocialContent
import com.quadelia.world.contracts.SocialThread

/**
 * Form for creating a group kept only on this device. All state lives in caller-owned holders, so
 * it survives recomposition and the caller sees every edit.
 */
class NativeMessagesItem(
    private val groupTitle: MutableState<String>,
    private val social: SocialContent,
    private val store: SocialLocalStore,
    private val showCreate: MutableState<Boolean>,
    private val selectedThreadId: MutableState<String>,
    private val status: MutableState<String>,
    private val selectedMembers: MutableState<Set<String>>,
    private val customThreads: MutableState<List<SocialThread>>,
) {
    @Composable
    fun LazyItemScope.Content() {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(SocialPanel)
                                            .padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(9.dp),
                                    ) {
                                        Text("创建本机群 · 不邀请真实用户", color = Color.White, fontWeight = FontWeight.Bold)
                                        OutlinedTextField(
                                            value = groupTitle.value,
                                            onValueChange = { groupTitle.value = it.take(40) },
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .testTag("group-title-input"),
                                            placeholder = { Text("群聊名称") },
                                            colors = socialTextFieldColors(),
                                        )
                                        // Selection is keyed by friend name, so two friends with
                                        // the same name share one checked state and count as one
                                        // member.
                                        social.friends.forEach { friend ->
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        // Tapping anywhere on the row toggles membership,
                                                        // the same as the checkbox. Both replace the set
                                                        // instead of mutating it, so Compose sees the
                                                        // change.
                                                        selectedMembers.value = if (selectedMembers.value.contains(friend.name)) {
                                                            selectedMembers.value - friend.name
                                                        } else {
                                                            selectedMembers.value + friend.name
                                                        }
                                                    },
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Checkbox(
                                                    checked = selectedMembers.value.contains(friend.name),
                                                    onCheckedChange = { selected ->
                                                        selectedMembers.value = if (selected) {
                                                            selectedMembers.value + friend.name
                                                        } else {
                                                            selectedMembers.value - friend.name
                                                        }
                                                    },
                                                )
                                                Text(friend.name, color = Color.White)
                                            }
                                        }
                                        // The button is never disabled. An empty title or no
                                        // selected members still reaches createGroup.
                                        SocialButton("保存本机群聊", enabled = true) {
                                            // Any exception from createGroup is caught and shown
                                            // in status. The form keeps its input so the user can
                                            // retry.
                                            runCatching { store.createGroup(groupTitle.value, selectedMembers.value.toList()) }
                                                .onSuccess { thread ->
                                                    customThreads.value = store.customThreads()
                                                    groupTitle.value = ""
                                                    selectedMembers.value = emptySet()
                                                    showCreate.value = false
                                                    selectedThreadId.value = thread.id
                                                }
                                                .onFailure { status.value = it.message ?: "无法创建本机群聊" }
                                        }
                                    }
                                }
}
