/*
 * Runs the player's digital-signage playback. It loads a sequence of channels and media from a
 * server into a ChannelPlayer, keeps that sequence up to date, and reports status back to the
 * server. Jobs that change content go through refreshJobQueue: start, setup, setServerUrl and
 * refreshSequence fetch or verify content, commit it, call configure to rebuild timers, alarms,
 * screen controls, condition sources and sync links, then call loadSequence to hand the active
 * channel to the player. Callbacks from ChannelPlayer and PlayerContent update the websocket,
 * sync-team and sync-output state. Timers drive periodic refreshes, express status, screenshots
 * and report uploads, and the UI observes the exposed LiveData.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.util.Size
import android.webkit.WebView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Holds all playback state for the process. The constructor is private, so instances come only
 * from getInstance. Because the init block calls start(), creating the instance already begins
 * loading when a player ID is stored.
 */
class Player private constructor(private val context: Context) : ActionOps {

    companion object {
        /**
         * Cached single instance, built from the application context rather than whatever context
         * the caller passed.
         */
        private var instance: Player? = null

        /**
         * Creates the instance on the first call; later calls return it and ignore their context
         * argument.
         */
        fun getInstance(context: Context) = if (instance != null) {
            instance!!
        } else {
            instance = Player(context.applicationContext)
            instance!!
        }
    }

    /**
     * Turning playback on starts the channel player only when a sequence is loaded, stop() has not
     * been called and this device is not a sync-team slave. Turning it off pauses unconditionally,
     * so a slave can be paused by this flag even though pause() refuses to pause it.
     */
    var playEnabled: Boolean by Delegates.observable(false) { _, _, enabled ->
        if (enabled) {
            if (loaded && !stopped && !isSlave()) channelPlayer.play()
        } else {
            channelPlayer.pause()
        }
    }

    private val mainScope = MainScope()

    /**
     * Content-changing jobs run here on mainScope. start, setup and setServerUrl use
     * cancelAllAndLaunch while refreshSequence uses launch, so RefreshJobQueue's own rules decide
     * how a periodic refresh interleaves with a reset.
     */
    private val refreshJobQueue = RefreshJobQueue(mainScope)

    private val preferences = Preferences.getInstance(context)

    /**
     * One HTTP client is shared by the signage client, websocket, remote conditions, weather
     * sources, audience detector and sync output.
     */
    private val httpClient = OkHttpClient.Builder()
        .useCustomSslSocketFactory()
        .build()
    internal val client = SignageClient(httpClient, preferences.serverUrl)
    private val webSocket = SignageWebSocket(httpClient, this)

    /**
     * Falls back to internal app storage when external files storage is unavailable.
     */
    private val filesDir = context.getExternalFilesDir(null) ?: context.filesDir
    /**
     * Live and staging/ paths are passed to PlayerContent in pairs. Updates are fetched with
     * tryFetchUpdate and only take effect after commitUpdate, so the staging twins keep a pending
     * update apart from the content being played.
     */
    private val sequenceFile = File(filesDir, "sequence.xml")
    private val stagingSequenceFile = File(filesDir, "staging/sequence.xml")
    private val portalFile = File(filesDir, "portal.xml")
    private val stagingPortalFile = File(filesDir, "staging/portal.xml")
    private val contentDir = File(filesDir, "content")
    private val stagingContentDir = File(filesDir, "staging/content")
    private val portalDir = File(filesDir, "portal")
    private val stagingPortalDir = File(filesDir, "staging/portal")
    internal val playerContent = PlayerContent(
        client,
        sequenceFile,
        stagingSequenceFile,
        portalFile,
        stagingPortalFile,
        contentDir,
        stagingContentDir,
        portalDir,
        stagingPortalDir
    )
    /**
     * The channel player reads media from the live content folder only, never from the staging
     * one.
     */
    internal val channelPlayer = ChannelPlayer(context, contentDir)
    /**
     * Null until switchChannel sets it, and cleared again by unloadSequence. Every channel lookup
     * passes it to getCurrentChannel.
     */
    private var currentChannelId: Int? = null
    /**
     * True only while waitForTransition is blocked; updatePlayerSequenceStatus reports it as
     * WAITING_TRANSITION.
     */
    private var isWaitingForTransition = false

    /**
     * The four periodic timers get their durations in configureTimers. Each callback resets its
     * own timer and then starts its work, which only launches a coroutine, so the callback returns
     * at once.
     */
    private val refreshSequenceTimer = Timer { timer ->
        timer.reset()
        refreshSequence()
    }
    private val expressStatusTimer = Timer { timer ->
        timer.reset()
        sendExpressStatus()
    }
    private val screenshotTimer = Timer { timer ->
        timer.reset()
        sendScreenshot()
    }
    private val reportTimer = Timer { timer ->
        timer.reset()
        sendReport()
    }
    /**
     * Alarm times are set by configureScreenAlarms and configureRebootAlarm. The lambda runs when
     * a requested time is rejected.
     */
    private val screenOnAlarm = Alarm(context, ScreenOnAlarm(this)) {
        AppLog.error("Screen ON schedule is too soon or in the past, it will be ignored until next schedule is loaded again")
    }
    private val screenOffAlarm = Alarm(context, ScreenOffAlarm(this)) {
        AppLog.error("Screen OFF schedule is too soon or in the past, it will be ignored until next schedule is loaded again")
    }
    private val rebootAlarm = Alarm(context, RebootAlarm(this)) {
        AppLog.error("Reboot schedule is too soon or in the past, reboot operations will be stopped until next schedule is loaded again")
    }
    /**
     * Its change callback copies the fetched remote values into conditionData for the channel
     * player.
     */
    private var remoteConditionDataSource = RemoteConditionDataSource(httpClient, preferences.serverUrl) { onRemoteConditionDataChanged() }
    /**
     * One source per weather location used by the current sequence, kept in step by
     * configureWeatherSources.
     */
    private val weatherSources = mutableMapOf<WeatherLocation, WeatherSource>()
    /**
     * Immutable snapshot that is replaced with copy(). The audience, remote and weather handlers
     * each change only their own field and then push the whole object, so one update never drops
     * another's data.
     */
    private var conditionData = ConditionData()

    /**
     * Last applied detector config; configureAudienceDetector compares against it to avoid
     * restarting an unchanged detector.
     */
    private var audienceDetectorConfig: AudienceDetectorConfig? = null
    private var audienceDetector: AudienceDetector? = null

    /**
     * At most one of master and slave is non-null after configureSyncTeam, because each is derived
     * from the same team ID with opposite isMaster values.
     */
    private var syncTeamMaster: SyncTeamMaster? = null
    private var syncTeamSlave: SyncTeamSlave? = null
    private var syncOutput: SyncOutput? = null

    /**
     * Process start time, reported as startupTime in every express status.
     */
    private val startupTime = Date()
    /**
     * Stamped when a refresh attempt begins, not when it succeeds.
     */
    private var sequenceRefreshTime: Date? = null

    /**
     * Default callbacks do nothing. The screenshot callback returns null until the UI sets one, so
     * screenshot checks stop early.
     */
    private var takeScreenshotCallback: suspend (scale: Float) -> Bitmap? = { null }
    private var browserTriggerCallback: (BrowserPage) -> Unit = {}
    private var browserClearMemoryCacheCallback: () -> Unit = {}

    private val powerControl = getPowerControl(context)
    private var screenControls: List<ScreenControl> = emptyList()

    private val report = Report.getInstance(context)
    /**
     * One permit, so a report upload that starts while another is still running waits for it
     * instead of reading the same chunks twice.
     */
    private val reportSemaphore = Semaphore(1)

