/*
 * Root composable that holds the current screen as a saved string route and swaps whole screens by
 * matching on it, with no navigation library involved. The feed route draws full screen and
 * returns early. Every other route draws inside a black Scaffold with a bottom navigation bar. The
 * local stores are created once per composition and shared across screens; the engagement store,
 * for example, feeds the video feed, profile, discover, library and privacy screens. Entering the
 * brain or the trade workspace goes through helper functions that set side state (seed, source
 * module, preselected ids, return route) before changing the route, so the destination reads
 * values that are already in place.
 */
package com.quadelia.world.ui

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.BuildConfig
import com.quadelia.world.brain.BrainWorkspace
import com.quadelia.world.contracts.BrainTaskSeed
import com.quadelia.world.contracts.EngagementContent
import com.quadelia.world.contracts.ExperienceMatrix
import com.quadelia.world.contracts.ModuleRegistry
import com.quadelia.world.contracts.NativeExpansionContent
import com.quadelia.world.contracts.OperationsContent
import com.quadelia.world.contracts.QuadeliaModule
import com.quadelia.world.contracts.SocialContent
import com.quadelia.world.contracts.TradeWorkspace
import com.quadelia.world.contracts.VerticalContent
import com.quadelia.world.engagement.EngagementLibraryScreen
import com.quadelia.world.engagement.EngagementLocalStore
import com.quadelia.world.engagement.NativeEngagementDiscoverScreen
import com.quadelia.world.engagement.NativeEngagementProfileScreen
import com.quadelia.world.expansion.NativeCollectionsScreen
import com.quadelia.world.expansion.NativeExpansionStore
import com.quadelia.world.expansion.NativeFoodScreen
import com.quadelia.world.expansion.NativeGlobalScreen
import com.quadelia.world.expansion.NativeMusicScreen
import com.quadelia.world.expansion.NativePrivacyScreen
import com.quadelia.world.expansion.NativeSessionWorksScreen
import com.quadelia.world.expansion.NativeShopScreen
import com.quadelia.world.expansion.NativeStudioScreen
import com.quadelia.world.expansion.NativeSystemActions
import com.quadelia.world.feed.QuadeliaVideoFeed
import com.quadelia.world.feed.FeedEngagementActions
import com.quadelia.world.feed.FeedEngagementState
import com.quadelia.world.feed.FeedExpansionActions
import com.quadelia.world.operations.NativeOperationsScreen
import com.quadelia.world.operations.OperationDraftStore
import com.quadelia.world.operations.TradeDraftStore
import com.quadelia.world.operations.TradeWorkspaceScreen
import com.quadelia.world.operations.WatchLaterStore
import com.quadelia.world.social.NativeLiveScreen
import com.quadelia.world.social.NativeMessagesScreen
import com.quadelia.world.social.SocialLocalStore

/**
 * The parameters are read-only content contracts; all mutable navigation state and every store is
 * created inside this function, so a caller cannot drive the route from outside.
 */
