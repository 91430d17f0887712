/*
 * Keeps a signage sequence, an optional portal and their resource files on disk, each with a
 * staging copy. Updates are fetched into staging, the sequence and portal as files and the
 * resources through two DownloadStores, and are only moved into place by a commit, so the
 * committed files stay in use while a download runs or after it fails. Each of reset,
 * tryFetchUpdate, commitUpdate and verify takes a Mutex with tryLock and throws
 * IllegalStateException if another one is running, instead of waiting. Progress is published as
 * immutable snapshots: download callbacks add to an atomic counter and post to a main-looper
 * handler, which folds a burst of messages into one update.
 */
package com.melnetix.androidplayer

import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.atomic.AtomicLong

/**
 * Checks if the browser home page or any browser trigger page is a portal.
 */
internal fun Sequence.hasPortal(): Boolean {
    // True when the home page or any trigger page is a BrowserPortal; with no triggers, only the
    // home page is checked.
    return browser.homePage is BrowserPortal || browserTriggers.any { it.page is BrowserPortal }
}

internal fun totalBytes(resources: List<SequenceResource>): Long {
    // Resources with an unknown size count as zero bytes, and an empty list gives 0.
    return resources.sumOf { it.size ?: 0L }
}

/**
 * onError returns Nothing, so it must throw or, since it is inlined, return from the caller; an OK
 * result skips it.
 */
internal inline fun PlayerContentResult.or(onError: (PlayerContentResult) -> Nothing) {
    if (this != PlayerContentResult.OK) {
        onError(this)
    }
}

internal fun playerContentResult(error: FetchSequenceResult.Error): PlayerContentResult {
    // Maps each fetch error kind to the matching result; server errors become the generic ERROR.
    return when (error) {
        is FetchSequenceResult.ConnectionFailed -> PlayerContentResult.CONNECTION_FAILED
        is FetchSequenceResult.InvalidPlayerId -> PlayerContentResult.INVALID_PLAYER_ID
        is FetchSequenceResult.ServerError -> PlayerContentResult.ERROR
    }
}

internal fun writeFile(file: File, bytes: ByteArray): Boolean {
    // Creates missing parent directories first; an IOException is logged and reported as false,
    // while other exceptions propagate.
    return try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        true
    } catch (e: IOException) {
        AppLog.error("Cannot write file '${file.path}': $e")
        false
    }
}

internal tailrec fun existingFileOrParent(file: File): File? {
    // Walks up the path until something exists: for /a/b/c where only /a exists, the result is /a,
    // and it is null once no parent is left.
    return if (file.exists()) file else existingFileOrParent(file.parentFile ?: return null)
}

internal inline fun <T> Mutex.withLockOrThrow(crossinline action: () -> T): T {
    // Fails at once with IllegalStateException when the mutex is held, instead of suspending; the
    // lock is released even if action throws.
    check(tryLock()) { "Mutex already taken" }
    return try {
        action()
    } finally {
        unlock()
    }
}

/**
 * Manages loading, updating and reading sequence and associated content files.
 *
 * @param client Signage client
 * @param sequenceFile Local sequence file
 * @param stagingSequenceFile Downloaded sequence temp file
 * @param portalFile Portal file
 * @param stagingPortalFile Downloaded portal temp file
 * @param contentDir Content dir path
 * @param stagingContentDir Downloaded content temp dir path
 * @param portalDir Portal dir path
 * @param stagingPortalDir Downloaded portal temp dir path
 */
