package com.quadelia.world.operations

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.text.take

/**
 * maxLength must not be negative, because take throws for a negative count; zero discards every
 * keystroke. Keying remember on both arguments rebuilds the wrapper when either changes.
 */
@Composable
private fun OperationTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    maxLength: Int,
    maxLines: Int = 1,
) {
    // Input longer than maxLength is cut before it reaches the caller.
    val safeChange = remember(onValueChange, maxLength) {
        { next: String -> onValueChange(next.take(maxLength)) }
    }
    // maxLines limits only the visible lines, not the text length; a value passed in by the caller
    // is shown as given, without truncation.
    OutlinedTextField(
        value = value,
        onValueChange = safeChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        maxLines = maxLines,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = Color.White,
            unfocusedBorderColor = Color.White.copy(alpha = 0.35f),
            focusedLabelColor = Color.White,
            unfocusedLabelColor = Color.White.copy(alpha = 0.58f),
        ),
    )
}

@Composable
private fun OperationCard(content: @Composable () -> Unit) {
    // The border comes before padding, so the 14dp inset falls inside the outline.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.18f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

@Composable
private fun OperationPrimaryButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = androidx.compose.ui.graphics.Color.White,
            contentColor = androidx.compose.ui.graphics.Color.Black,
        ),
    ) {
        Text(label)
    }
}

/**
 * Matching is exact and case-sensitive; any unlisted kind gets the generic label.
 */
private fun draftKindLabel(kind: String): String = when (kind) {
    "demand" -> "我的求购"
    "supply" -> "我的供应"
    "service-intent" -> "产业协同"
    "plot-note" -> "土地观察"
    "inquiry" -> "询价"
    else -> "业务记录"
}
