/*
 * Shows an experience matrix as one scrolling black list: a header first, then one card per
 * matching item, then a footer. The search text lives in a saved state that the screen owns and
 * hands to the header, so an edit there recomposes this function and reruns the filter. Module
 * names come from the registry by module id; the filter uses an empty name when none is found,
 * while a card shows the raw module id instead.
 */
package com.quadelia.world.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.ExperienceItem
import com.quadelia.world.contracts.ExperienceMatrix
import com.quadelia.world.contracts.ModuleRegistry
import com.quadelia.world.contracts.experienceStatusShort
import com.quadelia.world.contracts.experienceUsable

@Composable
fun ExperienceMatrixScreen(
    matrix: ExperienceMatrix,
    registry: ModuleRegistry,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the search text across configuration changes, and the header receives
    // the MutableState itself so that it can write to it.
    val query = rememberSaveable { mutableStateOf("") }
    // This counts over all items, not the filtered ones, so the usable total in the header stays
    // the same whatever is typed.
    val usable = matrix.items.count { experienceUsable(it.android) }

    // A non-blank query matches against id, title, path and module name.
    val filtered = matrix.items.filter { item ->
        val moduleName = registry.modules.firstOrNull { it.id == item.moduleId }?.name.orEmpty()
        // A blank query lets every item through; otherwise the query is trimmed, so typing " map "
        // matches a title containing "Map".
        query.value.isBlank() || listOf(item.id, item.title, item.path, moduleName).any {
            it.contains(query.value.trim(), ignoreCase = true)
        }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .padding(18.dp)
            .testTag("experience-matrix"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is the first list entry, so it scrolls away with the cards rather than
        // staying pinned.
        item {
            ExperienceMatrixHeader(
                matrix = matrix,
                query = query,
                usable = usable,
                onBack = onBack,
            )
        }

        // Item ids act as lazy-list keys and must be unique, because LazyColumn rejects duplicate
        // keys.
        items(filtered, key = { it.id }) { item ->
            ExperienceMatrixItem(
                item = item,
                matrix = matrix,
                moduleName = registry.modules.firstOrNull { it.id == item.moduleId }?.name ?: item.moduleId,
            )
        }

        item {
            ExperienceMatrixFooter(matrix)
        }
    }
}

/**
 * One feature of the matrix: its title and path, the module it belongs to, and its status on each
 * platform with the dependency it waits on.
 */
@Composable
private fun ExperienceMatrixItem(item: ExperienceItem, matrix: ExperienceMatrix, moduleName: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = .08f), RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        Text("${item.id} · ${item.title}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("$moduleName · ${item.path}", color = Color.White.copy(alpha = .6f), fontSize = 12.sp)
        // Android uses experienceStatusShort, while H5 and iOS codes go through statusLabels and
        // fall back to the raw code when no label exists; green marks an item usable on Android.
        Text(
            "Android ${experienceStatusShort(item.android)} · H5 ${matrix.statusLabels[item.h5] ?: item.h5} · iOS ${matrix.statusLabels[item.ios] ?: item.ios}",
            color = if (experienceUsable(item.android)) Color(0xFF9BE7A8) else Color.White.copy(alpha = .5f),
            fontSize = 12.sp,
        )
        // An unknown dependency key is shown as the key itself.
        Text(matrix.dependencyLabels[item.dependency] ?: item.dependency, color = Color.White.copy(alpha = .45f), fontSize = 11.sp)
    }
}