    private val statusReporter = StatusReporter.getInstance(context)

    /**
     * The live stream stops on its own 60000 ms after the last startLiveStream. Screenshot frames
     * are timed at 1000/3, about 333 ms apart.
     */
    private val liveStreamTimeout = Timer(60_000) { onLiveStreamTimeout() }
    private val liveScreenshotTimer = Timer(1000L/3L) { timer -> onLiveScreenshotTimer(timer) }

    // Transient runtime state
    private var isSolidColor: Boolean? = null
    /**
     * Both flags stay null until the first screenshot check completes; expressStatusScreenShot
     * compares against the old value to detect a change.
     */
    private var isSolidColorSimilarToGreen: Boolean? = null

    /**
     * Set by loadSequence and cleared by unloadSequence. It gates play() in playEnabled and hides
     * the sequence serial in status reports while nothing is loaded.
     */
    internal var loaded = false

    /**
     * Set by stop() and cleared by resume() and unloadSequence. While set, enabling playback or
     * loading a sequence will not start playing.
     */
    internal var stopped = false

    private val _serverUrl = MutableLiveData<String>()
    private val _playerId = MutableLiveData<String>()
    private val _isAutoRestartEnabled = MutableLiveData<Boolean>()
    private val _isAutoUpdateEnabled = MutableLiveData<Boolean>()
    private val _isScreenCaptureAllowed = MutableLiveData<Boolean>()
    private val _isRemoteAccessEnabled = MutableLiveData<Boolean>()
    private val _isWebContentDebuggingEnabled = MutableLiveData<Boolean>()
    private val _isLEDScreenEnabled = MutableLiveData<Boolean>()
    /**
     * Non-null while a loading phase runs: (0, 0) marks the start, later values carry download
     * counts, and null marks the end.
     */
    private val _loadingProgress = MutableLiveData<PlayerLoadingProgress?>()
    private val _loadingError = MutableLiveData<PlayerLoadingError?>()
    private val _browserConfig = MutableLiveData<BrowserConfig?>()
    private val _screenOrientation = MutableLiveData<ScreenOrientation?>()
    private val _screenSize = MutableLiveData<Size?>()
    private val _screenPosition = MutableLiveData<ScreenPosition?>()
    internal val _updateAppUserAction = MutableLiveData<AppUpdateUserAction?>()
    /**
     * Held true only while performAppUpdateUserAction runs.
     */
    private val _forceKioskUnlock = MutableLiveData<Boolean>(false)
    private val _showOfflineIndicator = MutableLiveData<Boolean>(false)

    /**
     * Read-only views for the UI; only this class writes the private holders above, apart from the
     * internal _updateAppUserAction.
     */
    val serverUrl: LiveData<String> = _serverUrl
    val playerId: LiveData<String> = _playerId
    val isAutoRestartEnabled: LiveData<Boolean> = _isAutoRestartEnabled
    val isAutoUpdateEnabled: LiveData<Boolean> = _isAutoUpdateEnabled
    val isScreenCaptureAllowed: LiveData<Boolean> = _isScreenCaptureAllowed
    val isRemoteAccessEnabled: LiveData<Boolean> = _isRemoteAccessEnabled
    val isWebContentDebuggingEnabled: LiveData<Boolean> = _isWebContentDebuggingEnabled
    val isLEDScreenEnabled: LiveData<Boolean> = _isLEDScreenEnabled
    val loadingProgress: LiveData<PlayerLoadingProgress?> = _loadingProgress
    val loadingError: LiveData<PlayerLoadingError?> = _loadingError
    val browserConfig: LiveData<BrowserConfig?> = _browserConfig
    val screenSize: LiveData<Size?> = _screenSize
    val screenOrientation: LiveData<ScreenOrientation?> = _screenOrientation
    val screenPosition: LiveData<ScreenPosition?> = _screenPosition
    val updateAppUserAction: LiveData<AppUpdateUserAction?> = _updateAppUserAction
    val forceKioskUnlock: LiveData<Boolean> = _forceKioskUnlock
    val showOfflineIndicator: LiveData<Boolean> = _showOfflineIndicator

    fun getPortalDir() = portalDir

    /**
     * A device is a slave only when the sequence names a sync team and explicitly marks it as not
     * the master. A null isSyncTeamMaster does not count.
     */
    internal fun isSlave() =
        playerContent.sequence?.syncTeamId != null && playerContent.sequence?.isSyncTeamMaster == false

    /**
     * LiveData is seeded from stored preferences before anything reads it. Callbacks are wired
     * before start(), so progress and playback events from the first load are not missed.
     */
    init {
        _serverUrl.value = preferences.serverUrl
        _playerId.value = preferences.playerId
        _isAutoRestartEnabled.value = preferences.isAutoRestartEnabled
        _isAutoUpdateEnabled.value = preferences.isAutoUpdateEnabled

        _isScreenCaptureAllowed.value = preferences.isScreenCaptureAllowed
        _isRemoteAccessEnabled.value = preferences.isRemoteAccessEnabled
        _isWebContentDebuggingEnabled.value = preferences.isWebContentDebuggingEnabled
        _isLEDScreenEnabled.value = preferences.isLEDScreenEnabled

        updateCrashlyticsUserId(preferences.serverUrl, preferences.playerId)
        // This switch is process-wide for every WebView, not only the player's.
        WebView.setWebContentsDebuggingEnabled(preferences.isWebContentDebuggingEnabled)

        playerContent.setOnProgressChanged { onPlayerContentProgressChanged() }
        channelPlayer.onWaitingForContentChanged = { onWaitingForContentChanged() }
        channelPlayer.onPlayingMediaChanged = { onPlayingMediaChanged() }
        channelPlayer.onPlayingMediaCompleted = { onPlayingMediaCompleted() }
        channelPlayer.onPlayingTimeOffsetUpdated = { onPlayingTimeOffsetUpdated() }
        channelPlayer.onNextMediaPreloaded = { onNextMediaPreloaded() }

        start()
    }

    fun setChannelDisplay(display: ChannelDisplay?) { channelPlayer.channelDisplay = display }
    fun setLayoutRotation(rotation: LayoutRotation) { channelPlayer.layoutRotation = rotation }

    /**
     * Enables the take screenshot feature
     */
    fun setTakeScreenshotCallback(callback: suspend (scale: Float) -> Bitmap?) {
        takeScreenshotCallback = callback
    }

    fun setBrowserTriggerCallback(callback: (BrowserPage) -> Unit) {
        browserTriggerCallback = callback
    }

    fun setBrowserClearMemoryCacheCallback(callback: () -> Unit) {
        browserClearMemoryCacheCallback = callback
    }

    /**
     * An unchanged URL is ignored. Otherwise the URL is saved at once, and the queued job
     * reconnects the websocket, tears down the loaded sequence and every configured helper, points
     * the signage client and remote-condition source at the new server, resets content for the
     * current player ID and plays whatever is available.
     */
    fun setServerUrl(url: String) {
        if (url == preferences.serverUrl) return
        preferences.serverUrl = url
        _serverUrl.value = preferences.serverUrl
        AppLog.info("Server URL changed to '${preferences.serverUrl}'")
        refreshJobQueue.cancelAllAndLaunch {
            // The player ID passed here may be null when no player is set up yet.
            webSocket.connect(preferences.serverUrl, _playerId.value)
            configure(null)
            unloadSequence()
            playerContent.reset()
            sequenceRefreshTime = Date()
            client.serverUrl = preferences.serverUrl
            remoteConditionDataSource.serverUrl = preferences.serverUrl
            updateCrashlyticsUserId(url, _playerId.value)
            // Needs a stored player ID because of the !!. The reset result is turned into the
            // loading error shown to the user.
            val result = playerContent.reset(_playerId.value!!)
            _loadingError.value = playerLoadingError(result)
            report.clear()
            playContent()
        }
    }

