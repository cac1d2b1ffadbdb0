/*
 * Loads the shared JSON contract resources and checks that each one matches the exact shape the
 * app expects. Each public loader reads one resource through an injectable reader, decodes it with
 * the strict `json` instance, and then runs a chain of `require` checks that throw
 * `IllegalArgumentException` on the first mismatch. Most loaders stand alone, but
 * `nativeExpansion` also calls `experienceMatrix`, `registry` and `content` with the same reader
 * to cross-check routes, feature ids and video ids. Tests can pass a lambda that returns inline
 * JSON instead of reading classpath resources.
 */
package com.quadelia.world.contracts

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

object ContractCatalog {
    /**
     * Decodes modules.json and checks that it describes exactly fifteen modules whose ids and
     * routes are all unique.
     */
    fun registry(readResource: (String) -> String = ::read): ModuleRegistry {
        val value = json.decodeFromString(ModuleRegistry.serializer(), readResource("modules.json"))
        require(value.schema == MODULE_SCHEMA) { "不支持的模块目录协议" }
        require(value.app.architecture == "single-app-fifteen-internal-modules")
        require(value.modules.size == 15) { "本草世界必须包含十五个内部功能分区" }
        require(value.modules.map { it.id }.distinct().size == 15)
        require(value.modules.map { it.route }.distinct().size == 15)
        // The orders must equal 1 through 15 in file order. For example, a list that starts 2, 1
        // or skips 7 fails, even when it holds all fifteen numbers.
        require(value.modules.map { it.order } == (1..15).toList())
        return value
    }

    /**
     * Checks for a non-empty video list with unique ids. `nativeExpansion` later uses these video
     * ids as the reference set for subtitles and demo batches.
     */
    fun content(readResource: (String) -> String = ::read): VerticalContent {
        val value = json.decodeFromString(VerticalContent.serializer(), readResource("vertical-content.json"))
        require(value.schema == CONTENT_SCHEMA)
        require(value.videos.isNotEmpty())
        require(value.videos.map { it.id }.distinct().size == value.videos.size)
        return value
    }

    /**
     * The checks accept only a reserved status in which no model is connected, dispatch is off and
     * nothing is persisted.
     */
    fun providerStatus(readResource: (String) -> String = ::read): BrainProviderStatus {
        val value = json.decodeFromString(BrainProviderStatus.serializer(), readResource("brain-provider-status.json"))
        require(value.protocol == BRAIN_TASK_SCHEMA)
        require(value.state == "reserved")
        require(!value.modelConnected && !value.dispatchEnabled && !value.persisted)
        return value
    }

