package com.quadelia.world.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The trade screen's "真实云端" tab: entry "account" opens the paired account, any other entry the
 * public videos. Both clients are built from apiBaseUrl; a URL they refuse shows their message.
 * It sits inside the trade screen's scrolling column, so rows are a plain Column.
 */
@Composable
fun CloudWorkspaceScreen(apiBaseUrl: String, entry: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val sessions = remember { AndroidNativeSessionStorage(context).also { CloudSessionStore.sessions = it } }
    val account = remember(apiBaseUrl) {
        runCatching { NativeAccountStore(NativeCloudApi(apiBaseUrl, sessions::readToken), sessions) }
    }
    val videos = remember(apiBaseUrl) { runCatching { CloudStore(CloudApi(apiBaseUrl)) } }
    var part by rememberSaveable(entry) { mutableStateOf(if (entry == "account") "account" else "videos") }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            TextButton({ part = "account" }, Modifier.testTag("cloud-part-account")) { Text("云端账户") }
            TextButton({ part = "videos" }, Modifier.testTag("cloud-part-videos")) { Text("公开视频") }
        }
        val failure = (if (part == "account") account.exceptionOrNull() else videos.exceptionOrNull())
        when {
            failure != null -> CloudLine(failure.message ?: "云端 API 地址无效", "cloud-config-error")
            part == "account" -> CloudAccountPart(account.getOrThrow())
            else -> CloudVideosPart(videos.getOrThrow())
        }
    }
}

@Composable
private fun CloudAccountPart(store: NativeAccountStore) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(store) { store.load() }
    Text("云端账户", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    val profile = store.bootstrap?.profile
    if (!store.hasSession) {
        OutlinedTextField(
            store.pairingCode,
            { store.pairingCode = it },
            label = { Text("配对码") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("cloud-pairing-code"),
        )
        Button({ scope.launch { pairNativeAccount(store) } }, Modifier.testTag("cloud-pair"), enabled = !store.busy) {
            Text("配对本设备")
        }
    } else {
        profile?.let { CloudLine("${it.name} ${it.handle}（账户 ${it.accountId}）", "cloud-profile") }
        Button({ scope.launch { logoutNativeAccount(store) } }, Modifier.testTag("cloud-logout"), enabled = !store.busy) {
            Text("退出本设备")
        }
    }
    store.message?.let { CloudLine(it, "cloud-message") }
}

@Composable
private fun CloudLine(text: String, tag: String) {
    Text(text, color = Color.White.copy(alpha = .8f), fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.testTag(tag))
}
