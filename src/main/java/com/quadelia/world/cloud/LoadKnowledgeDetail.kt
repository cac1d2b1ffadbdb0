/*
 * Loads a knowledge item's detail by delegating to the given store.
 */
package com.quadelia.world.cloud

internal suspend fun loadKnowledgeDetail(store: CloudStore, item: CloudKnowledgeSummary) {
    // Only the summary's public id is passed to the store.
    store.loadKnowledgeDetail(item.publicId)
}