@Composable
fun QuadeliaWorldApp(
    registry: ModuleRegistry,
    content: VerticalContent,
    operations: OperationsContent,
    tradeWorkspace: TradeWorkspace,
    experienceMatrix: ExperienceMatrix,
    socialContent: SocialContent,
    engagementContent: EngagementContent,
    expansion: NativeExpansionContent,
) {
    // Starts on the registry's home module id. Any string that no branch below matches falls
    // through to the module directory via the when's else branch.
    var route by rememberSaveable { mutableStateOf(registry.app.homeModuleId) }
    // first() throws on an empty list, so the video content must hold at least one video before
    // this composes.
    var activeVideoId by rememberSaveable { mutableStateOf(content.videos.first().id) }
    // Unlike the other route state this uses remember, not rememberSaveable. If the activity is
    // recreated while the route is "brain", the workspace comes back with the default discover
    // seed.
    var brainSeed by remember { mutableStateOf(BrainTaskSeed("discover")) }
    // Id of the module that opened the trade workspace; "trade" looks it up in the registry and
    // falls back when it is unknown.
    var tradeSourceModule by rememberSaveable { mutableStateOf("feed") }
    // Optional preselections for the trade screen; null means nothing is preselected. openTrade
    // overwrites both on every call, so a stale id never carries over.
    var tradeVideoId by rememberSaveable { mutableStateOf<String?>(null) }
    var tradeSupplyId by rememberSaveable { mutableStateOf<String?>(null) }
    // Where back and the trade screen's own back action return to; openTrade captures it from the
    // route that was current at the moment of the call.
    var tradeReturnRoute by rememberSaveable { mutableStateOf("feed") }
    // This may not be an Activity, which is why every system action below casts with as? before
    // using it.
    val context = LocalContext.current
    // remember has no keys, so each store is built once with the record cap read at first
    // composition. Later changes to the policy objects do not rebuild the store.
    val operationStore = remember { OperationDraftStore(context, operations.draftPolicy.maxRecords) }
    val tradeStore = remember { TradeDraftStore(context, tradeWorkspace.draftPolicy.maxRecords) }
    // The valid id set is computed from every video in the content, once, when the store is first
    // created.
    val watchLaterStore = remember {
        WatchLaterStore(
            context = context,
            validVideoIds = content.videos.map { it.id }.toSet(),
        )
    }
    // Live and messages both take this single instance, so their screens share one set of social
    // state.
    val socialStore = remember { SocialLocalStore(context, socialContent) }
    // Gets its own copy of the video id set, built the same way as the watch-later one but as a
    // separate set.
    val engagementStore = remember {
        EngagementLocalStore(
            context = context,
            content = engagementContent,
            validVideoIds = content.videos.map { it.id }.toSet(),
        )
    }
    // Takes both the expansion and the operations content. Its privacy flags decide below whether
    // watch and search history are recorded at all.
    val expansionStore = remember { NativeExpansionStore(context, expansion, operations) }
    // Entering the brain from elsewhere starts from a fresh discover seed.
    fun navigate(target: String) {
        // Because of the route check, tapping the brain tab while already on the brain keeps
        // whatever seed openBrain set last.
        if (target == "brain" && route != "brain") brainSeed = BrainTaskSeed("discover")
        // navigate touches no trade fields, so a "trade" target reached this way reuses whatever
        // openTrade stored last.
        route = target
    }
    // Sets the seed directly and skips navigate's reset, so a caller's seed, such as a feed
    // video's id and title, always reaches the workspace.
    fun openBrain(seed: BrainTaskSeed) {
        brainSeed = seed
        route = "brain"
    }
    // Remembers the current route so the trade workspace can return to it.
    fun openTrade(
        sourceModule: String,
        videoId: String? = null,
        supplyId: String? = null,
    ) {
        // For example, openTrade("market", supplyId = "s1") while on "market" leaves source
        // "market", video null, supply "s1", return route "market", then route "trade".
        tradeSourceModule = sourceModule
        tradeVideoId = videoId
        tradeSupplyId = supplyId
        // Must run before the route is overwritten on the next line, or the return route would
        // become "trade" itself.
        tradeReturnRoute = route
        route = "trade"
    }
    // Disabled on the feed, so system back there falls through to the default handler. From any
    // other route back goes straight to the feed, not to the screen's own back target. For
    // example, "library-likes" returns to the feed here, although its onBack leads to "profile".
    // Only trade returns to its saved route.
    BackHandler(route != "feed") { route = if (route == "trade") tradeReturnRoute else "feed" }

    // The feed is the only route drawn without the Scaffold, so it has no bottom bar.
    if (route == "feed") {
        // State is passed as snapshot values and callbacks grouped into three holder objects. The
        // speed and autoplay callbacks each re-read the other stored value so savePlayback always
        // receives both. Picture-in-picture returns a fixed message string when the context is not
        // an Activity. A new active video is recorded as watched only while the watch-history
        // privacy flag is on.
        QuadeliaVideoFeed(
            content.videos,
            content.reviewNotice,
            activeVideoId,
            watchLaterStore.ids,
            engagementContent,
            expansion,
            expansionStore.subtitleLanguage,
            FeedEngagementState(
                engagementStore.likedIds,
                engagementStore.favoriteIds,
                engagementStore.followedCreatorIds,
                engagementStore.notInterestedIds,
                engagementStore.playback.speed,
                engagementStore.playback.autoplay,
            ),
            FeedEngagementActions(
                onLike = { video -> engagementStore.like(video.id) },
                onToggleLike = { video -> engagementStore.toggleLike(video.id) },
                onToggleFavorite = { video -> engagementStore.toggleFavorite(video.id) },
                onToggleFollow = engagementStore::toggleFollow,
                onSpeedChange = { speed ->
                    engagementStore.savePlayback(
                        speed,
                        engagementStore.playback.autoplay,
                    )
                },
                onAutoplayChange = { autoplay ->
                    engagementStore.savePlayback(engagementStore.playback.speed, autoplay)
                },
                onNotInterested = { video -> engagementStore.markNotInterested(video.id) },
                onRestoreRecommendations = engagementStore::restoreRecommendations,
            ),
            FeedExpansionActions(
                onSubtitleLanguageChange = expansionStore::saveSubtitleLanguage,
                onOpenMusic = { route = "music" },
                onPictureInPicture = {
                    (context as? Activity)
                        ?.let(NativeSystemActions::enterPictureInPicture)
                        ?: "当前页面无法进入系统画中画"
                },
                onPictureInPictureAutoEnter = { enabled ->
                    (context as? Activity)?.let {
                        // When the context is not an Activity the auto-enter setting is silently
                        // not applied.
                        NativeSystemActions.updatePictureInPictureAutoEnter(it, enabled)
                    }
                },
                onSavePoster = { video -> NativeSystemActions.savePoster(context, video) },
                onSaveFrame = { video, position ->
                    NativeSystemActions.saveCurrentFrame(context, video, position)
                },
                onImmersive = { enabled ->
                    (context as? Activity)?.let { NativeSystemActions.setImmersive(it, enabled) }
                },
            ),
            onActiveChange = { videoId ->
                activeVideoId = videoId
                if (expansionStore.privacy.watchHistory) engagementStore.markWatched(videoId)
            },
            onOpenBrain = { video ->
                openBrain(BrainTaskSeed("feed", contentId = video.id, contentTitle = video.title))
            },
            onOpenDirectory = { route = "directory" },
            onOpenDiscover = { route = "discover" },
            onTrade = { video -> openTrade("feed", video.id) },
            onToggleLater = { video -> watchLaterStore.toggle(video.id) },
            onOpenLater = { route = "later" },
        )
        // Ends composition for this frame so the Scaffold below is never composed together with
        // the feed.
        return
    }

    // Every branch applies the Scaffold's inner padding through Modifier.padding so content stays
    // clear of the bottom bar. Screens that leave by setting the route directly bypass navigate's
    // brain-seed reset, which only matters for the "brain" target.
    Scaffold(
        containerColor = Color.Black,
        bottomBar = {
            NavigationBar(containerColor = Color.Black, tonalElevation = 0.dp) {
                // Tab taps go through navigate, so choosing the brain tab from elsewhere resets
                // the seed to discover.
                BottomNavigationItems(route, brainSeed, ::navigate)
            }
        },
    ) { padding ->
        when (route) {
            "directory" -> ModuleDirectory(
                registry,
                modifier = Modifier.padding(padding),
                onOpen = ::navigate,
            )
            "market", "industry", "network" -> NativeOperationsScreen(
                moduleId = route,
                content = operations,
                store = operationStore,
                modifier = Modifier.padding(padding),
                onDirectory = { route = "directory" },
                onBrain = ::openBrain,
                onTrade = { supplyId -> openTrade(route, supplyId = supplyId) },
            )
            "live" -> NativeLiveScreen(
                content = content,
                social = socialContent,
                store = socialStore,
                modifier = Modifier.padding(padding),
                onBack = { route = "directory" },
                onOpenBrain = ::openBrain,
            )
            "messages" -> NativeMessagesScreen(
                content = socialContent,
                store = socialStore,
                modifier = Modifier.padding(padding),
                onBack = { route = "directory" },
                onOpenTrade = { openTrade("messages") },
            )
            "profile" -> NativeEngagementProfileScreen(
                content = content,
                engagement = engagementContent,
                store = engagementStore,
                modifier = Modifier.padding(padding),
                onOpenLater = { route = "later" },
                onOpenCapabilities = { route = "capabilities" },
                onOpenLibrary = { collection -> route = "library-$collection" },
                onOpenWorks = { route = "works" },
                onOpenPrivacy = { route = "privacy" },
                onClearAll = {
                    EngagementLocalStore.clearAllNativeData(context)
                    // The route is saved state, so the restart opens on the home route only if it
                    // is set first.
                    route = registry.app.homeModuleId
                    (context as? Activity)?.recreate() ?: engagementStore.reset()
                },
                onDirectory = { route = "directory" },
            )
            "discover" -> NativeEngagementDiscoverScreen(
                content = content,
                engagement = engagementContent,
                expansion = expansion,
                store = engagementStore,
                saveSearchHistory = expansionStore.privacy.searchHistory,
                modifier = Modifier.padding(padding),
                onBack = { route = "feed" },
                onWatch = { videoId ->
                    activeVideoId = videoId
                    route = "feed"
                },
                onBrain = { video ->
                    openBrain(BrainTaskSeed("discover", contentId = video.id, contentTitle = video.title))
                },
                onTrade = { video -> openTrade("discover", video.id) },
            )
            "library-likes", "library-favorites", "library-follows", "library-history" ->
                EngagementLibraryScreen(
                    kind = route.removePrefix("library-"),
                    content = content,
                    engagement = engagementContent,
                    store = engagementStore,
                    modifier = Modifier.padding(padding),
                    onWatch = { videoId ->
                        activeVideoId = videoId
                        route = "feed"
                    },
                    onBack = { route = "profile" },
                )
            "shop" -> NativeShopScreen(
                expansion,
                operations,
                expansionStore,
                Modifier.padding(padding),
                onDirectory = { route = "directory" },
                onShare = { title, text -> NativeSystemActions.shareText(context, title, text) },
            )
            "music" -> NativeMusicScreen(
                expansion,
                Modifier.padding(padding),
                onDirectory = { route = "directory" },
                onOpenStudio = { route = "studio" },
            )
            "collections" -> NativeCollectionsScreen(
                expansion,
                expansionStore,
                Modifier.padding(padding),
                onDirectory = { route = "directory" },
                onShare = { title, text -> NativeSystemActions.shareText(context, title, text) },
            )
            "food" -> NativeFoodScreen(
                expansion,
                Modifier.padding(padding),
                onDirectory = { route = "directory" },
            )
            "studio" -> NativeStudioScreen(
                expansion,
                expansionStore,
                BuildConfig.NATIVE_CLOUD_BASE_URL,
                Modifier.padding(padding),
                onDirectory = { route = "directory" },
                onOpenMusic = { route = "music" },
                onOpenGlobal = { route = "global" },
                onOpenWorks = { route = "works" },
                onOpenCloud = { openTrade("studio") },
            )
            "privacy" -> NativePrivacyScreen(
                expansionStore,
                Modifier.padding(padding),
                onBack = {
                    route = "profile"
                },
                onClearWatchHistory = engagementStore::clearWatchHistory,
                onClearSearchHistory = engagementStore::clearSearchHistory,
            )
            "works" -> NativeSessionWorksScreen(
                expansionStore,
                Modifier.padding(padding),
                onBack = {
                    route = "profile"
                },
                onOpenStudio = { route = "studio" },
            )
            "global" -> NativeGlobalScreen(
                expansion,
                expansionStore,
                Modifier.padding(padding),
                onDirectory = { route = "directory" },
            )
            "later" -> WatchLaterScreen(
                content = content,
                store = watchLaterStore,
                onWatch = { videoId ->
                    activeVideoId = videoId
                    route = "feed"
                },
                onBack = { route = "feed" },
                modifier = Modifier.padding(padding),
            )
            // The workspace takes no modifier, so the box keeps it clear of the bottom bar.
            "brain" -> Box(Modifier.padding(padding)) {
                // Back from the brain always leads to the directory, whichever route opened it.
                BrainWorkspace(
                    seed = brainSeed,
                    registry = registry,
                    onBack = { route = "directory" },
                )
            }
            "trade" -> {
                // Unknown source modules fall back to the first registered module.
                val source = registry.modules.firstOrNull { it.id == tradeSourceModule }
                    ?: registry.modules.first()
                // The name and the brain flag shown come from the resolved source module, not from
                // the stored id. The first() fallback above throws if the registry has no modules.
                // "feed" from onOpenModule sets the route directly, while other ids go through
                // navigate, so "brain" gets a fresh discover seed.
                TradeWorkspaceScreen(
                    workspace = tradeWorkspace,
                    operations = operations,
                    store = tradeStore,
                    sourceModule = source.id,
                    sourceModuleName = source.name,
                    brainEnabled = source.brainEnabled,
                    BuildConfig.NATIVE_CLOUD_BASE_URL,
                    modifier = Modifier.padding(padding),
                    initialVideoId = tradeVideoId,
                    initialSupplyId = tradeSupplyId,
                    onBack = { route = tradeReturnRoute },
                    onOpenModule = { moduleId ->
                        if (moduleId == "feed") route = "feed" else navigate(moduleId)
                    },
                    onBrain = ::openBrain,
                )
            }
            "capabilities" -> ExperienceMatrixScreen(
                matrix = experienceMatrix,
                registry = registry,
                onBack = { route = "profile" },
                modifier = Modifier.padding(padding),
            )
            else -> ModuleDirectory(
                registry,
                modifier = Modifier.padding(padding),
                onOpen = ::navigate,
            )
        }
    }
}

