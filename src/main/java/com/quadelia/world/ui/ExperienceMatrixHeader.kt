/*
 * Draws the top of the matrix screen from an ExperienceMatrix, a usable count and a query state
 * that the caller owns. The matrix supplies only the version and the reference notice, while
 * usable is shown as given against a fixed total of 100. Tapping the back button calls onBack. The
 * caller reads query.value to filter whatever it lists below this header.
 */
package com.quadelia.world.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quadelia.world.contracts.ExperienceMatrix

/**
 * The matrix header: title, version, usable count, reference notice and search
 * field. Edits to the field are written back into the shared query state.
 */
@Composable
internal fun ExperienceMatrixHeader(
    matrix: ExperienceMatrix,
    query: MutableState<String>,
    usable: Int,
    onBack: () -> Unit
) {
    // One column, since a lazy item stacks its children on top of each other.
    Column {
        // Top alignment keeps the back button level with the title instead of centring it against
        // both text lines.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The weighted column takes all the width the button leaves, so a long title wraps
            // rather than pushing the button aside.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("百项功能全景", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)

                // The version is dimmed to 58% alpha so it reads as secondary to the title.
                Text("一个 APP · 十五个内部分区 · 第 ${matrix.version} 版", color = Color.White.copy(alpha = .58f), fontSize = 12.sp)
            }
            TextButton(onClick = onBack) { Text("返回", color = Color.White) }
        }
        // usable is inserted unchecked, so usable = 42 reads 42／100.
        Text("Android 当前可操作 $usable／100 项；本机、会话、演示和待接服务严格分开。", color = Color.White.copy(alpha = .76f), fontSize = 14.sp, modifier = Modifier.padding(top = 16.dp))
        // The notice may wrap, so lineHeight sets the spacing between its lines.
        Text(matrix.referenceNotice, color = Color.White.copy(alpha = .52f), fontSize = 11.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 8.dp))
        // The positional arguments are value, onValueChange and modifier; a pasted 35-character
        // string stores only its first 30 characters, and the field then shows that stored value.
        OutlinedTextField(
            query.value,
            // The search query is capped at 30 characters.
            { query.value = it.take(30) },
            Modifier.fillMaxWidth().padding(top = 12.dp),
            placeholder = { Text("搜索功能、角色、风险或来源时间") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = Color.White,
                unfocusedBorderColor = Color.White.copy(alpha = .4f)
            )
        )
    }
}