    /**
     * Checks every field that marks the chat contract as a local UI demo. These include a
     * proxy-only endpoint, no address or key shipped, no network calls and a 500-character text
     * cap.
     */
    fun chatContract(readResource: (String) -> String = ::read): BrainChatContract {
        val value = json.decodeFromString(BrainChatContract.serializer(), readResource("brain-chat-contract.json"))
        val expectedScenes = listOf("chat", "wenyao", "shenfang", "suyuan", "chazheng", "xunjia", "shipin")
        require(value.schema == BRAIN_CHAT_CONTRACT_SCHEMA && value.version == "1.1")
        require(value.state == "ui-demo-reserved" && value.dataMode == "sanitized-local-ui-fixtures-not-model-answers")
        require(value.endpoint.path == "/v1/chat/completions" && value.endpoint.transport == "application-backend-proxy-only")
        require(value.endpoint.apiKeyPlacement == "server-environment-only")
        require(!value.endpoint.serviceAddressProvided && !value.endpoint.apiKeyProvided && !value.endpoint.networkCallsInDemo)
        require(!value.policy.modelAnswerGeneration && !value.policy.serverDispatch)
        require(!value.policy.realMedicalAdvice && !value.policy.realTraceability && !value.policy.realTimePricing)
        require(value.policy.persistence == "current-process-only" && value.policy.maxTextCharacters == 500)
        // Scene ids must match this list exactly, including its order, so adding, removing or
        // reordering a scene fails.
        require(value.scenes.map { it.id } == expectedScenes)
        // `single` cannot fail here, because the check above has already fixed exactly one
        // "shenfang" entry.
        val shenfang = value.scenes.single { it.id == "shenfang" }
        require(!shenfang.demoEnabled && shenfang.sampleResponse == null)
        val demoScenes = value.scenes.filter { it.demoEnabled }
        // Seven scenes, with shenfang disabled, means all six other scenes must have `demoEnabled`
        // set.
        require(demoScenes.size == 6)
        require(demoScenes.all { scene ->
            val sample = scene.sampleResponse
            // Each demo sample must echo its own scene id, carry a disclaimer and have a trace id
            // containing the not-a-model marker.
            scene.sampleQuestion.isNotBlank() && sample != null && sample.scene == scene.id &&
                sample.disclaimer.isNotBlank() && sample.trace_id.contains("not-a-model-trace")
        })
        require(value.warningFixture.blocked && value.warningFixture.rule == "UI_FIXTURE_ONLY_NOT_A_SAFETY_RULE")
        // The set comparison ignores order and duplicates, but the status codes present must be
        // exactly 401, 400, 429 and 503.
        require(value.errorFixtures.map { it.httpStatus }.toSet() == setOf(401, 400, 429, 503))
        // The retry schedule must be the doubling sequence 1000, 2000, 4000 ms over three
        // attempts, and it must be marked as not implemented in the demo.
        require(value.sse.retryDelaysMs == listOf(1000, 2000, 4000) && value.sse.maxAttempts == 3 && !value.sse.implementedInDemo)
        return value
    }

    fun operations(readResource: (String) -> String = ::read): OperationsContent {
        val value = json.decodeFromString(OperationsContent.serializer(), readResource("operations-content.json"))
        require(value.schema == OPERATIONS_SCHEMA) { "不支持的货源与产业业务协议" }
        require(value.dataMode == "fictional-structure-demo") { "业务内容必须明确标注为虚构结构演示" }
        require(value.supplies.isNotEmpty() && value.demands.isNotEmpty() && value.plots.isNotEmpty() && value.facilities.isNotEmpty())
        // Supplies, demands and facilities share one id space, so a supply and a facility with the
        // same id fail the check below.
        val ids = value.supplies.map { it.id } + value.demands.map { it.id } + value.facilities.map { it.id }
        require(ids.distinct().size == ids.size) { "供应、求购或场地 ID 重复" }
        // Plots are checked separately. Both their directory base ids and their nested plot ids
        // must be unique.
        require(value.plots.map { it.directoryBaseId }.distinct().size == value.plots.size)
        require(value.plots.map { it.plot.id }.distinct().size == value.plots.size) { "土地样方 ID 重复" }
        require(value.draftPolicy.schema == OPERATION_DRAFT_SCHEMA)
        require(value.draftPolicy.status == "local-draft" && value.draftPolicy.persistence == "device-only")
        require(value.draftPolicy.maxRecords == 30)
        require(value.draftPolicy.allowedKinds == listOf("inquiry", "supply", "demand", "plot-note", "service-intent"))
        return value
    }

    /**
     * Checks that the trade draft policy allows 50 local records of three kinds. It also checks
     * four unique demo video links and exactly one link for each of the fifteen module ids.
     */
    fun tradeWorkspace(readResource: (String) -> String = ::read): TradeWorkspace {
        val value = json.decodeFromString(TradeWorkspace.serializer(), readResource("trade-workspace.json"))
        require(value.schema == TRADE_WORKSPACE_SCHEMA) { "不支持的药材业务协同协议" }
        require(value.dataMode == "fictional-structure-demo")
        require(value.draftPolicy.schema == TRADE_DRAFT_SCHEMA)
        require(value.draftPolicy.status == "local-draft" && value.draftPolicy.persistence == "device-only")
        require(value.draftPolicy.maxRecords == 50)
        require(value.draftPolicy.allowedKinds == listOf("inquiry", "offer", "order-note"))
        require(value.videoLinks.size == 4 && value.videoLinks.all { it.relation == "directory-demo" })
        require(value.videoLinks.map { it.videoId }.distinct().size == 4)
        require(value.moduleLinks.size == 15 && value.moduleLinks.map { it.moduleId }.distinct().size == 15)
        return value
    }

