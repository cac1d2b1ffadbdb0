package com.quadelia.world.contracts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** C1: the ten contract files load from the app's assets, the way the app reads them. */
@RunWith(RobolectricTestRunner::class)
class ContractCatalogTest {
    private val assets = RuntimeEnvironment.getApplication().assets
    private fun read(name: String) = assets.open("contracts/$name").bufferedReader().use { it.readText() }

    @Test
    fun loadsTheTenContractFilesFromTheAssets() {
        val registry = ContractCatalog.registry(::read)
        assertEquals("feed", registry.app.homeModuleId)
        val videos = ContractCatalog.content(::read).videos
        assertEquals("reserved", ContractCatalog.providerStatus(::read).state)
        val chat = ContractCatalog.chatContract(::read)
        // The chat preview builds a request from every demo scene's sample question, unguarded.
        chat.scenes.filter { it.demoEnabled }.forEach { BrainChatRequestFactory.create(chat, it.id, it.sampleQuestion) }
        assertEquals(30, ContractCatalog.operations(::read).draftPolicy.maxRecords)
        val trade = ContractCatalog.tradeWorkspace(::read)
        assertEquals(registry.modules.map { it.id }.toSet(), trade.moduleLinks.map { it.moduleId }.toSet())
        assertEquals(100, ContractCatalog.experienceMatrix(::read).items.size)
        val expansion = ContractCatalog.nativeExpansion(::read)
        assertTrue(expansion.subtitleLanguages.any { it.code == "zh" })
        val engagement = ContractCatalog.engagementContent(::read)
        // The feed, discover and the library look up one creator and one danmaku per video.
        videos.forEach { engagement.creatorFor(it.id); engagement.danmakuFor(it.id) }
        assertEquals(4, ContractCatalog.socialContent(::read).liveRooms.size)
        // Every media file that the data names ships in the assets.
        (videos.flatMap { listOf(it.videoResource, it.posterResource) } + expansion.musicTracks.map { it.resource } +
            expansion.episodes.flatMap { listOf(it.videoResource, it.posterResource) }).forEach { assets.open("media/$it").close() }
    }

    @Test
    fun brokenFilesThrowIllegalArgument() {
        val unknownKey = { name: String -> read(name).replaceFirst("{", "{\"extra\":1,") }
        assertThrows(IllegalArgumentException::class.java) { ContractCatalog.registry(unknownKey) }
        val twoGifts = { name: String -> read(name).replace("\"giftLabels\":[\"点赞\",", "\"giftLabels\":[") }
        assertThrows(IllegalArgumentException::class.java) { ContractCatalog.socialContent(twoGifts) }
    }
}