internal class PlayerContent(
    private val client: SignageClient,
    private val sequenceFile: File,
    private val stagingSequenceFile: File,
    private val portalFile: File,
    private val stagingPortalFile: File,
    private val contentDir: File,
    stagingContentDir: File,
    portalDir: File,
    stagingPortalDir: File
) {
    /**
     * Committed sequence, loaded at construction and replaced by commits; null while no content
     * exists.
     */
    var sequence: Sequence? = null
        private set
    private var portal: Portal? = null
    /**
     * Non-null only while a newer sequence has been written to the staging file and not yet
     * committed.
     */
    var stagingSequence: Sequence? = null
        private set

    /**
     * Returns true if all sequence files are accounted for.
     */
    var complete: Boolean = false
        private set

    var progress: PlayerContentProgress? = null
        private set

    private var onProgressChanged: () -> Unit = { }

    private val mutex = Mutex()
    private var stagingPortal: Portal? = null
    /**
     * Set by checkForUpdates after a successful staged download; commitUpdate requires it, and
     * commitAll clears it.
     */
    private var updateReady: Boolean = false
    private val contentFiles: DownloadStore = DownloadStore(client, contentDir, stagingContentDir)
    private val portalFiles: DownloadStore = DownloadStore(client, portalDir, stagingPortalDir)
    /**
     * Bytes counted since the last setProgressTotal; written by download callbacks and read on the
     * main looper.
     */
    private val progressCounter: AtomicLong = AtomicLong()
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Drops other queued messages so that a burst of increments produces a single update.
            removeCallbacksAndMessages(null)

            if (progress != null) {
                val counterValue = progressCounter.get()
                val type = progress!!.type
                val current = progress!!.current
                val total = progress!!.total

                // A count past the announced total turns progress into 0 of 0, and only once,
                // since the total is then 0; otherwise progress changes only when the count
                // differs. For example, total 1000 with count 400 gives 400 of 1000, and count
                // 1200 gives 0 of 0.
                when {
                    counterValue > total -> {
                        if (total != 0L)
                            setProgress(type, 0, 0)
                    }
                    current != counterValue -> setProgress(type, counterValue, total)
                }
            }
        }
    }

    init {
        // A missing or unparsable sequence leaves sequence null; the portal file is read only when
        // the sequence uses a portal.
        if (sequenceFile.exists()) {
            AppLog.info("Loading sequence file...")

            sequence = parseSequence(sequenceFile)

            if (sequence != null && sequence!!.hasPortal() && portalFile.exists())
                portal = parsePortal(portalFile)
        }
    }

    fun setOnProgressChanged(callback: () -> Unit) {
        onProgressChanged = callback
    }

    /**
     * Deletes all files and clears state.
     */
    fun reset() {
        // Same guard as the other entry points: a concurrent call throws instead of waiting.
        if (!mutex.tryLock())
            throw IllegalStateException("Mutex already taken")

        try {
            deleteEverything()
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Deletes all files and clears state, then re-downloads fresh copies.
     */
    suspend fun reset(playerId: String): PlayerContentResult {
        if (!mutex.tryLock())
            throw IllegalStateException("Mutex already taken")

        return try {
            // Everything is deleted before fetching, so a failed fetch leaves no content at all
            // rather than the old content.
            withProgress(PlayerContentProgressType.DOWNLOADING) {
                deleteEverything()
                fetch(playerId)
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Checks for updates and downloads them into staging if available.
     * @param playerId Player id
     * @throws IllegalStateException Another open method is being called (thread safety)
     */
    suspend fun tryFetchUpdate(playerId: String): PlayerContentResult {
        if (!mutex.tryLock())
            throw IllegalStateException("Mutex already taken")

        return try {
            withProgress(PlayerContentProgressType.CHECKING_FOR_UPDATES) {
                checkForUpdates(playerId)
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Commits version staged by [tryFetchUpdate].
     * @return True if committed
     * @throws IllegalStateException No ready version or another method is being called
     */
    fun commitUpdate(): Boolean {
        if (!mutex.tryLock())
            throw IllegalStateException("Mutex already taken")

        return try {
            // check throws IllegalStateException when no update was staged, and finally still
            // releases the lock.
            check(updateReady)

            // When the commit fails, complete and updateReady keep their earlier values.
            if (!commitAll())
                return false

            AppLog.info("Content updated")
            return true
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Verifies downloaded files.
     * @param playerId Player id
     * @throws IllegalStateException Another open method is being called (thread safety)
     */
    suspend fun verify(playerId: String) {
        if (!mutex.tryLock())
            throw IllegalStateException("Mutex already taken")

        try {
            // There is nothing to verify without a committed sequence, and verifyAll relies on one
            // being present.
            if (sequence == null)
                return

            withProgress(PlayerContentProgressType.VERIFYING) {
                verifyAll(playerId)
            }
        } finally {
            mutex.unlock()
        }
    }

    private fun deleteEverything() {
        sequenceFile.delete()
        stagingSequenceFile.delete()
        portalFile.delete()
        stagingPortalFile.delete()
        contentFiles.deleteAll()
        portalFiles.deleteAll()

        sequence = null
        portal = null
        stagingSequence = null
        stagingPortal = null
        complete = false
        updateReady = false
    }

    private suspend fun fetch(playerId: String): PlayerContentResult {
        AppLog.info("Fetching content...")

        // The portal is fetched after the sequence because fetchPortal checks the staged sequence
        // for a portal; resources for the staged versions are downloaded before commitAll moves
        // everything into place.
        fetchSequence(playerId).let { if (it != PlayerContentResult.OK) return it }
        fetchPortal(playerId).let { if (it != PlayerContentResult.OK) return it }

        if (!downloadResources(stagingSequence, stagingPortal))
            return PlayerContentResult.ERROR

        if (!commitAll())
            return PlayerContentResult.ERROR

        AppLog.info("Content is complete")
        return PlayerContentResult.OK
    }

    private suspend fun checkForUpdates(playerId: String): PlayerContentResult {
        AppLog.info("Checking for content updates...")
        // Cleared first, so a failed check leaves no earlier staged update marked as ready.
        updateReady = false

        fetchSequence(playerId).let { if (it != PlayerContentResult.OK) return it }
        fetchPortal(playerId).let { if (it != PlayerContentResult.OK) return it }

        // UP_TO_DATE only when neither the sequence nor the portal changed; if only one changed,
        // the other is passed as null and contributes no files to download.
        if (stagingSequence == null && stagingPortal == null) {
            AppLog.info("Content is up to date")
            return PlayerContentResult.UP_TO_DATE
        }

        // Progress switches from checking to downloading before the resource download starts.
        setProgressType(PlayerContentProgressType.DOWNLOADING)

        if (!downloadResources(stagingSequence, stagingPortal))
            return PlayerContentResult.ERROR

        AppLog.info("Content update ready")
        updateReady = true
        return PlayerContentResult.OK
    }

    private suspend fun fetchSequence(playerId: String): PlayerContentResult {
        // The committed serial goes with the request. For example, with serial 7 committed, a
        // response with serial 8 is staged, while serial 7 or an up-to-date answer clears any
        // staging file left over.
        when (val result = client.fetchSequence(playerId, sequence?.serial)) {
            is FetchSequenceResult.Error -> return playerContentResult(result)
            is FetchSequenceResult.UpToDate -> {}
            is FetchSequenceResult.Ok -> {
                // Unparsable bytes give ERROR without touching staging.
                val sequence = parseSequence(result.sequenceBytes) ?: return PlayerContentResult.ERROR

                if (this.sequence == null || sequence.serial != this.sequence!!.serial) {
                    // Sequence has been updated
                    if (!writeFile(stagingSequenceFile, result.sequenceBytes))
                        return PlayerContentResult.ERROR

                    stagingSequence = sequence
                    return PlayerContentResult.OK
                }

                // No update
            }
        }

        stagingSequenceFile.delete()
        stagingSequence = null
        return PlayerContentResult.OK
    }

    private suspend fun fetchPortal(playerId: String): PlayerContentResult {
        // Prefers the staged sequence, since it is the version about to be committed; when there
        // is no portal, any staged portal is discarded.
        if ((stagingSequence ?: sequence)?.hasPortal() != true) {
            stagingPortalFile.delete()
            stagingPortal = null
            return PlayerContentResult.OK
        }

        // Missing or unparsable bytes give ERROR, and a portal equal to the committed one is not
        // staged.
        val contentBytes = client.fetchPortal(playerId) ?: return PlayerContentResult.ERROR
        val fetched = parsePortal(contentBytes) ?: return PlayerContentResult.ERROR

        if (fetched != portal) {
            if (!writeFile(stagingPortalFile, contentBytes))
                return PlayerContentResult.ERROR

            stagingPortal = fetched
        } else {
            stagingPortalFile.delete()
            stagingPortal = null
        }

        return PlayerContentResult.OK
    }

    /**
     * The sequence is committed before the portal so that commitPortal sees the new sequence's
     * portal setting, and resources come last. The first failure stops the chain and leaves
     * complete and updateReady unchanged.
     */
    private fun commitAll(): Boolean {
        if (!commitSequence())
            return false

        if (!commitPortal())
            return false

        if (!commitResources())
            return false

        complete = true
        updateReady = false
        return true
    }

    private fun commitSequence(): Boolean {
        if (stagingSequence != null) {
            if (!moveFile(stagingSequenceFile, sequenceFile))
                return false

            sequence = stagingSequence
            stagingSequence = null
        }

        return true
    }

    private fun commitPortal(): Boolean {
        if (stagingPortal != null) {
            if (!moveFile(stagingPortalFile, portalFile))
                return false

            portal = stagingPortal
            stagingPortal = null
        } else if (sequence?.hasPortal() != true) {
            stagingPortalFile.delete()
            portalFile.delete()
            portal = null
        }

        return true
    }

    private fun commitResources(): Boolean {
        // Needs a committed sequence, since sequence!! is read below. Staged files are committed
        // before keepOnly trims each store to the current file lists, and a sequence without a
        // portal leaves the portal store empty.
        if (!contentFiles.commit())
            return false

        // Remove unnecessary files
        contentFiles.keepOnly(sequence!!.files)

        if (!portalFiles.commit())
            return false

        // Remove unnecessary files
        portalFiles.keepOnly(portal?.files ?: listOf())

        return true
    }

    private suspend fun verifyAll(playerId: String) {
        AppLog.info("Verifying content...")

        // When the sequence needs a portal and none is committed, the portal is fetched and
        // committed before resources are checked; a failed commit stops verification with complete
        // unchanged.
        if (sequence!!.hasPortal() && portal == null) {
            AppLog.info("Fetching missing portal file...")
            fetchPortal(playerId)

            if (!commitPortal())
                return
        }

        if (!verifyResources())
            return

        AppLog.info("Content is complete")
        // complete becomes true only after every resource has verified or been downloaded again.
        complete = true
    }

    private suspend fun verifyResources(): Boolean {
        // For progress
        val totalFiles = (sequence?.files ?: listOf()) + (portal?.files ?: listOf())
        setProgressTotal(totalBytes(totalFiles))

        var valid = contentFiles.verify(sequence?.files ?: listOf()) { amount ->
            incrementProgress(amount)
        }

        // valid comes last in the condition so that the portal store is verified even after the
        // content store has failed.
        valid = portalFiles.verify(portal?.files ?: listOf()) { amount ->
            incrementProgress(amount)
        } && valid

        if (!valid) {
            AppLog.info("Downloading missing content...")

            // Resources that failed verification are downloaded again and then committed.
            if (!downloadResources(sequence, portal))
                return false

            if (!commitResources())
                return false
        }

        return true
    }

    private suspend fun downloadResources(sequence: Sequence?, portal: Portal?): Boolean {
        // Only the resources returned by prepareDownload count toward the space check and the
        // progress total. Content is downloaded before portal files, and the first failure stops
        // the download.
        val contentDownloads = contentFiles.prepareDownload(sequence?.files ?: listOf())
        val portalDownloads = portalFiles.prepareDownload(portal?.files ?: listOf())

        val downloadSize = totalBytes(contentDownloads + portalDownloads)

        if (!checkFreeSpace(downloadSize))
            return false

        setProgressTotal(downloadSize)

        if (!contentFiles.download(contentDownloads) { amount -> incrementProgress(amount) })
            return false

        if (!portalFiles.download(portalDownloads) { amount -> incrementProgress(amount) })
            return false

        return true
    }

    private fun checkFreeSpace(downloadSize: Long): Boolean {
        // The check is skipped when no ancestor of the content directory exists. One manufacturer
        // gets 500 MB reserved and all others 100 MB: with 1000 MB usable and 100 MB reserved, 900
        // MB remain, so a 950 MB download fails and logs 950 MB required, 900 MB available. A
        // negative remainder is logged as 0.
        val existingPath = existingFileOrParent(contentDir) ?: return true
        val reserved: Long = when {
            Build.MANUFACTURER == "Amazon" -> 500L * 1024L * 1024L
            else -> 100L * 1024L * 1024L
        }
        val availableSpace = existingPath.usableSpace - reserved
        val valid = downloadSize <= availableSpace

        if (!valid) {
            val required = downloadSize / 1024L / 1024L
            val available = maxOf(availableSpace / 1024L / 1024L, 0L)

            AppLog.error("Cannot download content: Not enough free space ($required MB required, $available MB available)")
        }

        return valid
    }

    /**
     * Inlined, so action may suspend; progress is cleared in finally even when action throws or
     * returns early.
     */
    private inline fun <T> withProgress(type: PlayerContentProgressType, action: () -> T): T {
        try {
            setProgressType(type)
            return action()
        } finally {
            clearProgress()
        }
    }

    private fun setProgressType(type: PlayerContentProgressType) {
        setProgress(type, 0, 0)
    }

    private fun setProgressTotal(total: Long) {
        // Restarts the byte counter; needs an active progress from withProgress, since progress!!
        // is read.
        progressCounter.set(0)
        setProgress(progress!!.type, 0, total)
    }

    internal fun incrementProgress(value: Long) {
        // The add is atomic and the handler applies the count on the main looper, so download
        // callbacks can call this from their own thread.
        progressCounter.getAndAdd(value)
        progressHandler.sendMessage(Message.obtain())
    }

    private fun setProgress(type: PlayerContentProgressType, current: Long, total: Long) {
        // Each change publishes a new snapshot and then notifies the listener.
        progress = PlayerContentProgress(type, current, total)
        onProgressChanged.invoke()
    }

    private fun clearProgress() {
        progress = null
        onProgressChanged.invoke()
    }
}
