/*
 * Stateless building blocks that give the expansion screens one look: a bordered card column, two
 * button styles, text field colors, a captioned divider, an empty-state card and a title row with
 * a back action. Each takes its text and callbacks from the caller and fixes only colors, sizes
 * and spacing. The empty state is drawn inside the card, so it inherits the card's outline, inset
 * and 9dp gap. Every color is white at some alpha, so all of them rely on the caller's black
 * background.
 */
package com.quadelia.world.expansion

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared pieces of the expansion screens: white on black, a thin white outline for cards.

@Composable
internal fun ExpansionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The border comes before padding, so the 14dp inset falls inside the outline.
    Column(
        modifier.fillMaxWidth().border(1.dp, Color.White.copy(alpha = 0.18f)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = content,
    )
}

/**
 * Filled white button with black text. When enabled is false it turns into a faint white container
 * with 60% white text, so a disabled button still reads on black.
 */
@Composable
internal fun ExpansionPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The arguments after onClick are passed by position, so they rely on Button's parameter order
    // of onClick, modifier, enabled.
    Button(
        onClick,
        modifier,
        enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color.Black,
            disabledContainerColor = Color.White.copy(alpha = 0.2f),
            disabledContentColor = Color.White.copy(alpha = 0.6f),
        ),
    ) { Text(text) }
}

/**
 * Outlined counterpart with no disabled option. Its half-transparent border keeps it quieter than
 * the primary button.
 */
@Composable
internal fun ExpansionSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick,
        modifier,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.5f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
    ) { Text(text) }
}

/**
 * Focus alone brightens the field: the border goes from 35% to full white and the label from 58%
 * to full white, while typed text stays white either way.
 */
@Composable
internal fun expansionTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = Color.White.copy(alpha = 0.35f),
    focusedLabelColor = Color.White,
    unfocusedLabelColor = Color.White.copy(alpha = 0.58f),
    cursorColor = Color.White,
)

@Composable
internal fun NativeTerminalRule(text: String) {
    // The 6dp top padding separates the rule from the content above it, and spacedBy puts 6dp
    // between the line and the caption.
    Column(Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HorizontalDivider(color = Color.White.copy(alpha = 0.3f))
        // uppercase() changes only cased letters, so a Chinese caption is shown exactly as passed
        // in.
        Text(text.uppercase(), color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
    }
}

@Composable
internal fun NativeEmptyState(title: String, body: String) {
    ExpansionCard {
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // At 12sp, an 18sp line height gives 1.5x spacing when the body wraps onto several lines.
        Text(body, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
    }
}

// A title with a back button, the first row of each expansion screen.
@Composable
internal fun ExpansionHeader(title: String, subtitle: String, backLabel: String, onBack: () -> Unit) {
    // Top alignment keeps the back button level with the first line of the title, even when the
    // subtitle wraps.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // weight(1f) gives the text column all the width the back button leaves, so a long title
        // wraps instead of pushing the button off screen.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color.White.copy(alpha = 0.62f), fontSize = 12.sp, lineHeight = 18.sp)
        }
        TextButton(onBack) { Text(backLabel, color = Color.White) }
    }
}
