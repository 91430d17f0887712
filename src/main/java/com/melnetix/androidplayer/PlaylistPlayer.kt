/*
 * Drives playback of one playlist on a media display. Playback is built from a PlaylistSession
 * position plus video, image and web-content players. Each item is started through resume, then
 * playMedia, then a type-specific player. Each player ends by calling continueWithNext, which
 * moves the session on and resumes again. About five seconds before an image or video ends,
 * preloadNext works out the next item on a copy of the session and queues it, so the copy can be
 * adopted without a gap. suspend is the shared teardown that every jump, reset, trigger or stop
 * runs before starting something else. Besides playlist order, playImmediate plays media given by
 * the caller, and an alarm wakes the player when nothing is scheduled.
 */
package com.melnetix.androidplayer

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

private const val PRELOAD_DELAY: Long = 5000
private const val LOADING_SPINNER_DELAY: Long = 500

/**
 * Removes the layout rotation from the media rotation, treating null as CW_0, so the result is
 * (media − layout) mod 360. Example: layout CW_90 with media CW_0 gives CW_270, and layout CW_270
 * with media CW_90 gives CW_180.
 */
internal fun combine(layoutRotation: LayoutRotation, mediaRotation: MediaRotation?): MediaRotation? =
    when (layoutRotation) {
        LayoutRotation.CW_0 -> mediaRotation
        LayoutRotation.CW_90 -> when (mediaRotation) {
            MediaRotation.CW_0 -> MediaRotation.CW_270
            MediaRotation.CW_90 -> MediaRotation.CW_0
            MediaRotation.CW_180 -> MediaRotation.CW_90
            MediaRotation.CW_270 -> MediaRotation.CW_180
            null -> MediaRotation.CW_270
        }

        LayoutRotation.CW_180 -> when (mediaRotation) {
            MediaRotation.CW_0 -> MediaRotation.CW_180
            MediaRotation.CW_90 -> MediaRotation.CW_270
            MediaRotation.CW_180 -> MediaRotation.CW_0
            MediaRotation.CW_270 -> MediaRotation.CW_90
            null -> MediaRotation.CW_180
        }

        LayoutRotation.CW_270 -> when (mediaRotation) {
            MediaRotation.CW_0 -> MediaRotation.CW_90
            MediaRotation.CW_90 -> MediaRotation.CW_180
            MediaRotation.CW_180 -> MediaRotation.CW_270
            MediaRotation.CW_270 -> MediaRotation.CW_0
            null -> MediaRotation.CW_90
        }
    }

