/*
 * Renders a card where the user writes a note tied to the current playback position, saves it
 * through the store and exports all notes through a share callback. NativeCollectionNotes wraps
 * its arguments in a CollectionNoteItem and runs that item's LazyItemScope operator through
 * with(). The note text, status message and position are caller-owned state holders, so clearing
 * the text or setting a message after a save recomposes the card. Failures from saving are shown
 * as the message instead of propagating.
 */
package com.quadelia.world.expansion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.CollectionEpisode
import com.quadelia.world.contracts.CollectionProfile
import com.quadelia.world.contracts.NativeExpansionContent

private class CollectionNoteItem(
    private val noteText: MutableState<String>,
    private val content: NativeExpansionContent,
    private val positionMs: MutableLongState,
    private val store: NativeExpansionStore,
    private val collection: CollectionProfile,
    private val episode: CollectionEpisode,
    private val message: MutableState<String>,
    private val onShare: (String, String) -> Unit,
) {
    /**
     * Declared as a LazyItemScope extension operator, so it can only run inside a lazy list item,
     * which is where NativeCollectionNotes calls it.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        ExpansionCard {
            Text("镜头笔记与复盘", color = Color.White, fontWeight = FontWeight.SemiBold)
            // The label shows the position in whole minutes and seconds: 125400 ms becomes 125 s,
            // then 02:05, and minutes past 99 print with more digits.
            OutlinedTextField(
                value = noteText.value,
                // Input is clipped to the policy's character limit.
                onValueChange = { noteText.value = it.take(content.policies.maxTextCharacters) },
                modifier = Modifier.fillMaxWidth().testTag("collection-note-input"),
                label = {
                    Text(
                        "时间 ${
                            (positionMs.longValue / 1000)
                                .let { "%02d:%02d".format(it / 60, it % 60) }
                        }",
                    )
                },
                minLines = 2,
                colors = expansionTextFieldColors(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ExpansionPrimaryButton("保存本机镜头笔记", {
                    // Any exception from the store becomes the on-screen message, falling back to
                    // a fixed text when it has none. The text is cleared only on success, so a
                    // rejected note stays editable. The position is sent as fractional seconds, so
                    // 125400 ms is saved as 125.4.
                    runCatching {
                        store.addCollectionNote(
                            collection.id,
                            episode.id,
                            positionMs.longValue / 1000.0,
                            noteText.value,
                        )
                    }
                        .onSuccess { noteText.value = ""; message.value = "镜头笔记已保存到本机" }
                        .onFailure { message.value = it.message ?: "笔记不符合规则" }
                }, modifier = Modifier.testTag("collection-note-save"))
                ExpansionSecondaryButton("导出复盘", {
                    onShare("本草合集复盘", store.exportCollectionNotes())
                }, modifier = Modifier.testTag("collection-note-export"))
            }
            // The status line shows only after a save has set a non-empty message.
            if (message.value.isNotEmpty()) Text(
                message.value,
                color = Color.White.copy(alpha = 0.66f),
                fontSize = 12.sp
            )
            Text(
                "导出通过系统分享完成，不上传服务器；笔记不是品种鉴别或质量结论。",
                color = Color.White.copy(alpha = 0.54f),
                fontSize = 11.sp
            )
        }
    }
}

@Composable
internal fun LazyItemScope.NativeCollectionNotes(
    noteText: MutableState<String>,
    content: NativeExpansionContent,
    positionMs: MutableLongState,
    store: NativeExpansionStore,
    collection: CollectionProfile,
    episode: CollectionEpisode,
    message: MutableState<String>,
    onShare: (String, String) -> Unit,
) {
    // A fresh CollectionNoteItem is built on each composition; it keeps no state of its own,
    // because every field is a caller-owned holder or value.
    with(CollectionNoteItem(noteText, content, positionMs, store, collection, episode, message, onShare)) { invoke() }
}