    /**
     * Checks that the feature matrix at version 40 has exactly one hundred items. It also pins the
     * per-platform status of several specific features.
     */
    fun experienceMatrix(readResource: (String) -> String = ::read): ExperienceMatrix {
        val value = json.decodeFromString(ExperienceMatrix.serializer(), readResource("experience-matrix.json"))
        require(value.schema == EXPERIENCE_MATRIX_SCHEMA && value.version == 40)
        require(value.items.size == 100) { "功能全景必须包含一百项，而不是一百个独立板块" }
        val ids = value.items.map { it.id }
        // Ids must run F001 to F100 in order. The format pads to three digits, so item 7 must be
        // "F007".
        require(ids == (1..100).map { "F%03d".format(it) })
        // Each platform status must belong to `experienceStatuses`.
        require(value.items.all { it.h5 in experienceStatuses && it.android in experienceStatuses && it.ios in experienceStatuses })
        val transformation = value.items.single { it.id == "F016" }
        require(transformation.h5 == "ready" && transformation.android == "local" && transformation.ios == "local")
        val verticalFeed = value.items.single { it.id == "F088" }
        require(verticalFeed.h5 == "ready" && verticalFeed.android == "ready" && verticalFeed.ios == "ready")
        val measurement = value.items.single { it.id == "F051" }
        require(measurement.android == "demo" && measurement.ios == "demo")
        val watchProgress = value.items.single { it.id == "F062" }
        require(watchProgress.h5 == "ready" && watchProgress.android == "local" && watchProgress.ios == "local")
        val pairState = value.items.single { it.id == "F002" }
        require(pairState.android == "ready" && pairState.ios == "ready")
        val themeState = value.items.single { it.id == "F081" }
        require(themeState.h5 == "ready" && themeState.android == "ready" && themeState.ios == "ready")
        require(value.items.all { it.android != "planned" && it.ios != "planned" }) { "原生 planned 必须全部迁出" }
        val realServiceDependent = value.items
            .filter { it.android == "service" || it.ios == "service" }
            .map { it.id }
            .toSet()
        // The ids depending on a real service on either native platform must form exactly this set
        // of six. One extra or one missing id fails.
        require(realServiceDependent == setOf("F050", "F060", "F068", "F079", "F080", "F090")) {
            "六项真实服务依赖不能伪装迁移完成"
        }
        // Any item marked "service" on Android must also be "service" on iOS and on H5. The
        // exception is F068, which must be "ready" on H5.
        require(value.items.filter { it.android == "service" }.all { it.ios == "service" && if (it.id == "F068") it.h5 == "ready" else it.h5 == "service" })
        return value
    }