    /**
     * Only writes the preference; no reconnect, LiveData update or reload happens here.
     */
    fun setServerUrlDeferred(url: String) {
        preferences.serverUrl = url
    }

    /**
     * Writes only the preference; the playerId LiveData and the running content keep the old ID.
     */
    fun setPlayerIdDeferred(playerId: String?) {
        preferences.playerId = playerId
    }

    /**
     * Persists and publishes the flag; this class takes no other action on it.
     */
    fun setAutoRestartEnabled(enabled: Boolean) {
        preferences.isAutoRestartEnabled = enabled
        _isAutoRestartEnabled.value = enabled
    }

    fun setAutoUpdateEnabled(enabled: Boolean) {
        preferences.isAutoUpdateEnabled = enabled
        _isAutoUpdateEnabled.value = enabled
    }

    /**
     * Allows capturing the screen if true
     */
    fun setScreenCaptureAllowed(allowed: Boolean) {
        preferences.isScreenCaptureAllowed = allowed
        _isScreenCaptureAllowed.value = allowed
    }

    /**
     * Enables remote access to the player device (ADB)
     */
    fun setRemoteAccessEnabled(enabled: Boolean) {
        preferences.isRemoteAccessEnabled = enabled
        _isRemoteAccessEnabled.value = enabled
        // ADB forwarding is stopped only when access is turned off; enabling starts nothing here.
        if (!enabled) stopForwardingAdb(context)
    }

    /**
     * Enables the remote debugging of web pages in a WebView
     */
    fun setWebContentDebuggingEnabled(enabled: Boolean) {
        preferences.isWebContentDebuggingEnabled = enabled
        _isWebContentDebuggingEnabled.value = enabled
        WebView.setWebContentsDebuggingEnabled(enabled)

    }

    /**
     * Enable LED screen mode
     */
    fun setLEDScreenEnabled(enabled: Boolean) {
        preferences.isLEDScreenEnabled = enabled
        _isLEDScreenEnabled.value = enabled
    }

    /**
     * First load after construction. It does nothing without a player ID. Otherwise it waits for
     * the network, connects the websocket, refreshes content with a progress indicator, plays,
     * sends one express status and starts the status reporter.
     */
    private fun start() {
        refreshJobQueue.cancelAllAndLaunch {
            val playerId = playerId.value
            if (playerId == null) {
                AppLog.info("No player ID configured")
                return@cancelAllAndLaunch
            }
            AppLog.info("Player ID: $playerId")
            try {
                _loadingProgress.postValue(PlayerLoadingProgress(0, 0))
                // The network wait runs before the websocket connect and the first fetch. The
                // finally block clears the progress indicator even if any step throws.
                waitForNetworkConnectivity(context, 15000)
                sequenceRefreshTime = Date()
                webSocket.connect(preferences.serverUrl, playerId)
                initialSequenceRefresh()
            } finally {
                _loadingProgress.postValue(null)
            }
            // Runs after the progress indicator is cleared, so playback starts with or without a
            // successful fetch, using whatever content is stored.
            playContent()
            AppLog.info("Screen is: ${powerControl.screenPower()}")
            sendExpressStatus()
            statusReporter.start()
        }
    }

    /**
     * Reloads from scratch. The same ID as now only refreshes content; a different ID goes through
     * switchPlayerId, which resets content and reporting for the new player.
     */
    fun setup(playerId: String?) {
        refreshJobQueue.cancelAllAndLaunch {
            configure(null)
            unloadSequence()
            sequenceRefreshTime = Date()
            try {
                _loadingProgress.postValue(PlayerLoadingProgress(0, 0))
                if (playerId == _playerId.value) {
                    initialSequenceRefresh()
                } else {
                    switchPlayerId(playerId)
                }
            } finally {
                _loadingProgress.postValue(null)
            }
            playContent()
        }
    }

    /**
     * Periodic refresh. While stored content is incomplete it does a full load like start().
     * Otherwise it fetches an update and swaps it in, waiting for the current media's transition
     * when the new content keeps the same media unchanged.
     */
    override fun refreshSequence() {
        refreshJobQueue.launch {
            // Without a player ID there is nothing to refresh, and sequenceRefreshTime is left as
            // it was.
            val playerId = _playerId.value ?: return@launch
            sequenceRefreshTime = Date()
            if (!playerContent.complete) {
                // Full refresh.
                try {
                    _loadingProgress.postValue(PlayerLoadingProgress(0, 0))
                    initialSequenceRefresh()
                } finally {
                    _loadingProgress.postValue(null)
                }
                playContent()
                return@launch
            }
            // Partial refresh.
            val result = playerContent.tryFetchUpdate(playerId)
            // Any result other than OK, including no update, leaves the current playback
            // untouched.
            if (result != PlayerContentResult.OK) return@launch
            // Emergency mode in either the live or the staged sequence forces an immediate switch.
            val isOrWillBeEmergency = (playerContent.sequence?.emergencyMode == true) ||
                (playerContent.stagingSequence?.emergencyMode == true)
            val isPlayingSameMediaFile = isFilePlayingInCurrentPlaylist(
                playerContent.stagingSequence,
                channelPlayer.playingMedia
            )
            val isPlayingMediaUnchanged =
                checkCurrentMediaInStagingSequence(channelPlayer, playerContent)
            val priority  = isPriority(playerContent.stagingSequence!!, true)
            // Waits only when something is playing, no emergency is involved, the playing media is
            // in the new sequence's current playlist with an identical resource, and no priority
            // media is scheduled right now. For example, a priority item scheduled at this moment
            // makes the swap happen at once, cutting the current media.
            if (channelPlayer.playingMedia != null && !isOrWillBeEmergency && isPlayingSameMediaFile && isPlayingMediaUnchanged && !priority) {
                waitForTransition()
            }
            // Order matters: the player is stopped before commitUpdate replaces the live content
            // it reads from, and configure runs before loadSequence so the sync outputs exist when
            // the sequence is handed to them.
            channelPlayer.stop()
            playerContent.commitUpdate()
            configure(playerContent.sequence)
            // Loaded first, so the loop reaches the players of the new frames.
            loadSequence(playerContent.sequence!!)
            // The loop runs when the new channel holds any priority media at all, whatever its
            // schedule; otherwise a running loop is cancelled.
            if (isPriority(playerContent.sequence!!, false ))
            startScheduledMediaLoop()
            else
            cancelScheduledMediaLoop()
        }
    }

    /**
     * Looks in the given sequence's current channel and uses only the first frame's playlist,
     * resolved at the playing media's start time. It returns false when any of these, or the
     * playing media, is missing.
     */
    private fun isFilePlayingInCurrentPlaylist(sequence: Sequence?, sequenceMedia: SequenceMedia?): Boolean {
        val channel = if (sequence != null) getCurrentChannel(sequence, currentChannelId) else null
        val playlist = channel?.frames?.firstOrNull()?.playlist
        val currentlyPlaylist = if (playlist != null) {
            channelPlayer.playingStartTime?.let {
                currentPlaylist(playlist, it)
            }
        } else null
        return currentlyPlaylist?.any { media -> media.id == sequenceMedia?.id } ?: false
    }

