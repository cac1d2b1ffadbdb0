/*
 * Starts the app: builds one asset reader over the contracts folder, has ContractCatalog turn it
 * into eight contract objects, and only then sets the Compose content, passing all eight to
 * QuadeliaWorldApp inside MaterialTheme.
 */
package com.quadelia.world

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.ui.QuadeliaWorldApp

/**
 * The app's one activity: reads the shared contracts from the assets and hands them to the shell.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads one whole asset as text, and use closes the reader even if reading throws. All
        // eight reads run synchronously here, before any content is set.
        val read = { name: String -> assets.open("contracts/$name").bufferedReader().use { it.readText() } }
        val registry = ContractCatalog.registry(read)
        val content = ContractCatalog.content(read)
        val operations = ContractCatalog.operations(read)
        val tradeWorkspace = ContractCatalog.tradeWorkspace(read)
        val experienceMatrix = ContractCatalog.experienceMatrix(read)
        val socialContent = ContractCatalog.socialContent(read)
        val engagementContent = ContractCatalog.engagementContent(read)
        val expansion = ContractCatalog.nativeExpansion(read)
        setContent {
            MaterialTheme {
                QuadeliaWorldApp(registry, content, operations, tradeWorkspace, experienceMatrix, socialContent, engagementContent, expansion)
            }
        }
    }
}