    fun nativeExpansion(readResource: (String) -> String = ::read): NativeExpansionContent {
        val value = json.decodeFromString(NativeExpansionContent.serializer(), readResource("native-expansion-content.json"))
        require(value.schema == NATIVE_EXPANSION_SCHEMA && value.version == 27)
        require(value.dataMode == "native-local-session-and-explicit-demo")
        require(value.policies.localPersistence == "device-only")
        require(value.policies.sessionPersistence == "current-process-only-no-uri-persistence")
        require(!value.policies.cloudSync && !value.policies.realPayments && !value.policies.realLogistics)
        require(!value.policies.realPublishing && !value.policies.realLocation && !value.policies.realModel)
        require(value.policies.accountState == "not-connected")

        require(value.migrations.size == 40 && value.migrations.map { it.id }.distinct().size == 40)
        require(value.migrations.map { it.control }.distinct().size == 40)
        // These calls re-read and re-validate three other resources with the same reader. A bad
        // modules, content or matrix file therefore also makes this loader fail.
        val matrix = experienceMatrix(readResource)
        val modules = registry(readResource)
        val vertical = content(readResource)
        val retainedAccountCenterFeatures = setOf("F049", "F073", "F074", "F082", "F086")
        require(value.migrations.all { migration ->
            val item = matrix.items.single { it.id == migration.id }
            // Module ids must always agree. The status must match on both native platforms, except
            // for the five retained account-center features, whose status may differ.
            item.moduleId == migration.moduleId &&
                (migration.id in retainedAccountCenterFeatures ||
                    item.android == migration.status && item.ios == migration.status)
        })
        require(value.nativeRouteOwners.size == 21)
        require(value.nativeRouteOwners.map { it.route }.distinct().size == 21)
        val moduleOwners = value.nativeRouteOwners
            .filter { it.kind == "business-module" }
            .map { it.route }
            .toSet()
        // Owner routes are 21 distinct values, and the business-module routes must equal the
        // fifteen registry routes. So exactly fifteen owners are business modules and six are of
        // other kinds.
        require(moduleOwners == modules.modules.map { it.route }.toSet())
        require(value.migrations.all { it.route in value.nativeRouteOwners.map(NativeRouteOwner::route) })

        require(value.feedStreams.map { it.id }.toSet() == setOf("friends", "nearby"))
        // Subtitles and demo batches must cover exactly the set of video ids from
        // vertical-content.json. Order and repeated ids are not checked.
        require(value.subtitles.map { it.videoId }.toSet() == vertical.videos.map { it.id }.toSet())
        require(value.demoBatches.map { it.videoId }.toSet() == vertical.videos.map { it.id }.toSet())
        require(value.subtitleLanguages.size == 10 && value.subtitles.all { it.cues.isNotEmpty() })
        require(value.collections.size == 4 && value.collections.map { it.id }.distinct().size == 4)
        require(value.episodes.size == 17 && value.episodes.map { it.id }.distinct().size == 17)
        require(value.episodes.all { it.videoResource.endsWith(".mp4") && it.posterResource.endsWith(".jpg") && it.duration > 0.0 && it.fileSizeBytes > 0L })
        // Every episode id listed in a collection must exist. Episodes that no collection lists
        // are still allowed.
        require(value.collections.flatMap { it.episodeIds }.all { id -> value.episodes.any { it.id == id } })
        require(value.foods.size == 29 && value.foods.map { it.id }.distinct().size == 29)
        val danggui = value.foods.single { it.id == "danggui-food" }
        require(danggui.scope == "仅香辛料和调味品")
        // A food of kind culture-only passes only when its scope is exactly this string.
        require(value.foods.none { it.kind == "culture-only" && it.scope != "不进入普通食谱" })
        require(value.recipes.isNotEmpty() && value.musicTracks.size == 14)
        require(value.musicTracks.map { it.resource }.distinct().size == 14)
        require(value.musicTracks.all { it.resource.endsWith(".m4a") && it.artist.isNotBlank() && it.license.isNotBlank() && it.verifiedAt.isNotBlank() })
        require(value.locales.size == 62 && value.countries.size == 28 && value.demoBulletins.size == 8)
        // Every language tag named by a country must appear as a locale tag.
        require(value.countries.flatMap { it.languages }.all { tag -> value.locales.any { it.tag == tag } })
        return value
    }

    /**
     * Checks the engagement policy limits and playback speeds. The default speed must be 1.0 and
     * long press must use 2.0, both taken from the five allowed options.
     */
    fun engagementContent(readResource: (String) -> String = ::read): EngagementContent {
        val value = json.decodeFromString(EngagementContent.serializer(), readResource("engagement-content.json"))
        require(value.schema == ENGAGEMENT_CONTENT_SCHEMA && value.version == 26)
        require(value.dataMode == "local-and-session-demo")
        require(value.policy.persistence == "device-only")
        require(value.policy.maxWatchHistory == 100 && value.policy.maxSearchHistory == 20)
        require(value.policy.maxProfileNameCharacters == 24 && value.policy.maxProfileBioCharacters == 120)
        require(value.policy.speedOptions == listOf(0.75, 1.0, 1.25, 1.5, 2.0))
        require(value.policy.defaultSpeed == 1.0 && value.policy.longPressSpeed == 2.0)
        require(value.creatorDirectory.size == 4 && value.danmaku.size == 4)
        require(value.creatorDirectory.map { it.videoId }.distinct().size == 4)
        require(value.creatorDirectory.map { it.creatorId }.distinct().size == 4)
        require(value.creatorDirectory.map { it.hotSearch }.distinct().size == 4)
        // The directory has four distinct video ids and danmaku has four entries. Set equality
        // therefore forces one danmaku entry per directory video, with no repeats.
        require(value.danmaku.map { it.videoId }.toSet() == value.creatorDirectory.map { it.videoId }.toSet())
        require(value.notice.contains("不接账号") && value.notice.contains("云端同步"))
        return value
    }

