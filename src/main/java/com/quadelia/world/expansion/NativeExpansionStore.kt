/*
 * Keeps one device's local state for the expansion screens: collection favourites, selection and
 * playback progress, shot notes, subtitle reviews, a demo shop cart with orders and after-sale
 * drafts, privacy switches, and an in-memory creation session. Each persisted value sits in a
 * Compose MutableState read through a getter, and each mutator replaces that value and then writes
 * it to one SharedPreferences file, mostly as a JSON string. The loaders run once during
 * construction, drop entries whose ids are missing from the supplied content, and fall back to
 * empty or default values when parsing throws. Mutators check ids with require or first, so bad
 * input throws; checkoutCart and submitAfterSale turn those throws into messages.
 */
package com.quadelia.world.expansion

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.quadelia.world.cloud.NativeVideoUploadResult
import com.quadelia.world.contracts.EngagementTextPolicy
import com.quadelia.world.contracts.NativeExpansionContent
import com.quadelia.world.contracts.OperationsContent
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor needs at least one collection and one music track, because the initializers call
 * first() on those lists and that throws on an empty list.
 */
class NativeExpansionStore(
    context: Context,
    private val content: NativeExpansionContent,
    private val operations: OperationsContent
) {
    /**
     * Preferences and the content resolver both come from the application context, so the store
     * does not keep the Context that was passed in.
     */
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(EXPANSION_PREFS, Context.MODE_PRIVATE)

    /**
     * Falls back to "zh" when nothing is stored; a stored code is used without checking it against
     * content.subtitleLanguages.
     */
    private val subtitleLanguageState = mutableStateOf(preferences.getString(SUBTITLE_LANGUAGE, "zh") ?: "zh")
    /**
     * Stored favourites are filtered to collection ids that still exist, but the filtered set is
     * only written back on the next toggle.
     */
    private val favoriteCollectionsState: MutableState<Set<String>> = mutableStateOf(
        loadStrings(FAVORITE_COLLECTIONS).filterTo(mutableSetOf()) { id -> content.collections.any { it.id == id } }
    )
    /**
     * Uses the first collection's id when nothing is stored; a stored id is taken as it is.
     */
    private val selectedCollectionState = mutableStateOf(
        preferences.getString(SELECTED_COLLECTION, content.collections.first().id) ?: content.collections.first().id
    )
    private val progressState = mutableStateOf(loadProgress())
    private val notesState = mutableStateOf(loadNotes())
    private val subtitleReviewsState = mutableStateOf(loadSubtitleReviews())
    private val cartState = mutableStateOf(loadCart())
    private val ordersState = mutableStateOf(loadOrders())
    /**
     * loadAfterSales reads ordersState, so this initializer has to stay below the orders one.
     */
    private val afterSalesState = mutableStateOf(loadAfterSales())
    private val privacyState = mutableStateOf(loadPrivacy())

    /**
     * The session fields from here on live only in memory: nothing writes them to preferences, so
     * each new store starts with an empty session.
     */
    val sessionVideoUri = mutableStateOf<Uri?>(null)
    val sessionAudioUri = mutableStateOf<Uri?>(null)
    val sessionImageUri = mutableStateOf<Uri?>(null)
    val sessionMusicId = mutableStateOf(content.musicTracks.first().id)
    val sessionCaption = mutableStateOf("")
    val sessionTags = mutableStateOf("")
    val sessionWorks = mutableStateOf(emptyList<SessionWork>())
    val sessionRecordingPath = mutableStateOf<String?>(null)

    /**
     * These getters read the backing state, so Compose readers recompose when a mutator assigns a
     * new value; every mutator replaces the collection instead of changing it in place.
     */
    val subtitleLanguage: String get() = subtitleLanguageState.value
    val favoriteCollections: Set<String> get() = favoriteCollectionsState.value
    val selectedCollection: String get() = selectedCollectionState.value
    val progress: Map<String, Double> get() = progressState.value
    val notes: List<CollectionNote> get() = notesState.value
    val subtitleReviews: Map<String, String> get() = subtitleReviewsState.value
    val cart: Map<String, Int> get() = cartState.value
    val orders: List<LocalDemoOrder> get() = ordersState.value
    val afterSales: List<AfterSaleDraft> get() = afterSalesState.value
    val privacy: NativePrivacySettings get() = privacyState.value

    /**
     * The state changes before the asynchronous apply() write, so readers see the new code at
     * once.
     */
    fun saveSubtitleLanguage(code: String) {
        require(content.subtitleLanguages.any { it.code == code })
        subtitleLanguageState.value = code
        preferences.edit().putString(SUBTITLE_LANGUAGE, code).apply()
    }

    fun selectCollection(id: String) {
        require(content.collections.any { it.id == id })
        selectedCollectionState.value = id
        preferences.edit().putString(SELECTED_COLLECTION, id).apply()
    }

    /**
     * A new set is built on each toggle, so the state change is seen and the set handed to
     * putStringSet is never changed afterwards.
     */
    fun toggleCollectionFavorite(id: String) {
        require(content.collections.any { it.id == id })
        val next = favoriteCollectionsState.value.let {
            if (id in it) it - id else it + id
        }
        favoriteCollectionsState.value = next
        preferences.edit().putStringSet(FAVORITE_COLLECTIONS, next).apply()
    }

    fun saveProgress(episodeId: String, seconds: Double) {
        require(content.episodes.any { it.id == episodeId })
        val clamped = seconds.coerceAtLeast(0.0)
        val previous = progressState.value[episodeId] ?: 0.0
        // Small moves are not saved: a position within 4 seconds of the stored one, in either
        // direction, is dropped. With 10.0 stored, 12.5 gives a gap of 2.5 and is ignored, while
        // 14.0 gives 4.0 and is saved. An episode with nothing stored counts as 0, so 3 s on a
        // fresh episode is ignored.
        if (abs(previous - clamped) < 4.0) return
        val next = progressState.value + (episodeId to clamped)
        progressState.value = next
        // The whole map is written again on each save that is kept.
        preferences.edit().putString(COLLECTION_PROGRESS, JSONObject(next).toString()).apply()
    }

    fun addCollectionNote(collectionId: String, episodeId: String, seconds: Double, text: String) {
        // An unknown collection makes first throw NoSuchElementException; an episode outside that
        // collection fails the require.
        val collection = content.collections.first { it.id == collectionId }
        require(episodeId in collection.episodeIds)
        val note = CollectionNote(
            id = UUID.randomUUID().toString(),
            collectionId = collectionId,
            episodeId = episodeId,
            seconds = seconds.coerceAtLeast(0.0),
            text = EngagementTextPolicy.clean(text, content.policies.maxTextCharacters),
            createdAt = Instant.now().toString()
        )
        // The new note goes in front and take keeps the newest maxCollectionNotes. With a limit of
        // 3 and notes [B, A, Z], adding C gives [C, B, A].
        notesState.value = (listOf(note) + notesState.value).take(content.policies.maxCollectionNotes)
        saveNotes()
    }

    /**
     * Notes come out newest first. Each is a header of timestamp, collection title, episode title
     * and whole seconds (toInt truncates 12.9 to 12), followed by its text.
     */
    fun exportCollectionNotes(): String = buildString {
        appendLine("本草世界 · 合集镜头复盘（仅本机导出）")
        appendLine("不代表品种鉴别、产地证明、质量检测、平台审核或公开发布。")
        notesState.value.forEach { note ->
            val episode = content.episode(note.episodeId)
            val collection = content.collections.first { it.id == note.collectionId }
            appendLine(note.createdAt + "｜" + collection.title + "｜" + episode.title + "｜" + note.seconds.toInt() + " 秒")
            appendLine(note.text)
        }
        if (notesState.value.isEmpty()) appendLine("当前没有镜头笔记。")
    }

    fun saveSubtitleReview(videoId: String, language: String, text: String) {
        require(content.subtitles.any { it.videoId == videoId })
        require(content.subtitleLanguages.any { it.code == language })
        val clean = EngagementTextPolicy.clean(text, content.policies.maxTextCharacters)
        // The key is videoId:language, so a new review for the same pair replaces the old text.
        val next = subtitleReviewsState.value + ("$videoId:$language" to clean)
        // Map plus keeps insertion order, and a replaced key keeps its old place. takeLast
        // therefore keeps the pairs added most recently. With a limit of 2 and keys [a, b], adding
        // c leaves [b, c].
        subtitleReviewsState.value = next.entries.toList()
            .takeLast(content.policies.maxSubtitleReviews)
            .associate { it.key to it.value }
        preferences.edit().putString(SUBTITLE_REVIEWS, JSONObject(subtitleReviewsState.value).toString()).apply()
    }

    /**
     * A quantity of 0 removes the product from the cart. Values outside 0..20 and unknown supply
     * ids throw.
     */
    fun setCartQuantity(productId: String, quantity: Int) {
        require(operations.supplies.any { it.id == productId })
        require(quantity in 0..20)
        val next = if (quantity == 0) cartState.value - productId else cartState.value + (productId to quantity)
        cartState.value = next
        preferences.edit().putString(SHOP_CART, JSONObject(next).toString()).apply()
    }

    /**
     * The require message is the text that checkoutCart shows for an empty cart.
     */
    fun createDemoOrder(): LocalDemoOrder {
        require(cartState.value.isNotEmpty()) { "购物车为空" }
        val lines = cartState.value.map { (id, quantity) ->
            val supply = operations.supplies.first { it.id == id }
            // Title and unit price are read from the supply when the order is made, so a later
            // price change does not alter this order.
            DemoOrderLine(id, supply.herb + "｜" + supply.spec, quantity, supply.price)
        }
        // The total is the Int sum of quantity times unit price: 2 × 15 plus 1 × 8 gives 38.
        val order = LocalDemoOrder(
            "LOCAL-DEMO-" + UUID.randomUUID().toString(),
            Instant.now().toString(),
            lines,
            lines.sumOf { it.quantity * it.unitPrice },
            "本机演示订单·未支付·未发送商家"
        )
        ordersState.value = (listOf(order) + ordersState.value).take(content.policies.maxLocalOrders)
        cartState.value = emptyMap()
        // The order list and the emptied cart go through one editor, so both keys are applied
        // together.
        preferences.edit()
            .putString(SHOP_ORDERS, ordersToJson(ordersState.value))
            .putString(SHOP_CART, "{}")
            .apply()
        return order
    }

    // The shop's checkout button: the order's summary, or the reason no order was made.
    fun checkoutCart(): String = runCatching { createDemoOrder() }.fold(
        { "已生成 ${it.id}｜${it.status}｜演示合计 ${it.total} 元" },
        { it.message ?: "下单失败" },
    )

    fun clearCart() {
        cartState.value = emptyMap()
        preferences.edit().putString(SHOP_CART, "{}").apply()
    }

    /**
     * Only the order with this id whose status lacks the cancelled marker is rewritten with the
     * cancelled status.
     */
    fun cancelDemoOrder(orderId: String) {
        val updated = ordersState.value.map { order ->
            if (order.id == orderId && !order.status.contains("已取消")) {
                order.copy(status = "本机演示订单·已取消·无支付退款")
            } else order
        }
        // The mapped list is compared with the old one by data-class equality. If they are equal,
        // the id was unknown or the order was already cancelled, and the call throws.
        require(updated != ordersState.value) { "订单不存在或已取消" }
        ordersState.value = updated
        preferences.edit().putString(SHOP_ORDERS, ordersToJson(updated)).apply()
    }

    fun addAfterSale(orderId: String, text: String) {
        // Any stored order id is accepted, cancelled orders included.
        require(ordersState.value.any { it.id == orderId })
        val draft = AfterSaleDraft(
            UUID.randomUUID().toString(),
            orderId,
            EngagementTextPolicy.clean(text, content.policies.maxTextCharacters),
            Instant.now().toString()
        )
        afterSalesState.value = (listOf(draft) + afterSalesState.value).take(content.policies.maxAfterSaleDrafts)
        saveAfterSales()
    }

    // The shop's after-sale form: the saved draft's notice, or the rule's message.
    fun submitAfterSale(orderId: String, text: String): String = runCatching { addAfterSale(orderId, text) }.fold(
        { "售后草稿仅保存本机，未提交平台或商家。" },
        { it.message ?: "售后草稿不符合规则" },
    )

    /**
     * Produces the cart lines, then each order with its lines, then the after-sale drafts, all in
     * their stored order.
     */
    fun exportBusinessDrafts(): String = buildString {
        appendLine("本草世界 · 商城本机草稿导出")
        appendLine("全部为演示：未支付、未发送商家、未生成真实物流、退款或售后工单。")
        appendLine("购物车：")
        cartState.value.forEach { (id, amount) ->
            val item = operations.supplies.first { it.id == id }
            appendLine(item.herb + "｜" + item.spec + "｜" + amount + "｜演示单价 " + item.price + " 元/" + item.unit)
        }
        appendLine("演示订单：")
        ordersState.value.forEach { order ->
            appendLine(order.id + "｜" + order.status + "｜演示合计 " + order.total + " 元")
            order.lines.forEach { line -> appendLine("  " + line.title + " × " + line.quantity) }
        }
        appendLine("售后本机草稿：")
        afterSalesState.value.forEach { draft -> appendLine(draft.orderId + "｜" + draft.text + "｜未提交平台") }
    }

    /**
     * Only the two boolean flags are stored; loadPrivacy reads them back and uses true for a
     * missing key.
     */
    fun savePrivacy(settings: NativePrivacySettings) {
        privacyState.value = settings
        preferences.edit()
            .putString(PRIVACY, JSONObject()
                .put("watchHistory", settings.watchHistory)
                .put("searchHistory", settings.searchHistory)
                .toString())
            .apply()
    }

    /**
     * Picking media only records the Uri; displayName and saveSessionWork read it later.
     */
    fun selectSessionVideo(uri: Uri) { sessionVideoUri.value = uri }
    fun selectSessionAudio(uri: Uri) { sessionAudioUri.value = uri }
    fun selectSessionImage(uri: Uri) { sessionImageUri.value = uri }

    fun selectSessionMusic(id: String) {
        require(content.musicTracks.any { it.id == id })
        sessionMusicId.value = id
    }

    fun updateSessionCaption(text: String) {
        // The caption is cut to the character limit here and is cleaned by the text policy only
        // when a work is saved.
        sessionCaption.value = text.take(content.policies.maxTextCharacters)
    }

    fun updateSessionTags(text: String) {
        // The 120-character cap matches the limit that saveSessionWork uses when it cleans the
        // tags.
        sessionTags.value = text.take(120)
    }

    /**
     * Blank captions and tags get fixed fallback text before cleaning. Duet and storyboard works
     * get fixed notes, and any other kind gets the video Uri's last path segment or a placeholder.
     * Works go in front, are capped at maxSessionDrafts and are never persisted.
     */
    fun saveSessionWork(kind: String = "video"): SessionWork {
        val work = SessionWork(
            UUID.randomUUID().toString(),
            kind,
            EngagementTextPolicy.clean(sessionCaption.value.ifBlank { "本机实片会话草稿" }, content.policies.maxTextCharacters),
            EngagementTextPolicy.clean(sessionTags.value.ifBlank { "实片" }, 120),
            when (kind) {
                "duet" -> "合拍演示｜未合成新视频"
                "storyboard" -> "图片编排演示｜未生成视频文件"
                else -> sessionVideoUri.value?.lastPathSegment ?: "未选择视频"
            },
            content.music(sessionMusicId.value).name,
            Instant.now().toString()
        )
        sessionWorks.value = (listOf(work) + sessionWorks.value).take(content.policies.maxSessionDrafts)
        return work
    }

    val storyboardDemo = mutableStateOf("")
    // URL and video-site audio seeds have no importer in this app, so the list stays empty.
    val audioSeeds: List<NativeAudioSeed> = emptyList()
    // Nothing removes the bundled demo video from the works list.
    val demoRemoved = false

    // The studio's button: without an image the panel shows the placeholder that the studio
    // checks for; a built demo is kept as a work of this session. A caption that the text policy
    // refuses saves no work, puts the panel back and is thrown on for the studio to show.
    fun buildStoryboardDemo() {
        val shown = storyboardDemo.value
        // Only a failure of createStoryboardDemo reaches the placeholder branch. A failure while
        // saving is rethrown by getOrThrow inside onSuccess, which leaves the block before
        // onFailure runs.
        runCatching { createStoryboardDemo() }
            .onSuccess { runCatching { saveSessionWork("storyboard") }.onFailure { storyboardDemo.value = shown }.getOrThrow() }
            .onFailure { storyboardDemo.value = "Storyboard 待选择当前会话图片" }
    }

    // An upload that the cloud accepted becomes a work of this session.
    fun applyVideoUploadResult(result: NativeVideoUploadResult, herbName: String, category: String, caption: String) {
        // Unlike saveSessionWork, the caption is stored as given, without the text policy or a
        // length cap.
        val work = SessionWork(
            UUID.randomUUID().toString(),
            "video",
            caption,
            "$herbName · $category",
            "云端 ${result.publicId}｜${result.status}｜${result.sizeBytes} 字节",
            content.music(sessionMusicId.value).name,
            Instant.now().toString()
        )
        sessionWorks.value = (listOf(work) + sessionWorks.value).take(content.policies.maxSessionDrafts)
    }

    // The name that the document's provider gives, else the last path segment.
    fun displayName(uri: Uri?, fallback: String): String = uri?.let {
        // A failing query becomes null through runCatching and falls back to lastPathSegment. If
        // that is null too, or the Uri is null, the fallback is returned. Column 0 is DISPLAY_NAME
        // because it is the only column in the projection.
        runCatching {
            appContext.contentResolver.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull() ?: it.lastPathSegment
    } ?: fallback

    /**
     * Throws with a message when no session image is picked; buildStoryboardDemo relies on that
     * throw.
     */
    fun createStoryboardDemo() {
        require(sessionImageUri.value != null) { "请先选择当前会话图片" }
        storyboardDemo.value = "已建立三镜图片编排演示：封面→细节→收尾；未生成或导出真实视频文件。"
    }

    fun clearSession() {
        // The recording file is deleted before its path is cleared, and any delete failure is
        // ignored. The selected music track is not reset.
        sessionRecordingPath.value?.let { runCatching { File(it).delete() } }
        sessionVideoUri.value = null
        sessionAudioUri.value = null
        sessionImageUri.value = null
        sessionCaption.value = ""
        sessionTags.value = ""
        sessionWorks.value = emptyList()
        sessionRecordingPath.value = null
        storyboardDemo.value = ""
    }

    private fun loadStrings(key: String): Set<String> = preferences.getStringSet(key, emptySet()) ?: emptySet()

    /**
     * Only episodes still present in content are read, and negative values become 0. Any JSON
     * error throws away all stored progress, not just the bad entry.
     */
    private fun loadProgress(): Map<String, Double> = runCatching {
        val json = JSONObject(preferences.getString(COLLECTION_PROGRESS, "{}") ?: "{}")
        content.episodes.mapNotNull { episode ->
            if (json.has(episode.id)) episode.id to json.getDouble(episode.id).coerceAtLeast(0.0) else null
        }.toMap()
    }.getOrDefault(emptyMap())

    private fun loadNotes(): List<CollectionNote> = runCatching {
        val array = JSONArray(preferences.getString(COLLECTION_NOTES, "[]") ?: "[]")
        val items = mutableListOf<CollectionNote>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val note = CollectionNote(
                item.getString("id"),
                item.getString("collectionId"),
                item.getString("episodeId"),
                item.getDouble("seconds"),
                item.getString("text"),
                item.getString("createdAt")
            )
            // A note is kept only while its collection still exists and still lists its episode.
            // The stored order, newest first, is kept.
            if (content.collections.any { it.id == note.collectionId && note.episodeId in it.episodeIds }) items += note
        }
        items.take(content.policies.maxCollectionNotes)
    }.getOrDefault(emptyList())

    private fun saveNotes() {
        val array = JSONArray()
        notesState.value.forEach { note ->
            array.put(JSONObject()
                .put("id", note.id)
                .put("collectionId", note.collectionId)
                .put("episodeId", note.episodeId)
                .put("seconds", note.seconds)
                .put("text", note.text)
                .put("createdAt", note.createdAt))
        }
        preferences.edit().putString(COLLECTION_NOTES, array.toString()).apply()
    }

    /**
     * The map is rebuilt in the order of content subtitles times languages, not the stored order.
     * That order then decides which entries saveSubtitleReview's takeLast drops.
     */
    private fun loadSubtitleReviews(): Map<String, String> = runCatching {
        val json = JSONObject(preferences.getString(SUBTITLE_REVIEWS, "{}") ?: "{}")
        buildMap {
            content.subtitles.forEach { scene ->
                content.subtitleLanguages.forEach { language ->
                    val key = scene.videoId + ":" + language.code
                    if (json.has(key)) this[key] = json.getString(key)
                }
            }
        }
    }.getOrDefault(emptyMap())

    /**
     * Counts are clamped to 0..20 and zeros are dropped, the same rule setCartQuantity follows: a
     * stored 25 becomes 20, and -3 becomes 0 and is removed.
     */
    private fun loadCart(): Map<String, Int> = runCatching {
        val json = JSONObject(preferences.getString(SHOP_CART, "{}") ?: "{}")
        operations.supplies.mapNotNull { item ->
            if (json.has(item.id)) item.id to json.getInt(item.id).coerceIn(0, 20) else null
        }.filter { it.second > 0 }.toMap()
    }.getOrDefault(emptyMap())

    private fun loadOrders(): List<LocalDemoOrder> = runCatching {
        val array = JSONArray(preferences.getString(SHOP_ORDERS, "[]") ?: "[]")
        val items = mutableListOf<LocalDemoOrder>()
        for (index in 0 until array.length()) {
            val order = array.getJSONObject(index)
            val rows = order.getJSONArray("lines")
            val lines = mutableListOf<DemoOrderLine>()
            for (line in 0 until rows.length()) {
                val item = rows.getJSONObject(line)
                val productId = item.getString("productId")
                // Lines for supplies that no longer exist are dropped, but the order keeps its
                // stored total, and an order with no lines left is still kept.
                if (operations.supplies.any { it.id == productId }) {
                    lines += DemoOrderLine(productId, item.getString("title"), item.getInt("quantity"), item.getInt("unitPrice"))
                }
            }
            items += LocalDemoOrder(order.getString("id"), order.getString("createdAt"), lines, order.getInt("total"), order.getString("status"))
        }
        items.take(content.policies.maxLocalOrders)
    }.getOrDefault(emptyList())

    /**
     * The key names must stay in step with the ones loadOrders reads.
     */
    private fun ordersToJson(items: List<LocalDemoOrder>): String {
        val array = JSONArray()
        items.forEach { order ->
            val rows = JSONArray()
            order.lines.forEach { line ->
                rows.put(JSONObject()
                    .put("productId", line.productId)
                    .put("title", line.title)
                    .put("quantity", line.quantity)
                    .put("unitPrice", line.unitPrice))
            }
            array.put(JSONObject()
                .put("id", order.id)
                .put("createdAt", order.createdAt)
                .put("lines", rows)
                .put("total", order.total)
                .put("status", order.status))
        }
        return array.toString()
    }

    private fun loadAfterSales(): List<AfterSaleDraft> = runCatching {
        val array = JSONArray(preferences.getString(AFTER_SALES, "[]") ?: "[]")
        val items = mutableListOf<AfterSaleDraft>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val orderId = item.getString("orderId")
            // A draft survives only if its order survived loading, which is why orders load first.
            if (ordersState.value.any { it.id == orderId }) {
                // A draft stored without a status gets local-draft.
                items += AfterSaleDraft(
                    item.getString("id"),
                    orderId,
                    item.getString("text"),
                    item.getString("createdAt"),
                    item.optString("status", "local-draft")
                )
            }
        }
        items.take(content.policies.maxAfterSaleDrafts)
    }.getOrDefault(emptyList())

    private fun saveAfterSales() {
        val array = JSONArray()
        afterSalesState.value.forEach { draft ->
            array.put(JSONObject()
                .put("id", draft.id)
                .put("orderId", draft.orderId)
                .put("text", draft.text)
                .put("createdAt", draft.createdAt)
                .put("status", draft.status))
        }
        preferences.edit().putString(AFTER_SALES, array.toString()).apply()
    }

    /**
     * A missing key reads as true; a parse failure gives the default NativePrivacySettings().
     */
    private fun loadPrivacy(): NativePrivacySettings = runCatching {
        val json = JSONObject(preferences.getString(PRIVACY, "{}") ?: "{}")
        NativePrivacySettings(
            json.optBoolean("watchHistory", true),
            json.optBoolean("searchHistory", true)
        )
    }.getOrDefault(NativePrivacySettings())

    /**
     * Renaming any key strands the data already stored under the old name. EXPANSION_PREFS is
     * public, so other code can open the same file.
     */
    companion object {
        const val EXPANSION_PREFS = "quadelia-expansion-local"
        private const val SUBTITLE_LANGUAGE = "subtitle-language"
        private const val FAVORITE_COLLECTIONS = "collection-favorites"
        private const val SELECTED_COLLECTION = "collection-selected"
        private const val COLLECTION_PROGRESS = "collection-progress"
        private const val COLLECTION_NOTES = "collection-notes"
        private const val SUBTITLE_REVIEWS = "subtitle-reviews"
        private const val SHOP_CART = "shop-cart"
        private const val SHOP_ORDERS = "shop-demo-orders"
        private const val AFTER_SALES = "shop-aftersale-drafts"
        private const val PRIVACY = "native-privacy-settings"
    }
}

/**
 * The element type of audioSeeds, which is always empty in this store.
 */
data class NativeAudioSeed(val contextLabel: String)