    /**
     * Looks at every media of the current channel in the given sequence. With scheduled true a
     * priority item counts only if its schedule covers the present local time; with false any
     * priority item counts.
     */
    private fun isPriority(sequence: Sequence?,scheduled: Boolean): Boolean {

        val channel = if (sequence != null) getCurrentChannel(sequence, currentChannelId) else null
        val list  = if (sequence != null && channel != null) sequence.channelMedia(channel) else null
        if (scheduled){
            if (list?.any { media -> media.priority && isScheduledNow(media) } == true) {
                return true
            }
        } else{
            if (list?.any { media -> media.priority } == true) {
                return true
            }
        }
        return false

    }

    /**
     * Schedules are checked in the device's default time zone.
     */
    private fun isScheduledNow(media: SequenceMedia): Boolean {
        return media.schedule.contains(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()))
    }

    /**
     * Finds the playing media's resource in the live and staged file lists, by filename for file
     * sources and by URL for URL sources. It returns true only when both lists contain it and the
     * two entries are equal, so a resource whose other properties changed counts as changed.
     * Nothing playing gives false.
     */
    private fun checkCurrentMediaInStagingSequence(channelPlayer: ChannelPlayer, playerContent: PlayerContent): Boolean {
        var isMediaPresentInBothAndEqual = false

        // Get the currently playing media
        val playingMedia = channelPlayer.playingMedia
        playingMedia?.source?.let { playingMediaSource ->
            fun findAndCompareMedia(resource: SequenceResource): Boolean {
                return when (playingMediaSource) {
                    is SequenceMediaFile -> resource.filename == playingMediaSource.filename
                    is SequenceMediaUrl -> resource.url == playingMediaSource.url
                }
            }

            // Find playing media in current sequence
            val currentSequenceMedia = playerContent.sequence?.files?.find { findAndCompareMedia(it) }
            // Find playing media in staging sequence
            val stagingSequenceMedia = playerContent.stagingSequence?.files?.find { findAndCompareMedia(it) }

            // Compare media from both sequences
            if (currentSequenceMedia != null && stagingSequenceMedia != null && currentSequenceMedia == stagingSequenceMedia) {
                isMediaPresentInBothAndEqual = true
            }
            if (isMediaPresentInBothAndEqual) {
                AppLog.info("Playing media is present in both current and staging sequences and are equal: $playingMediaSource")
            } else {
                AppLog.info("Playing media is not present in both current and staging sequences or are not equal: $playingMediaSource")
            }
        }

        return isMediaPresentInBothAndEqual
    }

    /**
     * Publishes the waiting state before blocking, so the server sees WAITING_TRANSITION for the
     * whole wait. The player is stopped by waitTransitionAndStop itself.
     */
    private suspend fun waitForTransition() {
        AppLog.info("Waiting for media transition before updating content...")
        isWaitingForTransition = true
        updatePlayerSequenceStatus()
        channelPlayer.waitTransitionAndStop()
        isWaitingForTransition = false
    }

    /**
     * Ignored when no sequence is loaded or the ID is not a channel key. In emergency mode the ID
     * is still remembered but the player is not reset, so the switch shows after emergency mode
     * ends and the sequence is reloaded.
     */
    override fun switchChannel(channelId: Int) {
        val screenSize = playerContent.sequence?.screenSize ?: return
        val channel = playerContent.sequence?.channels?.get(channelId) ?: return
        AppLog.info("Switching to channel $channelId...")
        currentChannelId = channelId
        if (playerContent.sequence?.emergencyMode != true) {
            channelPlayer.reset(screenSize, channel)
        }
    }

    /**
     * Browser triggers are checked before channel triggers; the result tells the caller whether
     * any trigger took the key.
     */
    fun handleKeyPressTrigger(keyCode: Int): Boolean {
        return handleTriggerEvent(KeyPressTriggerEvent(keyCode))
    }

    /**
     * Requires a player ID. A fetched update is committed; otherwise incomplete content is checked
     * with verify. The loading error is set only while content is still incomplete, so a failed
     * fetch over complete stored content shows no error.
     */
    private suspend fun initialSequenceRefresh() {
        val playerId = playerId.value!!
        // Try to fetch a content update.
        val result = playerContent.tryFetchUpdate(playerId)
        if (result == PlayerContentResult.OK)
            playerContent.commitUpdate()
        else if (!playerContent.complete)
            playerContent.verify(playerId)
        _loadingError.value = if (!playerContent.complete) playerLoadingError(result) else null
    }

    /**
     * Saves the new ID first, so everything after it, including the websocket and content reset,
     * uses the new player. Report data for the old player is cleared before the new content is
     * fetched.
     */
    private suspend fun switchPlayerId(playerId: String?) {
        AppLog.info("Switching to player ID $playerId...")
        _playerId.value = playerId
        preferences.playerId = playerId

        updateCrashlyticsUserId(preferences.serverUrl, playerId)

        statusReporter.reset()
        report.clear()
        webSocket.connect(preferences.serverUrl, playerId)
        // The !! means a null ID reaching this point throws inside the queued job.
        val result = playerContent.reset(playerId!!)
        _loadingError.value = playerLoadingError(result)
        sendExpressStatus()
        statusReporter.start()
    }

    /**
     * Three outcomes: no sequence tears everything down; incomplete content configures timers and
     * helpers but shows nothing; complete content is configured, loaded and played.
     */
    private fun playContent() {
        if (playerContent.sequence == null) {
            AppLog.info("No sequence file")
            configure(null)
            return
        }
        if (!playerContent.complete) {
            AppLog.warn("Content is incomplete")
            configure(playerContent.sequence!!)
            return
        }
        AppLog.info("Ready")
        configure(playerContent.sequence!!)
        loadSequence(playerContent.sequence!!)
        if (isPriority(playerContent.sequence!!, false ))
            startScheduledMediaLoop()
        else
            cancelScheduledMediaLoop()
    }

    private fun startScheduledMediaLoop(){

        channelPlayer.startScheduledMediaLoop()

    }

    private fun cancelScheduledMediaLoop() {
        channelPlayer.cancelScheduledMediaLoop()
    }

    /**
     * The channel player gets the new screen size and channel before play() is considered. loaded
     * is set first because the play check and the status report both read it.
     */
    private fun loadSequence(sequence: Sequence) {
        channelPlayer.update(sequence.screenSize, getCurrentChannel(sequence, currentChannelId))
        syncOutput?.updateSequence(sequence)
        loaded = true
        _browserConfig.value = sequence.browser
        browserClearMemoryCacheCallback()
        _screenSize.value = sequence.screenSize
        _screenOrientation.value = sequence.screenOrientation
        _screenPosition.value = sequence.screenPosition
        // Only ever clears the indicator here; showing it is left to sendExpressStatus.
        if (!sequence.enableOfflineIndicator) _showOfflineIndicator.value = false
        if (playEnabled && !stopped && !isSlave()) channelPlayer.play()
        updatePlayerSequenceStatus()
    }

    /**
     * Stops and resets the player and clears all sequence-derived UI state. stopped is cleared
     * too, so the next loaded sequence may play again.
     */
    private fun unloadSequence() {
        channelPlayer.stop()
        channelPlayer.reset()
        loaded = false
        stopped = false
        currentChannelId = null
        _loadingError.value = null
        _browserConfig.value = null
        _screenSize.value = null
        _screenOrientation.value = null
        _screenPosition.value = null
        _showOfflineIndicator.value = false
        updatePlayerSequenceStatus()
    }

    /**
     * Passing null tears down or resets every helper. A sequence reconfigures them, and each
     * helper keeps running when its part of the sequence is unchanged.
     */
    private fun configure(sequence: Sequence?) {
        configureTimers(sequence?.timers)
        configureScreenControls(sequence?.screenControls)
        configureScreenAlarms(sequence?.screenSchedule)
        configureRebootAlarm(sequence?.rebootSchedule)
        configureAudienceDetector(sequence?.audienceDetector)
        configureRemoteConditionDataSource(sequence)
        configureWeatherSources(sequence)
        configureSyncTeam(sequence?.syncTeamId, sequence?.isSyncTeamMaster)
        configureSyncOutput(sequence?.syncOutputUrl)
    }

    /**
     * Without a player ID every duration is null. Otherwise the sequence period is used when
     * given, or the default constant when missing.
     */
    private fun configureTimers(timers: SequenceTimers?) {
        refreshSequenceTimer.duration = if (playerId.value != null) timers?.sequenceRefreshPeriod ?: DEFAULT_SEQUENCE_PERIOD else null
        expressStatusTimer.duration = if (playerId.value != null) timers?.expressStatusPeriod ?: DEFAULT_ACTIONS_PERIOD else null
        screenshotTimer.duration = if (playerId.value != null) timers?.screenshotPeriod ?: DEFAULT_SCREENSHOT_PERIOD else null
        reportTimer.duration = if (playerId.value != null) timers?.reportPeriod ?: DEFAULT_REPORT_PERIOD else null
        refreshSequenceTimer.start()
        expressStatusTimer.start()
        screenshotTimer.start()
        reportTimer.start()
    }

    /**
     * An empty or missing list still leaves one control that drives the device's own power
     * control, so screenOn and screenOff always have a target.
     */
    private fun configureScreenControls(configs: List<ScreenControlConfig>?) {
        if (configs.isNullOrEmpty()) {
            screenControls = listOf(ScreenControlAndroid(powerControl))
            return
        }
        screenControls = configs.map { getScreenControl(context, it.protocol, it.params, it.brightness, powerControl) }
    }

    /**
     * Inside the on-schedule only the off alarm is set, and outside it only the on alarm; for
     * example at 22:00 with an 08:00–20:00 schedule the next 08:00 start is set and the off alarm
     * is cleared. A null schedule clears both.
     */
    private fun configureScreenAlarms(schedule: ScreenSchedule?, currentTime: Instant? = null) {
        val timeZone = ZoneId.systemDefault()
        val now = LocalDateTime.ofInstant(currentTime ?: Instant.now(), timeZone)
        val isOnSchedule = (schedule != null) && schedule.contains(now)
        val nextOnTime = if (!isOnSchedule && schedule != null) schedule.nextStartTimeAfter(now) else null
        val nextOffTime = if (isOnSchedule && schedule != null) schedule.nextEndTimeAfter(now) else null
        screenOnAlarm.set(nextOnTime?.atZone(timeZone)?.toInstant())
        screenOffAlarm.set(nextOffTime?.atZone(timeZone)?.toInstant())
    }

    /**
     * The alarm's own fire time is passed as the reference time, so the following alarm is
     * computed from the scheduled moment rather than from a delayed wake-up.
     */
    internal fun onScreenOnAlarm(nextTime: Instant) {
        screenOn()
        resetScreenAlarms(nextTime)
    }

    internal fun onScreenOffAlarm(nextTime: Instant) {
        screenOff()
        resetScreenAlarms(nextTime)
    }

    internal fun onRebootAlarm(nextTime: Instant) {
        reboot()
        resetRebootAlarm(nextTime)
    }

    /**
     * Uses the live sequence's schedule, so alarms follow whatever content is loaded now.
     */
    internal fun resetScreenAlarms(currentTime: Instant? = null) {
        configureScreenAlarms(playerContent.sequence?.screenSchedule, currentTime)
    }

    internal fun resetRebootAlarm(currentTime: Instant? = null) {
        configureRebootAlarm(playerContent.sequence?.rebootSchedule, currentTime)
    }

    /**
     * A null schedule clears the reboot alarm; otherwise the next reboot after the reference time
     * is set in the default time zone.
     */
    private fun configureRebootAlarm(schedule: RebootSchedule?, currentTime: Instant? = null) {
        val timeZone = ZoneId.systemDefault()
        val now = LocalDateTime.ofInstant(currentTime ?: Instant.now(), timeZone)
        val nextRebootTime = if (schedule != null) nextRebootAfter(schedule, now) else null
        rebootAlarm.set(nextRebootTime?.atZone(timeZone)?.toInstant())
    }

    /**
     * An equal config returns early, so an unchanged detector keeps running. A changed one stops
     * the old detector before starting the new one and refreshes the audience data at once.
     */
    private fun configureAudienceDetector(config: AudienceDetectorConfig?) {
        if (audienceDetectorConfig == config) return
        audienceDetector?.stop()
        audienceDetector = when (config) {
            null -> null
            is AudienceDetectorConfigSeemetrix -> AudienceDetectorSeemetrix(httpClient, config.url, ConfigureAudienceDetector(this))
        }
        audienceDetector?.start()
        audienceDetectorConfig = config
        onAudienceChanged()
    }

    /**
     * The audience trigger fires only between two known values, so the first reading after a start
     * and a detector removal raise no trigger.
     */
    internal fun onAudienceChanged() {
        val prevValue = conditionData.audience
        val newValue = audienceDetector?.audience
        conditionData = conditionData.copy(audience = newValue)
        channelPlayer.setConditionData(conditionData)
        if (prevValue != null && newValue != null) handleTriggerEvent(AudienceTriggerEvent(prevValue, newValue))
    }

    /**
     * Collects every remote-condition ID used by any media in the sequence; no sequence passes an
     * empty list.
     */
    private fun configureRemoteConditionDataSource(sequence: Sequence?) {
        val ids = sequence?.allMedia()
            ?.mapNotNull { it.conditions.remoteCondition?.id } ?: emptyList()
        remoteConditionDataSource.setIds(ids)
    }

    private fun onRemoteConditionDataChanged() {
        conditionData = conditionData.copy(remote = remoteConditionDataSource.values)
        channelPlayer.setConditionData(conditionData)
    }

    /**
     * Set differences drive the update. With sources for A and B and a sequence that needs B and
     * C, A is stopped and removed, C is created and started, and B keeps running.
     */
    private fun configureWeatherSources(sequence: Sequence?) {
        val locations = sequence?.allMedia()
            ?.mapNotNull { it.conditions.weatherCondition?.location }?.toSet() ?: emptySet()
        val removeKeys = weatherSources.keys - locations
        val addKeys = locations - weatherSources.keys
        removeKeys.forEach { weatherSources.remove(it)!!.stop() }
        addKeys.forEach { weatherSources[it] = WeatherSource(httpClient, preferences.serverUrl, it, WeatherSourceCallback(this)).also { src -> src.start() }}
        // Only removals refresh at once; new sources report through their callback when their data
        // arrives.
        if (removeKeys.isNotEmpty()) onWeatherChanged()
    }

    /**
     * Locations whose source has no data yet are left out of the map.
     */
    internal fun onWeatherChanged() {
        val newValues = weatherSources
            .mapNotNull { (location, source) ->
                if (source.weather != null) Pair(location, source.weather!!) else null
            }.toMap()
        conditionData = conditionData.copy(weather = newValues)
        channelPlayer.setConditionData(conditionData)
    }

    /**
     * For example team 5 with isMaster true gives a master for 5 and no slave. A link is closed
     * and rebuilt only when its team ID changes, and a null ID just closes it.
     */
    private fun configureSyncTeam(teamId: Int?, isMaster: Boolean?) {
        val teamIdMaster = if (isMaster == true) teamId else null
        val teamIdSlave = if (isMaster == false) teamId else null
        if (syncTeamMaster?.teamId != teamIdMaster) {
            syncTeamMaster?.close()
            syncTeamMaster = teamIdMaster?.let { SyncTeamMaster(context, it) }
        }
        if (syncTeamSlave?.teamId != teamIdSlave) {
            syncTeamSlave?.close()
            syncTeamSlave = teamIdSlave?.let { SyncTeamSlave(context, it, SyncTeamPlaybackCallback(this)) }
        }
    }

    /**
     * An existing output is reused and reconnected when the URL changes. The same URL does
     * nothing, and null disconnects and drops it.
     */
    private fun configureSyncOutput(url: String?) {
        if (url != null && syncOutput?.url != url) {
            if (syncOutput == null) syncOutput = SyncOutput(context, httpClient)
            syncOutput!!.connect(url)
        } else if (url == null) {
            syncOutput?.disconnect()
            syncOutput = null
        }
    }

    /**
     * Ignored while playback is disabled. It follows the master's channel first, then maps the
     * master's media indexes onto this device's first-frame playlist and plays from the master's
     * time offset.
     */
    internal fun onSyncTeamPlaybackUpdate() {
        if (playEnabled) {
            val playbackState = syncTeamSlave!!.getPlaybackState()
            // Move to the same channel as the master.
            if (currentChannelId == null || playbackState.channelId != currentChannelId) {
                AppLog.info("Master is on channel ${playbackState.channelId} and as a Slave we will switch to it too")
                switchChannel(playbackState.channelId)
            }
            // Synchronize channel playback.
            val sequence = playerContent.sequence
            val channel = if (sequence != null) getCurrentChannel(sequence, currentChannelId) else null
            val playlist = channel?.frames?.firstOrNull()?.playlist
            val playingMedia = playlist?.mediaAtIndex(playbackState.mediaIndex)
            val preloadedMedia = playlist?.mediaAtIndex(playbackState.nextMediaIndex)
            // An index that does not resolve is logged; playImmediate still receives null for it.
            if (playbackState.mediaIndex != null && playingMedia == null) {
                AppLog.warn("Media index ${playbackState.mediaIndex!!.position} from sync team is out of range")
            }
            channelPlayer.playImmediate(playingMedia, preloadedMedia, playbackState.timeOffset)
        }
    }

    /**
     * Shows the no-content error while the player waits for scheduled content, and clears any
     * loading error when it stops waiting.
     */
    private fun onWaitingForContentChanged() {
        _loadingError.value = if (channelPlayer.isWaitingForContent) PlayerLoadingError.NO_CONTENT_SCHEDULED else null
    }

    /**
     * A null playing media also sends an empty state to the sync output, because
     * updateSyncOutputPlaybackState is not called from this path.
     */
    private fun onPlayingMediaChanged() {
        if (channelPlayer.playingMedia == null) syncOutput?.updatePlaybackState(SyncOutputPlaybackState(null))
        updateWebSocketPlayingStatus()
        updateTeamSyncPlaybackState()
    }

    /**
     * Relies on the player still reporting the completed media when this callback runs.
     */
    private fun onPlayingMediaCompleted() {
        report.logMediaPlaybackCompleted(channelPlayer.playingMedia!!)
    }

    private fun onPlayingTimeOffsetUpdated() {
        updateSyncOutputPlaybackState()
        updateTeamSyncPlaybackState()
    }

    private fun onNextMediaPreloaded() {
        updateSyncOutputPlaybackState()
        updateTeamSyncPlaybackState()
    }

    /**
     * The first matching browser trigger wins and the channel player is not asked; otherwise the
     * channel player decides.
     */
    private fun handleTriggerEvent(event: TriggerEvent): Boolean {
        val sequence = playerContent.sequence
        if (sequence != null) {
            for (browserTrigger in sequence.browserTriggers ?: emptyList()) {
                if (browserTrigger.triggers.isTriggeredBy(event)) {
                    browserTriggerCallback(browserTrigger.page)
                    return true
                }
            }
        }
        return channelPlayer.handleTriggerEvent(event)
    }

    private fun updateWebSocketPlayingStatus() {
        val sequence = playerContent.sequence
        val channel = if (sequence != null) getCurrentChannel(sequence, currentChannelId) else null
        webSocket.setPlayingStatus(PlayingStatus(playerContent.sequence, channel, channelPlayer.playingMedia, channelPlayer.isPaused))
    }

    /**
     * While paused the sync output receives an empty state, so followers stop instead of holding a
     * stale offset.
     */
    private fun updateSyncOutputPlaybackState() {
        if (!channelPlayer.isPaused) {
            syncOutput?.updatePlaybackState(SyncOutputPlaybackState(
                channelPlayer.playingMedia?.id,
                channelPlayer.preloadedMedia?.id,
                channelPlayer.playingTimeOffset
            ))
        } else {
            syncOutput?.updatePlaybackState(SyncOutputPlaybackState(null))
        }
    }

    /**
     * Only a master publishes. The channel ID is -1 when no channel resolves, and media indexes
     * are taken from the first frame's playlist using each media's start time.
     */
    private fun updateTeamSyncPlaybackState() {
        if (syncTeamMaster == null) return
        if (!channelPlayer.isPaused) {
            val sequence = playerContent.sequence
            val channel = if (sequence != null) getCurrentChannel(sequence, currentChannelId) else null
            val playlist = channel?.frames?.firstOrNull()?.playlist
            syncTeamMaster?.updatePlaybackState(SyncTeamPlaybackState(
                channel?.id ?: -1,
                playlist?.mediaIndexOf(channelPlayer.playingMedia, channelPlayer.playingStartTime),
                playlist?.mediaIndexOf(channelPlayer.preloadedMedia, channelPlayer.preloadedStartTime),
                channelPlayer.playingTimeOffset))
        } else {
            syncTeamMaster?.updatePlaybackState(SyncTeamPlaybackState(mediaIndex = null))
        }
    }

    private fun <T> withLoadingProgress(action: () -> T): T {
        try {
            _loadingProgress.postValue(PlayerLoadingProgress(0, 0))
            return action()
        } finally {
            _loadingProgress.postValue(null)
        }
    }

    /**
     * Download counts are posted only while a loading phase has a non-null progress value; the
     * websocket status is updated on every progress change.
     */
    private fun onPlayerContentProgressChanged() {
        if (_loadingProgress.value != null) _loadingProgress.postValue(
            PlayerLoadingProgress(
                playerContent.progress?.current ?: 0,
                playerContent.progress?.total ?: 0
            )
        )
        updatePlayerSequenceStatus()
    }

    /**
     * Downloading takes precedence over waiting for a transition, and the counts are sent only
     * while downloading.
     */
    private fun updatePlayerSequenceStatus() {
        val downloading = playerContent.progress?.type == PlayerContentProgressType.DOWNLOADING
        val progress = if (downloading) playerContent.progress else null
        val serial = if (loaded) playerContent.sequence?.serial else null
        val state = when {
            downloading -> PlayerSequenceState.DOWNLOADING
            isWaitingForTransition -> PlayerSequenceState.WAITING_TRANSITION
            else -> PlayerSequenceState.IDLE
        }
        val playerSequenceStatus = PlayerSequenceStatus(
            serial,
            state,
            progress?.current ?: 0,
            progress?.total ?: 0
        )
        webSocket.setPlayerSequenceStatus(playerSequenceStatus)
    }

    /**
     * Sends the status and runs the returned actions. The offline indicator is shown only when the
     * sequence enables it and the send failed. A solid green screenshot in the status leads to
     * reportAndReboot after the actions run.
     */
    private fun sendExpressStatus() {
        mainScope.launch {
            val playerId = playerId.value ?: return@launch
            // Used to show an offline indicator on the screen.
            val enableOfflineIndicator = playerContent.sequence?.enableOfflineIndicator == true
            val systemInfo = context.querySystemInfo()
            val playerStatus = getPlayerStatus()
            val actions = client.sendExpressStatusAndFetchActions(
                playerId,
                systemInfo,
                playerStatus
            )
            statusReporter.setExpressStatusSuccessfullySent(actions != null)
            _showOfflineIndicator.value = enableOfflineIndicator && actions == null
            if (actions != null) {
                AppLog.info("Express status updated")
                // Screen On/Off actions from the express status reply are not executed.
                val filteredActions = actions.filter { action ->
                    action !is ActionScreenOn && action !is ActionScreenOff
                }
                logActions(filteredActions)
                executeActions(this@Player, filteredActions)
            }
            if (playerStatus.isSolidScreenshotGreen) {
                reportAndReboot()
            }
        }
    }

    /**
     * The screenshot check can take up to three screenshots with 3000 ms pauses, so building this
     * status may take several seconds.
     */
    private suspend fun getPlayerStatus(): PlayerStatus {
        val (isSolidScreenshot, isSolidScreenshotGreen) = expressStatusScreenShot()
        return PlayerStatus(
            startupTime = startupTime,
            sequenceSerial = playerContent.sequence?.serial,
            sequenceRefreshTime = sequenceRefreshTime,
            playingMediaId = channelPlayer.playingMedia?.id,
            playingStartTime = channelPlayer.playingStartTime?.toDate(),
            screenStatuses = screenControls.map { it.status() },
            reportSize = report.size(),
            isSolidScreenshot = isSolidScreenshot,
            isSolidScreenshotGreen = isSolidScreenshotGreen
        )
    }

    /**
     * The screenshot work runs on the default dispatcher, off the main thread.
     */
    override fun sendScreenshot() {
        val playerId = playerId.value ?: return
        mainScope.launch {
            withContext(Dispatchers.Default) {
                SendScreenshot(this@Player, playerId)()
            }
        }
    }

    /**
     * Uses the sequence's screenshot scale, or 2 when there is none. A screenshot is sent only
     * when the solid-color result differs from the previous check and a bitmap exists, so a screen
     * that stays solid is reported once.
     */
    private suspend fun expressStatusScreenShot(): Pair<Boolean, Boolean> {
        val solidScreenScale = playerContent.sequence?.screenshotScale ?: 2f
        val isSolidColorOld = isSolidColor
        val screenShot = checkScreenShotSolid(solidScreenScale)
        val (bitmap, isSolidColor, playingMediaId, isSolidColorSimilarToGreen) = screenShot
        val playerId = playerId.value
        if (isSolidColor != isSolidColorOld && bitmap != null) {
            withContext(Dispatchers.Default) {
                ExpressStatusScreenShot(screenShot, this@Player, playerId!!)()
            }
        }
        return Pair(
            isSolidColor ?: false,
            isSolidColorSimilarToGreen ?: false
        )
    }

    /**
     * Does nothing without a player ID; the line count is handed on unchanged, null included.
     */
    override fun sendLogs(lines: Int?) {
        val playerId = playerId.value ?: return
        mainScope.launch {
            SendLogs(lines, this@Player, playerId)()
        }
    }

    /**
     * Serialized by reportSemaphore, and the permit is released in finally even if sending throws.
     */
    private fun sendReport() {
        mainScope.launch {
            reportSemaphore.acquire()
            try {
                sendReportImpl()
            } finally {
                reportSemaphore.release()
            }
        }
    }

    /**
     * Reads the report and sends it out to the server as multiple requests of limited size.
     * Removes each report chunk from the report after a successful send.
     */
    private suspend fun sendReportImpl() {
        val playerId = playerId.value ?: return
        // For example a 300 KB report (307200 bytes) goes out as 131072, 131072 and 45056 bytes. A
        // failed send returns at once, keeping the unsent rest for the next report run.
        val maxRequestSize = 128 * 1024L
        var logSize = report.size()
        AppLog.info("Sending report ($logSize bytes to send)...")
        while (true) {
            val sizeToRead = logSize.coerceAtMost(maxRequestSize)
            val (content, contentSize) = report.read(sizeToRead)
            if (!client.sendReport(playerId, content)) return
            // Data is removed only after the server accepted it.
            report.pop(contentSize)
            logSize -= contentSize
            if (logSize <= 0 || contentSize <= 0) break
        }
        // A read that came back empty, as from a report cleared while a chunk was sent, ends the
        // round unfinished.
        if (logSize != 0L) return
        AppLog.info("Report sent")
    }

    /**
     * Applies to every configured screen control in order.
     */
    override fun screenOn() {
        AppLog.info("Turning screen on")
        screenControls.forEach { it.powerOn() }
    }

    override fun screenOff() {
        AppLog.info("Turning screen off")
        screenControls.forEach { it.powerOff() }
    }

    suspend fun screenStatuses(): List<ScreenStatus> {
        return screenControls.map { it.status() }
    }

    /**
     * Maps a 0–100 percent onto the stream's range with integer division; for example 50 with a
     * maximum of 15 gives 750 / 100 = 7. A refused change is logged instead of thrown.
     */
    override fun setVolume(volume: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamType = AudioManager.STREAM_MUSIC
        val maxVolume = audioManager.getStreamMaxVolume(streamType)
        val volumeIndex = ((volume.toLong() * maxVolume) / 100).toInt()
        try {
            audioManager.setStreamVolume(streamType, volumeIndex, 0)
            AppLog.info("Audio volume set to $volume%")
        } catch (e: SecurityException) {
            AppLog.warn("Cannot set audio volume: $e")
        }
    }

    override fun reboot() {
        AppLog.info("Rebooting device...");
        powerControl.reboot();
    }

    /**
     * The error send is launched in a coroutine and reboot() is called right after launching it,
     * without waiting for the reply.
     */
    internal fun reportAndReboot() {
        AppLog.warn("Green Screen Detected!")
        getCrashlytics().recordException(Exception("Device Rebooted After Green Screen Detection!"))
        mainScope.launch {
            val playerId = preferences.playerId!!
            val error = PlayerError(
                PlayerErrorType.PLAYER_CRASH,
                Date(),
                "Device Rebooted After Green Screen Detection!")
            client.sendError(playerId, error)
        }
        reboot()
    }

    /**
     * Goes through setup with the same ID, which unloads and reloads the sequence without
     * resetting content.
     */
    override fun restartPlayer() {
        val playerId = playerId.value ?: return
        AppLog.info("Restarting player...")
        setup(playerId)
    }

    override fun clearReport() {
        mainScope.launch {
            report.clear()
            AppLog.info("Report data cleared")
        }
    }

    /**
     * Without a player ID it returns silently; otherwise it only logs a warning.
     */
    override fun updateApp() {
        playerId.value ?: return
        AppLog.warn("App update option not available for App Store Version")
    }

    /**
     * Execute user actions requested by update app process.
     *
     * @param intent the intent started by the update app process
     * @return whether the update app process should continue
     */
    internal suspend fun performAppUpdateUserAction(intent: Intent): Boolean {
        // The kiosk unlock is forced for the whole user action and restored in finally, even when
        // the action throws.
        try {
            _forceKioskUnlock.value = true
            return performAppUpdateUserAction(context, intent)
        } finally {
            _forceKioskUnlock.value = false
        }
    }

    override fun next() {
        channelPlayer.next()
    }

    override fun previous() {
        channelPlayer.previous()
    }

    override fun jump(mediaId: SequenceMediaId) {
        channelPlayer.jump(mediaId)
    }

    /**
     * Stays in effect until resume() or the next unloadSequence; enabling playback or loading a
     * sequence will not restart it meanwhile.
     */
    override fun stop() {
        stopped = true
        channelPlayer.stop()
    }

    /**
     * A slave never pauses on its own. An already paused player sends no repeat status updates.
     */
    override fun pause() {
        if (!isSlave() && !channelPlayer.isPaused) {
            channelPlayer.pause()
            updateWebSocketPlayingStatus()
            updateSyncOutputPlaybackState()
            updateTeamSyncPlaybackState()
        }
    }

    /**
     * stopped is cleared even on a slave or while playback is disabled, though only a
     * playing-enabled non-slave actually plays. The websocket status is sent only when this call
     * changed a paused state.
     */
    override fun resume() {
        stopped = false
        if (playEnabled && !isSlave()) {
            val isPaused = channelPlayer.isPaused
            channelPlayer.play()
            if (isPaused) updateWebSocketPlayingStatus()
        }
    }

    fun resetPlayer() {
        channelPlayer.resetPlayer()
    }

    /**
     * Logs a warning only; no key is allowed.
     */
    override fun allowAdbKey(fingerprint: String) {
        AppLog.warn("Remote access option not available for App Store Version")

    }

    /**
     * Logs a warning only; nothing is forwarded.
     */
    override fun forwardAdb(host: String, port: Int, token: String) {
        AppLog.warn("Remote access option not available for App Store Version")
    }

    /**
     * Calling it again restarts the timeout, so repeated start requests keep the stream alive for
     * another 60000 ms each.
     */
    override fun startLiveStream() {
        AppLog.info("Starting live stream")
        liveStreamTimeout.restart()
        liveScreenshotTimer.start()
    }

    /**
     * Also reached from the timeout. The server is told the stream stopped whichever way it ended.
     */
    override fun stopLiveStream() {
        AppLog.info("Stopping live stream")
        liveStreamTimeout.stop()
        liveScreenshotTimer.stop()
        webSocket.sendLiveStreamStopped()
    }

    private fun onLiveStreamTimeout() {
        AppLog.info("Live stream timed out")
        stopLiveStream()
    }

    /**
     * The timer is reset only after a frame was sent or no screenshot was available, so frames
     * never overlap. Screenshots are taken with a scale of 15 and encoded as JPEG off the main
     * thread.
     */
    private fun onLiveScreenshotTimer(timer: Timer) {
        mainScope.launch {
            val bitmap = takeScreenshotCallback(15f)
            if (bitmap == null) {
                timer.reset()
                return@launch
            }
            val jpegData = withContext(Dispatchers.Default) { LiveScreenshotJpeg(bitmap)() }
            webSocket.sendLiveScreenshot(jpegData)
            timer.reset()
        }
    }

    /**
     * Waits for network connectivity first, then sends; without a player ID the error is dropped.
     */
    fun sendError(playerError: PlayerError) {
        val playerId = playerId.value ?: return
        mainScope.launch {
            waitForNetworkConnectivity(context, 15000, false)
            client.sendError(playerId, playerError)
        }
    }

    /**
     * Takes a screenshot and checks it, repeating after a 3000 ms pause while the screen is solid,
     * up to three times. The pause also runs after the third solid shot, so a solid screen takes
     * about 9 seconds. A null screenshot returns the previous results with no bitmap and leaves
     * the stored flags as they were.
     */
    internal suspend fun checkScreenShotSolid(scale: Float): ScreenShot {
        var attempts = 0

        var bitmap: Bitmap?
        var playingMediaId: SequenceMediaId?
        var isSolid: Boolean
        var isSolidGreen: Boolean

        // Takes up to three screenshots while the screen stays a solid color.
        do {
            playingMediaId = channelPlayer.playingMedia?.id
            bitmap = takeScreenshotCallback(scale)

            if (bitmap == null) {
                AppLog.error("Screenshot is null")
                return ScreenShot(null, isSolidColor, playingMediaId, isSolidColorSimilarToGreen)
            }

            val (solid, solidGreen) = areAllPixelsSameColor(bitmap)
            isSolid = solid
            isSolidGreen = solidGreen
            attempts++

            if (!isSolid) break

            AppLog.info("Screenshot is a solid color, will take another after 3 seconds")
            delay(3000)
        } while (attempts < 3)

        // Stored so expressStatusScreenShot can detect a change at its next call.
        isSolidColor = isSolid
        isSolidColorSimilarToGreen = isSolidGreen
        return ScreenShot(bitmap, isSolidColor, playingMediaId, isSolidColorSimilarToGreen)
    }

    /**
     * Counts pixels that differ from the average color by more than the threshold in any channel.
     * At the default 97.5 percent, each channel may differ by ceil(2.5% of 255) = 7, and roughly
     * 2.5 percent of pixels, about 250 in a 100x100 bitmap, may differ before the screen counts as
     * not solid. The scan stops as soon as that limit is passed.
     */
    private fun areAllPixelsSameColor(bitmap: Bitmap): Pair<Boolean, Boolean> {
        val width = bitmap.width
        val height = bitmap.height
        val totalPixels = width * height
        val allPixels = IntArray(totalPixels)
        bitmap.getPixels(allPixels, 0, width, 0, 0, width, height)
        val avgColor = averageBitmapColor(allPixels)
        val solidScreenThreshold = playerContent.sequence?.solidScreenThreshold ?: 97.5F
        val pixelDiffThreshold = ceil((100F - solidScreenThreshold) / 100F * 255F).toInt()
        val maxDifferentPixels = ceil((100F - solidScreenThreshold) / 100F * totalPixels).toInt()
        var differentPixels = 0
        for (i in 0 until totalPixels) {
            if (!areColorsSimilar(avgColor, allPixels[i], pixelDiffThreshold)) {
                differentPixels++
                if (differentPixels > maxDifferentPixels) return Pair(false, false)
            }
        }

        // Green is judged on the average color, and only for screens that passed the solid test.
        return Pair(true, isColorSimilarToGreen(avgColor))
    }

    /**
     * Sums in Long so large bitmaps cannot overflow, then averages each channel with integer
     * division, which truncates; alpha is dropped.
     */
    private fun averageBitmapColor(pixels: IntArray): Int {
        var rSum: Long = 0
        var gSum: Long = 0
        var bSum: Long = 0
        for (pixel in pixels) {
            rSum += Color.red(pixel).toLong()
            gSum += Color.green(pixel).toLong()
            bSum += Color.blue(pixel).toLong()
        }
        val numPixels = pixels.size.toLong()
        return Color.rgb((rSum / numPixels).toInt(), (gSum / numPixels).toInt(), (bSum / numPixels).toInt())
    }

    /**
     * Every channel must be within the threshold; for example a threshold of 7 accepts (10,10,10)
     * against (17,3,10) but rejects (18,10,10).
     */
    private fun areColorsSimilar(color1: Int, color2: Int, colorsThreshold: Int): Boolean {
        val rDiff = abs(Color.red(color1) - Color.red(color2))
        val gDiff = abs(Color.green(color1) - Color.green(color2))
        val bDiff = abs(Color.blue(color1) - Color.blue(color2))
        return rDiff <= colorsThreshold && gDiff <= colorsThreshold && bDiff <= colorsThreshold
    }

    /**
     * Green must exceed both red and blue by more than 50; for example (40,200,60) counts as
     * green, while (120,160,100) does not, because green leads red by only 40.
     */
    private fun isColorSimilarToGreen(color: Int): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        return green > red && green > blue && (green - red) > 50 && (green - blue) > 50
    }

}