    fun socialContent(readResource: (String) -> String = ::read): SocialContent {
        val value = json.decodeFromString(SocialContent.serializer(), readResource("social-content.json"))
        require(value.schema == SOCIAL_CONTENT_SCHEMA && value.version == 25)
        require(value.dataMode == "fictional-structure-demo")
        // The four live rooms must use these layouts in this order, from a single view up to a
        // six-tile grid.
        require(value.liveRooms.size == 4 && value.liveRooms.map { it.layout } == listOf("single", "duo", "grid4", "grid6"))
        require(value.liveRooms.map { it.id }.distinct().size == value.liveRooms.size)
        val liveRoomIds = value.liveRooms.map { it.id }
        // Each live comment must point at one of the declared room ids.
        require(value.liveComments.all { it.roomId in liveRoomIds })
        require(value.giftLabels.size == 3 && value.friends.size == 3 && value.threads.size == 2)
        require(value.threads.map { it.kind }.toSet() == setOf("direct", "group"))
        require(value.policy.persistence == "device-only" && value.policy.messageStatus == "local-only")
        require(value.policy.maxMessagesPerThread == 100 && value.policy.maxCustomGroups == 20 && value.policy.maxTextCharacters == 200)
        // No thread may hold more messages than the policy limit, which has just been fixed at
        // 100.
        require(value.threads.all { it.messages.size <= value.policy.maxMessagesPerThread })
        return value
    }

    /**
     * The leading slash resolves the name from the classpath root. A missing resource throws
     * `IllegalArgumentException` with the resource name, and `use` closes the reader after the
     * text is read in UTF-8.
     */
    private fun read(name: String): String {
        val stream = javaClass.getResourceAsStream("/$name")
            ?: throw IllegalArgumentException("缺少三端共享契约：$name")
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    private inline fun <reified T> String.decode(): T {
        return json.decodeFromString(json.serializersModule.serializer<T>(), this)
    }

    /**
     * With unknown keys disallowed, any extra field in a resource makes decoding throw before the
     * `require` checks run.
     */
    private val json = Json { ignoreUnknownKeys = false }

    /**
     * Each loader compares its decoded schema field against one of these constants. Changing a
     * value here means every matching resource must change with it.
     */
    const val MODULE_SCHEMA = "quadelia-world-modules/v1"
    const val CONTENT_SCHEMA = "quadelia-world-content/v1"
    const val NATIVE_EXPANSION_SCHEMA = "quadelia-world-native-expansion/v1"
    const val EXPERIENCE_MATRIX_SCHEMA = "quadelia-world-experience-matrix/v1"
    const val TRADE_WORKSPACE_SCHEMA = "quadelia-world-trade-workspace/v1"
    const val OPERATIONS_SCHEMA = "quadelia-world-operations/v1"
    const val OPERATION_DRAFT_SCHEMA = "quadelia-operation-draft/v1"
    const val TRADE_DRAFT_SCHEMA = "quadelia-trade-draft/v1"
    const val ENGAGEMENT_CONTENT_SCHEMA = "quadelia-world-engagement/v1"
    const val SOCIAL_CONTENT_SCHEMA = "quadelia-world-social-content/v1"
    const val BRAIN_TASK_SCHEMA = "quadelia-brain-task/v1"
    const val BRAIN_CHAT_CONTRACT_SCHEMA = "quadelia-brain-chat-contract/v1"
}
