package com.melnetix.androidplayer

import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.Mutex

/**
 * Checks if the browser home page or any browser trigger page is a portal.
 */
internal fun Sequence.hasPortal(): Boolean {
    // True if the home page or at least one trigger page is a portal.
    return browser.homePage is BrowserPortal || browserTriggers.any { it.page is BrowserPortal }
}

internal fun totalBytes(resources: List<SequenceResource>): Long {
    // Resources without a known size count as zero bytes.
    return resources.sumOf { it.size ?: 0L }
}

/**
 * Any result other than OK, including UP_TO_DATE, goes to onError. Since onError returns Nothing,
 * the caller cannot continue past it.
 */
internal inline fun PlayerContentResult.or(onError: (PlayerContentResult) -> Nothing) {
    if (this != PlayerContentResult.OK) {
        onError(this)
    }
}

internal fun playerContentResult(error: FetchSequenceResult.Error): PlayerContentResult {
    return when (error) {
        is FetchSequenceResult.ConnectionFailed -> PlayerContentResult.CONNECTION_FAILED
        is FetchSequenceResult.InvalidPlayerId -> PlayerContentResult.INVALID_PLAYER_ID
        is FetchSequenceResult.ServerError -> PlayerContentResult.ERROR
    }
}

internal fun writeFile(file: File, bytes: ByteArray): Boolean {
    return try {
        // Creates missing parent directories first. IO failures are logged and returned as false
        // instead of thrown.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        true
    } catch (e: IOException) {
        AppLog.error("Cannot write file '${file.path}': $e")
        false
    }
}

internal tailrec fun existingFileOrParent(file: File): File? {
    // Walks up the path until something exists. Returns null once the root is passed with nothing
    // found.
    return if (file.exists()) file else existingFileOrParent(file.parentFile ?: return null)
}

internal inline fun <T> Mutex.withLockOrThrow(crossinline action: () -> T): T {
    // Fails immediately instead of suspending, so overlapping calls throw IllegalStateException.
    check(tryLock()) { "Mutex already taken" }
    return try {
        action()
    } finally {
        unlock()
    }
}