/**
 * Drawn both for "directory" and for any route that no branch of the when matches.
 */
@Composable
private fun ModuleDirectory(
    registry: ModuleRegistry,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit,
) {
    // The caller's modifier, carrying the Scaffold padding, comes first; the status bar inset and
    // the 18 dp inner padding are then applied inside the black background.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .statusBarsPadding()
            .padding(18.dp)
            .testTag("module-directory"),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The header is a list item rather than a fixed element, so it scrolls away with the rows.
        item { ModuleDirectoryHeader() }
        // Rows are keyed by module id. LazyColumn rejects duplicate keys, so registry ids must be
        // unique.
        items(registry.modules, key = { it.id }) { module ->
            ModuleDirectoryItem(module, onOpen)
        }
    }
}

/**
 * The module directory's title line above the list.
 */
@Composable
private fun ModuleDirectoryHeader() {
    // A fixed string that does not depend on how many modules the registry holds.
    Text("十五个内部分区", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
}

/**
 * One module row: its icon text, name and subtitle; tapping it opens the module's id.
 */
@Composable
private fun ModuleDirectoryItem(module: QuadeliaModule, onOpen: (String) -> Unit) {
    // clickable comes before the vertical padding, so the 12 dp above and below each row is part
    // of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpen(module.id) }
            .padding(vertical = 12.dp)
            .testTag("module-${module.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is a plain string drawn as text at 22 sp, not an image resource.
        Text(module.icon, color = Color.White, fontSize = 22.sp)
        Column {
            Text(module.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The subtitle uses white at 58% alpha so it reads as secondary to the bold name.
            Text(module.subtitle, color = Color.White.copy(alpha = .58f), fontSize = 12.sp)
        }
    }
}

/**
 * The bottom bar: home feed, discover, the module directory, the brain and the profile. The brain
 * item is marked with the module its seed came from.
 */
@Composable
private fun RowScope.BottomNavigationItems(route: String, brainSeed: BrainTaskSeed, onNavigate: (String) -> Unit) {
    // List order is tab order. A tab is selected only when the route equals its target exactly, so
    // routes such as "market" or "trade" highlight no tab. A brain seed created as
    // BrainTaskSeed("feed", ...) gives that tab the content description label·feed.
    listOf(
        Triple("feed", "首页", Icons.Outlined.Home),
        Triple("discover", "发现", Icons.Outlined.Search),
        Triple("directory", "分区", Icons.Outlined.Menu),
        Triple("brain", "大脑", Icons.Outlined.Info),
        Triple("profile", "我的", Icons.Outlined.Person),
    ).forEach { (target, label, icon) ->
        NavigationBarItem(
            selected = route == target,
            onClick = { onNavigate(target) },
            icon = { Icon(icon, contentDescription = if (target == "brain") "$label·${brainSeed.module}" else label) },
            label = { Text(label) },
            modifier = Modifier.testTag("nav-$target"),
        )
    }
}