class PlaylistPlayer(context: Context,
                     private val contentDir: File,
                     private val tag: String? = null) {
    /**
     * Listeners start as no-ops, so callbacks fire safely before the owner registers anything;
     * each setter replaces the single stored action.
     */
    private var onWaitingForContentChanged = {}
    private var onPlayingMediaChanged = {}
    private var onPlayingMediaCompleted = {}
    private var onPlayingTimeOffsetUpdated = {}
    private var onNextMediaPreloaded = {}

    fun setOnWaitingForContentChanged(action: () -> Unit) {
        onWaitingForContentChanged = action
    }

    fun setOnPlayingMediaChanged(action: () -> Unit) {
        onPlayingMediaChanged = action
    }

    fun setOnPlayingMediaCompleted(action: () -> Unit) {
        onPlayingMediaCompleted = action
    }

    fun setOnPlayingTimeOffsetUpdated(action: () -> Unit) {
        onPlayingTimeOffsetUpdated = action
    }

    fun setOnNextMediaPreloaded(action: () -> Unit) {
        onNextMediaPreloaded = action
    }

    /**
     * Read from the shared media clock, which images, web content and video offset updates all
     * drive.
     */
    val playingTimeOffset
    get() = mediaClock.timeOffset

    private val preferences = Preferences.getInstance(context)
    private val httpClient = OkHttpClient.Builder().useCustomSslSocketFactory().build()
    private val client = SignageClient(httpClient, preferences.serverUrl)

    private enum class SourceType {
        UNKNOWN, VIDEO, IMAGE, WEB_CONTENT
    }

    /**
     * Video sources whose codec reuse failed; preloadMedia refuses to queue these, so they are
     * only ever started fresh.
     */
    private var nonGapless = mutableSetOf<SequenceMediaSource>()
    inner class VideoPlayerListener : VideoPlayer.Listener {
        // With a 90 or 270 degree layout the view is rotated, so a 1920x1080 video is shown in a
        // 1080x1920 slot.
        override fun onVideoPlayerSizeChanged(vp: VideoPlayer, width: Int, height: Int) {
            // toggle width and height if a 90 or 270 degree display rotation is set
            vp.setDisplay(
                when (layoutRotation.xyTransposed()) {
                    false -> mediaDisplay?.showVideo(width, height, tag)
                    true -> mediaDisplay?.showVideo(height, width, tag)
                })
        }

        override fun onVideoPlayerForcedSurfaceCreation(vp: VideoPlayer) {
            vp.setDisplay(mediaDisplay?.showVideo(tag))
        }

        // Sets up transitions, then asks the player to run a callback five seconds before the end
        // (clamped to 0 for short clips). That callback preloads with the time that actually
        // remains; for a 30000 ms video it fires at 25000 ms and passes about 5000.
        override fun onVideoPlayerFirstFrame(vp: VideoPlayer) {
            setupVideoTransitions(vp)
            vp.postAtPosition(maxOf(vp.duration - PRELOAD_DELAY, 0L)) {
                preloadNext((vp.duration - vp.currentPosition).coerceAtLeast(0))
            }
        }

        // A file that reached completion is remembered as known-playable, so a later error on the
        // same file can be reported as a regression.
        override fun onVideoPlayerCompletion(vp: VideoPlayer) {
            onPlayingMediaCompleted()
            stopLoadingSpinner()
            (playingMedia?.source as? SequenceMediaFile)?.let {
                playableVideoFiles.add(it)
            }
            continueWithNext()
        }

        // The report is recorded only for files that once completed, and the file is dropped from
        // the set so it is reported once; playback then always skips to the next item.
        override fun onVideoPlayerError(vp: VideoPlayer, errorMessage:String?, errorCode:Int?) {
            if(errorMessage != null && errorCode != null) {
                AppLog.error("Media playback failed: $errorMessage with errorCode: $errorCode")
            }
            val playingSource = playingMedia?.source;
            if (playingSource !== null) {
                if(playableVideoFiles.contains(playingSource)) {
                    val exception = Exception("Media playback started to fail")
                    getCrashlytics().recordException(exception)
                    playableVideoFiles.remove(playingSource)
                }
            }
            next()
        }

        override fun onVideoPlayerBufferingStart(vp: VideoPlayer)
        {
            startLoadingSpinner()
        }

        override fun onVideoPlayerBufferingEnd(vp: VideoPlayer)
        {
            stopLoadingSpinner()
        }

        // While paused the clock is not resynced, so the paused position stays fixed.
        override fun onVideoPlayerTimeOffsetUpdated(vp: VideoPlayer)
        {
            if (!isPaused) {
                mediaClock.adjust(vp.timeOffset)
                onPlayingTimeOffsetUpdated()
            }
        }

        // Reports the failure locally and to the server, then blocks the source from gapless
        // queueing via nonGapless. It does not skip the current item.
        override fun onVideoPlayerReuseCodecError(vp: VideoPlayer, errorMessage: String) {
            AppLog.error("Tried reusing codec configuration and Media (${playingMedia?.source}) playback failed with error: $errorMessage")
            getCrashlytics().recordException(
                Exception("Codec Error when trying Gapless video transition (green screen issue) with media: ${playingMedia?.source}")
            )
            mainScope.launch {
                val playerId = preferences.playerId!!
                val report = PlayerError(PlayerErrorType.PLAYER_CRASH,
                    Date(),
                    "Device's Decoder failed when trying to reuse codec configuration",
                    "Media: ${playingMedia?.source}")
                client.sendError(playerId, report)
            }

            val source = playingMedia?.source
            if (source != null) {
                nonGapless.add(source)
            }
        }

        // A frozen picture restarts the codec service and moves on.
        override fun onVideoPlayerFrozenDetected(vp: VideoPlayer) {
            getCrashlytics().recordException(Exception("Media playback frozen"))
            restartMediaCodecSystemService()
            next()
        }
    }

    private val mainScope = MainScope()
    private var session = PlaylistSession()
    private var preloadedSession: PlaylistSession? = null

    /**
     * isPlaying means play was requested, which can be true while waiting for scheduled content;
     * isPaused only makes sense while isPlaying.
     */
    private var isPlaying = false
    private var playerJob: Job? = null
    private var scheduledMediaJob: Job? = null
    private var videoPlayerJob: Job? = null
    private var preloadJob: Job? = null
    private var loadingSpinnerJob: Job? = null
    private var stopAfterCurrent = false

    private val mediaClock = MediaClock()
    private val videoPlayerExo = VideoPlayerExo(context)
    /**
     * Only file sources are tracked, since only SequenceMediaFile entries are added on completion.
     */
    private val playableVideoFiles = mutableSetOf<SequenceMediaFile>()
    private val transitionAnimator = TransitionAnimator(mediaClock)
    /**
     * transitionIn is the previous item's outgoing transition, carried over in playMedia so one
     * transition spans the boundary between two items.
     */
    private var transitionIn: MediaTransition? = null
    private var transitionOut: MediaTransition? = null

    /**
     * The first callback advances playback when the alarm fires; the second recomputes the alarm
     * time from the session.
     */
    private val scheduledContentAlarm = Alarm(context, {
        next()
    }, {
        resetScheduledContentAlarm()
    })

    init {
        videoPlayerExo.setListener(VideoPlayerListener())
        transitionAnimator.setOnFadeColorAnimation { mediaDisplay?.setOverlayColor(it) }
    }

    var isPaused = false
    private set

    var playingMedia: SequenceMedia? = null
    private set
    var playingStartTime: LocalDateTime? = null
    private set

    var isWaitingForContent = false
    private set

    /**
     * If a media is being played "immediately", this property is true
     * and the playback does not follow seamlessly from one media to the next.
     */
    private var isPlayingImmediate = false

    /**
     * Item queued for gapless continuation, and the local time its session position was computed
     * for; resume reuses that time so schedule checks match the preload.
     */
    var preloadedMedia: SequenceMedia? = null
    private set
    var preloadedStartTime: LocalDateTime? = null
    private set

    private var conditionData = ConditionData()

    /**
     * New condition data can change when content next becomes playable, so an armed alarm is
     * re-targeted right away.
     */
    fun setConditionData(data: ConditionData) {
        conditionData = data
        if (scheduledContentAlarm.isActive) {
            resetScheduledContentAlarm()
        }
    }

    private var mediaDisplay: MediaDisplay? = null

    /**
     * Display and rotation may only change while stopped; check throws IllegalStateException
     * otherwise.
     */
    fun setMediaDisplay(display: MediaDisplay?) {
        check(!isPlaying)
        mediaDisplay = display
    }

    private var layoutRotation: LayoutRotation = LayoutRotation.CW_0

    fun setLayoutRotation(rotation: LayoutRotation) {
        check(!isPlaying)
        layoutRotation = rotation
    }

    /**
     * Signalled by stop and reset by play or playImmediate; waitTransitionAndStop suspends on it.
     */
    private val stoppedEvent = WaitableEvent()

    /**
     * Polls every second. When the current item is non-priority and any priority item is playable
     * now, it calls next(), and the session's priority-first adjustment then selects the priority
     * item. A null playingMedia (waiting for content) never triggers this, because null is not
     * equal to false.
     */
    fun startScheduledMediaLoop() {
        cancelScheduledMediaLoop()
        scheduledMediaJob = mainScope.launch {
            while (true) {
                val now = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())
                if (playingMedia?.priority == false &&
                    session.playlistHasPriorityScheduledNow(now, conditionData)) {
                    AppLog.info("Will Play Scheduled Priority Deployment, Cutting Off Media")
                    next()
                } else {
                    delay(1000)
                }

            }
        }
    }

    fun cancelScheduledMediaLoop() {
        scheduledMediaJob?.cancel()
        scheduledMediaJob = null
    }

    /**
     * Returns false when stopped or when no trigger matches. Otherwise it plays the triggered
     * media outside the session order; the session position is not moved, so continueWithNext
     * later resumes from where the playlist was.
     */
    fun handleTriggerEvent(event: TriggerEvent): Boolean {
        if (!isPlaying) return false

        val now = getLocalTime()
        val triggeredMedia = session.triggered(now, conditionData, event) ?: return false
        suspend()
        logTagged("Media '${triggeredMedia.source}' has been triggered")

        playMedia(triggeredMedia, now)
        return true
    }

    /**
     * reset rebuilds the session position, while update keeps it when the item order is unchanged;
     * both forget the known-playable files because the content may have changed.
     */
    fun reset(playlist: SequencePlaylist) {
        suspend()
        session.reset(playlist)
        playableVideoFiles.clear();
        if (isPlaying) {
            resume()
        }
    }

    fun update(playlist: SequencePlaylist) {
        suspend()
        session.update(playlist)
        playableVideoFiles.clear();
        if (isPlaying) {
            resume()
        }
    }

    /**
     * A second call while already playing only clears a pause and restarts both the video and the
     * clock.
     */
    fun play() {
        if (!isPlaying) {
            isPlaying = true
            stoppedEvent.reset()
            resume()
        } else if (isPaused) {
            isPaused = false
            videoPlayerExo.unpause()
            mediaClock.unpause()
        }
    }

    /**
     * Plays caller-chosen media at a given clock offset instead of following the playlist. A
     * timeOffset of Long.MAX_VALUE means no offset. A null media stops playback.
     */
    fun playImmediate(media: SequenceMedia?, nextMedia: SequenceMedia?, timeOffset: Long) {
        if (media == null) {
            stop()
            return
        }

        val nanoTime = System.nanoTime()

        // The requested continuation is already playing and its clock position is under 1000, so
        // the call is a duplicate and is ignored.
        if (nextMedia != null) {
            if (playingMedia == nextMedia) {
                val timeToContinuation = mediaClock.position(nanoTime)
                if (timeToContinuation < 1000) {
                    return
                }
            }
        }

        // Same item still playing: only resync the clock or video offset and, if needed, preload
        // the caller's next item. Web content whose requested offset has moved past half its
        // duration is instead restarted below.
        if (media == playingMedia && !webContentLooped(media, timeOffset)) {
            isPaused = false

            if (videoPlayerExo.isPlaying) {
                videoPlayerExo.adjustTimeOffset(timeOffset)
            } else {
                mediaClock.adjust(timeOffset)
            }

            if (nextMedia != null && preloadedMedia == null) {
                if (playingMedia?.source?.let { sourceType(it) } != SourceType.WEB_CONTENT) {
                    preloadMedia(nextMedia, null)
                }
            }
            return
        }

        // Converts the offset to how far the requested start lies from now in nanoseconds, then to
        // milliseconds. Example: timeOffset = nanoTime − 500000000 gives 500 ms. If that media is
        // already preloaded, the call returns and the preload takes over.
        val mediaClockOffset = if (timeOffset != Long.MAX_VALUE) {
            nanoTime - timeOffset
        } else 0L

        val msBeforeCompletion = mediaClockOffset / 1000000
        if (preloadedMedia == media && msBeforeCompletion < 1000) {
            return
        }

        // From here playback is in immediate mode, so continueWithNext plays the preloaded caller
        // media instead of advancing the session.
        suspend()
        isPlaying = true
        isPlayingImmediate = true
        isPaused = false
        stoppedEvent.reset()

        mediaClock.adjust(timeOffset)
        playMedia(media, getLocalTime())
    }

    /**
     * Durations are in ms and offsets in ns, hence ×1000000. With the default 10000 ms, a jump of
     * more than 5000000000 ns (5 s) counts as a loop.
     */
    private fun webContentLooped(media: SequenceMedia, offsetStartTime: Long): Boolean {
        if (media != playingMedia) return false
        if (playingMedia?.source?.let { sourceType(it) } != SourceType.WEB_CONTENT) return false
        val durationMs = (playingMedia!!.durationMs ?: 10000)
        return offsetStartTime - mediaClock.timeOffset > (durationMs * 1000000) / 2
    }

    fun pause() {
        if (!isPlaying) return
        if (isPaused) return

        isPaused = true
        videoPlayerExo.pause()
        mediaClock.pause()
    }

    /**
     * Signalling stoppedEvent last lets a suspended waitTransitionAndStop resume only after
     * playback is fully torn down.
     */
    fun stop() {
        if (!isPlaying) return

        isPlaying = false
        isPlayingImmediate = false
        isPaused = false
        suspend()
        mediaDisplay?.clear()
        stoppedEvent.signal()
    }

    /**
     * The jump runs on a copy, so a missing id leaves the live session unchanged. A pending
     * waitTransitionAndStop is satisfied here by stopping instead of resuming.
     */
    fun jump(mediaId: SequenceMediaId) {
        val newSession = session.copy()
        if (!newSession.jump(mediaId)) {
            AppLog.warn("Cannot jump to media $mediaId: media not found")
            return
        }
        suspend()
        session = newSession
        if (stopAfterCurrent) {
            stop()
        }
        if (isPlaying) {
            resume()
        }
    }

    /**
     * Sets the flag that makes the next continueWithNext or jump call stop(), then suspends until
     * stop signals. finally clears the flag even if the waiting coroutine is cancelled.
     */
    suspend fun waitTransitionAndStop() {
        if (!isPlaying) return

        try {
            stopAfterCurrent = true
            stoppedEvent.await()
        } finally {
            stopAfterCurrent = false
        }
    }

    fun next() {
        suspend()
        continueWithNext()
    }

    /**
     * After stepping back, resume uses the reverse adjustment, so unplayable items are skipped
     * backwards rather than forwards.
     */
    fun previous() {
        suspend()
        session.previous()
        if (isPlaying) {
            resume(reverse = true)
        }
    }

    fun destroy() {
        stop()
        mainScope.cancel()
        videoPlayerExo.destroy()
        transitionAnimator.destroy()
    }

    /**
     * Works on a session copy advanced to where playback will be after delayBeforeNext. Example:
     * at 12:00:00 with 5000 ms it checks schedules at 12:00:05. The copy is kept only if
     * preloadMedia accepted the item, so web content and blocked videos fall back to a normal
     * advance.
     */
    private fun preloadNext(delayBeforeNext: Long) {
        if (isPlayingImmediate) return // seamless playlist playback is not possible

        val newSession = session.copy()
        val nextPositionTime = getLocalTime().plus(delayBeforeNext, ChronoUnit.MILLIS)
        newSession.next()
        newSession.adjustPosition(nextPositionTime, conditionData)
        val media = newSession.media()

        if (media != null && preloadMedia(media, nextPositionTime)) {
            preloadedSession = newSession
            onNextMediaPreloaded()
        }
    }

    /**
     * In immediate mode the session is not touched; only a preloaded caller item, if any, is
     * played. In playlist mode the preloaded session replaces the live one, or the live one
     * advances one step.
     */
    private fun continueWithNext() {
        mediaClock.stop()

        if (isPlayingImmediate) {
            playingMedia = null
            playingStartTime = null
            if (stopAfterCurrent) {
                stop()
            }
            if (isPlaying) {
                val media = preloadedMedia
                if (media != null) {
                    preloadedMedia = null
                    playMedia(media, getLocalTime())
                }
            }
        } else {
            preloadedSession?.let {
                session = it
            } ?: session.next()
            if (stopAfterCurrent) {
                stop()
            }
            if (isPlaying) {
                resume()
            }
        }
    }

    /**
     * A preloaded session was already adjusted for its start time, so only a freshly advanced
     * session needs adjustPosition. The preload fields are cleared before playing because
     * playMedia may preload again.
     */
    private fun resume(reverse: Boolean = false) {
        val startTime = preloadedStartTime ?: getLocalTime()
        if (preloadedSession == null) {
            adjustPosition(startTime, reverse)
        }

        preloadedSession = null
        preloadedMedia = null
        preloadedStartTime = null

        val newMedia = session.media()
        if (newMedia != null) {
            playMedia(newMedia, startTime)
        } else {
            waitForScheduledContent(startTime)
        }
    }

    private fun adjustPosition(position: LocalDateTime, reverse: Boolean) {
        if (!reverse) {
            session.adjustPosition(position, conditionData)
        } else {
            session.adjustPositionReverse(position, conditionData)
        }
    }

    /**
     * Shared teardown before any new item. wasWaitingForContent is captured before the flag is
     * cleared, so the waiting listener fires only on a real change, while onPlayingMediaChanged
     * fires every time.
     */
    private fun suspend() {
        val wasWaitingForContent = isWaitingForContent

        preloadedSession = null
        mediaClock.stop()
        videoPlayerExo.stop()
        videoPlayerJob?.cancel()
        videoPlayerJob = null
        playerJob?.cancel()
        playerJob = null
        preloadJob?.cancel()
        preloadJob = null
        stopLoadingSpinner()
        scheduledContentAlarm.cancel()
        mediaDisplay?.clearPreloaded()
        playingMedia = null
        playingStartTime = null
        preloadedMedia = null
        preloadedStartTime = null
        isWaitingForContent = false
        onPlayingMediaChanged()
        if(wasWaitingForContent) {
            onWaitingForContentChanged();
        }
    }

    /**
     * The previous item's transitionOut becomes this item's transitionIn before transitionOut is
     * replaced. Unknown types are skipped with next().
     */
    private fun playMedia(media: SequenceMedia, startTime: LocalDateTime) {
        logTagged("Playing '${media.source}'...")

        playingMedia = media
        playingStartTime = startTime
        onPlayingMediaChanged()
        transitionIn = transitionOut
        transitionOut = media.transition

        when (sourceType(media.source)) {
            SourceType.VIDEO ->
                playVideo(
                    media.source,
                    media.durationMs,
                    media.rotation
                )
            SourceType.IMAGE -> playImage(media.source, media.durationMs ?: 10000)
            SourceType.WEB_CONTENT -> playWebContent(
                media.source,
                media.durationMs ?: 10000
            )
            SourceType.UNKNOWN -> {
                AppLog.error("Unknown file type")
                next()
            }
        }
    }

    /**
     * Returns false for videos in nonGapless, web content and unknown types, leaving
     * preloadedMedia unset; only accepted items record the media and start time.
     */
    private fun preloadMedia(media: SequenceMedia, preloadTime: LocalDateTime?): Boolean {
        when (sourceType(media.source)) {
            SourceType.VIDEO ->{
                if(!nonGapless.contains(media.source)) {
                    AppLog.info("Preloading Video ${media.id} ${media.label}");
                    preloadVideo(media.source, media.durationMs, media.rotation)
                }else{
                    return false;
                }
            }
            SourceType.IMAGE ->
            {
                AppLog.info("Preloading Image ${media.id} ${media.label}");
                preloadImage(media.source)
            }
            else -> return false
        }
        preloadedMedia = media
        preloadedStartTime = preloadTime
        return true
    }

    /**
     * Only URL sources get an explicit duration; files play to their natural end. If the player
     * already holds a different URL, the preload did not match and this throws inside the job. An
     * empty player starts fresh at the clock offset, and a matching queued URL is started with
     * playQueued.
     */
    private fun playVideo(
        source: SequenceMediaSource,
        duration: Long?,
        mediaRotation: MediaRotation?
    ) {
        videoPlayerJob?.cancel()
        videoPlayerJob = mainScope.launch {
            val url = sourceUrl(source)
            val playbackDuration = if (source is SequenceMediaUrl) duration else null
            val rotation = combine(layoutRotation, mediaRotation)
            mediaDisplay?.releaseWebContent()
            if (videoPlayerExo.currentUrl != url) {
                if (videoPlayerExo.currentUrl != null) {
                    throw IllegalStateException("Wrong video has been preloaded")
                }
                videoPlayerExo.play(url, playbackDuration, rotation, mediaClock.timeOffset)
            } else if (!videoPlayerExo.isPlaying) {
                videoPlayerExo.playQueued()
            }
            if (isPaused) {
                videoPlayerExo.pause()
            }
            // Clearing the job marks the play call as done, which a pending preloadVideo waits on
            // with join before queueing.
            videoPlayerJob = null
        }
    }

    /**
     * Queueing waits for any running playVideo job, so the next URL is queued only after the
     * current one has been handed to the player. It always reports success.
     */
    private fun preloadVideo(
        source: SequenceMediaSource,
        duration: Long?,
        mediaRotation: MediaRotation?
    ): Boolean {
        val url = sourceUrl(source)
        val dur = if (source is SequenceMediaUrl) duration else null
        val rotation = combine(layoutRotation, mediaRotation)
        preloadJob?.cancel()
        preloadJob = mainScope.launch {
            videoPlayerJob?.join()
            videoPlayerExo.queue(url, dur, rotation)
        }
        return true
    }

    /**
     * A pending image preload is cancelled because the display is about to show this image. A null
     * result (no display) is not treated as failure.
     */
    private fun playImage(source: SequenceMediaSource, durationMs: Long) {
        preloadJob?.cancel()
        preloadJob = null
        playerJob?.cancel()

        playerJob = mainScope.launch {
            startLoadingSpinner()

            val ok = mediaDisplay?.showImage(sourcePath(source), tag)
            stopLoadingSpinner()

            if (ok == false) {
                AppLog.error("Cannot decode image file")
                next()
                return@launch
            }

            // In immediate mode playImmediate has already set the clock, so only playlist playback
            // starts or holds it here.
            if (!isPlayingImmediate) {
                if (!isPaused) {
                    mediaClock.start()
                } else {
                    mediaClock.stop()
                }
                onPlayingTimeOffsetUpdated()
            }

            transitionAnimator.transitionIn(0, transitionIn)
            transitionAnimator.transitionOut(durationMs, transitionOut)

            // Example for a 10000 ms image: wait until 5000 ms, preload with the roughly 5000 ms
            // left, then complete at 10000 ms. Using the clock means a pause also delays both
            // steps.
            mediaClock.waitUntilPosition(durationMs - PRELOAD_DELAY)
            preloadNext(durationMs - mediaClock.position())

            mediaClock.waitUntilPosition(durationMs)
            onPlayingMediaCompleted()
            playerJob = null
            continueWithNext()
        }
    }

    private fun preloadImage(source: SequenceMediaSource): Boolean {
        preloadJob?.cancel()
        preloadJob = mainScope.launch {
            mediaDisplay?.preloadImage(sourcePath(source), tag)
        }
        return true
    }

    /**
     * Unlike images, the duration is a plain delay that ignores the clock and pause, and no next
     * item is preloaded.
     */
    private fun playWebContent(source: SequenceMediaSource, durationMs: Long) {
        playerJob?.cancel()
        playerJob = mainScope.launch {
            startLoadingSpinner()
            mediaDisplay?.showWebContent(sourceUrl(source), tag)
            stopLoadingSpinner()

            if (!isPlayingImmediate) {
                if (!isPaused) {
                    mediaClock.start()
                } else {
                    mediaClock.stop()
                }
                onPlayingTimeOffsetUpdated()
            }

            transitionAnimator.transitionIn(0, transitionIn)
            transitionAnimator.transitionOut(durationMs, transitionOut)

            delay(durationMs)
            onPlayingMediaCompleted()
            playerJob = null
            continueWithNext()
        }
    }

    /**
     * Shows an empty display and flags waiting. The alarm is armed only when the session reports a
     * future start; with none, playback stays idle until something else calls next, reset or
     * update.
     */
    private fun waitForScheduledContent(time: LocalDateTime) {
        mediaDisplay?.clear()
        playingMedia = null
        playingStartTime = null
        isWaitingForContent = true
        onPlayingMediaChanged()
        onWaitingForContentChanged()

        val nextRestartTime = session.restartTime(time, conditionData)
        if (nextRestartTime == null) {
            logTagged("No content scheduled")
            return
        }

        logTagged("Next media scheduled at ${nextRestartTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}")
        scheduledContentAlarm.set(nextRestartTime.atZone(ZoneId.systemDefault()).toInstant())
    }

    /**
     * A null restart time is passed through, so the alarm is set with null when nothing is
     * scheduled.
     */
    private fun resetScheduledContentAlarm() {
        val triggerTime = session.restartTime(getLocalTime(), conditionData)
        scheduledContentAlarm.set(triggerTime?.atZone(ZoneId.systemDefault())?.toInstant())
    }

    private fun setupVideoTransitions(vp: VideoPlayer) {
        transitionAnimator.transitionIn(0, transitionIn)
        transitionAnimator.transitionOut(vp.duration, transitionOut)
    }

    /**
     * A spinner is shown only if loading lasts longer than 500 ms; a second start while one is
     * pending is ignored.
     */
    private fun startLoadingSpinner() {
        if (loadingSpinnerJob != null) return
        loadingSpinnerJob = MainScope().launch {
            delay(LOADING_SPINNER_DELAY)
            mediaDisplay?.setLoadingSpinnerVisible(true)
            loadingSpinnerJob = null
        }
    }

    private fun stopLoadingSpinner() {
        loadingSpinnerJob?.cancel()
        loadingSpinnerJob = null
        mediaDisplay?.setLoadingSpinnerVisible(false)
    }

    /**
     * Order matters: rtsp URLs and stream manifests count as video before the MIME check. An image
     * URL, such as a .png link, is not IMAGE because images must be files, so it falls through to
     * WEB_CONTENT. Any other URL is web content; an unrecognised file is UNKNOWN.
     */
    private fun sourceType(source: SequenceMediaSource): SourceType {
        val isUrl = source is SequenceMediaUrl
        val scheme = (source as? SequenceMediaUrl)?.let { Uri.parse(it.url).scheme }

        val extension = sourceExtension(source).lowercase(Locale.ROOT)
        val mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""

        return when {
            scheme == "rtsp" -> SourceType.VIDEO
            extension == "sdp" || extension == "m3u8" || extension == "mpd" -> SourceType.VIDEO
            mediaType.startsWith("video/") -> SourceType.VIDEO
            mediaType.startsWith("image/") && !isUrl -> SourceType.IMAGE
            mediaType == "text/html" -> SourceType.WEB_CONTENT
            isUrl -> SourceType.WEB_CONTENT
            else -> SourceType.UNKNOWN
        }
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or no path;
     * "a/b.tar.gz" gives "gz".
     */
    private fun sourceExtension(source: SequenceMediaSource): String {
        val name = when (source) {
            is SequenceMediaFile -> source.filename
            is SequenceMediaUrl -> Uri.parse(source.url).path
        } ?: return ""

        return name.substringAfterLast('.', "")
    }

    /**
     * For files the smart-cast resolves to the SequenceMediaFile overload below, which resolves
     * the name inside contentDir.
     */
    private fun sourcePath(source: SequenceMediaSource): String {
        return when (source) {
            is SequenceMediaFile -> sourcePath(source)
            is SequenceMediaUrl -> source.url
        }
    }

    private fun sourcePath(source: SequenceMediaFile): String {
        return File(contentDir, source.filename).path
    }

    private fun sourceUrl(source: SequenceMediaSource): String {
        return when (source) {
            is SequenceMediaFile -> {
                val path = sourcePath(source)
                Uri.fromFile(File(path)).toString()
            }
            is SequenceMediaUrl -> source.url
        }
    }

    private fun logTagged(msg: String) {
        tag?.let {
            AppLog.info("[$it] $msg")
        } ?: AppLog.info(msg)
    }
}
