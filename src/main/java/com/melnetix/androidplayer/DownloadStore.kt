/*
 * Downloads sequence resources into a staging directory, verifies each staged file, and moves the
 * staged set into the live directory. A caller runs prepareDownload to get the resources that are
 * verified neither live nor in staging, passes that list to download, and calls commit only after
 * download returns true. Downloads run at most four at a time, and one failure cancels the rest.
 * The top-level helpers stream copies with per-chunk progress, compute MD5 hashes, clean up files,
 * and fan work out over coroutines.
 */
package com.melnetix.androidplayer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Semaphore

class DownloadStore(
    private val client: SignageClient,
    path: File,
    stagingPath: File
) {
    private val directory = ResourceDirectory(path)
    private val stagingDirectory = ResourceDirectory(stagingPath)

    suspend fun verify(
        resources: List<SequenceResource>,
        onProgress: (Long) -> Unit = {}
    ): Boolean = directory.verify(resources, onProgress)

    /**
     * verify must run before verifiedResources is read. For example, with A, B and C requested, A
     * verified live and B verified in staging, missing is B and C and only C is returned. keepOnly
     * gets the whole missing set, not just C.
     */
    suspend fun prepareDownload(resources: List<SequenceResource>): List<SequenceResource> {
        directory.verify(resources)
        val missing = resources - directory.verifiedResources

        stagingDirectory.verify(missing)
        val toDownload = missing - stagingDirectory.verifiedResources
        stagingDirectory.keepOnly(missing)
        return toDownload
    }

    suspend fun download(
        downloadList: List<SequenceResource>,
        onProgress: (Long) -> Unit = {}
    ): Boolean = runCancellable {
        // Inside this lambda, cancel() targets the job that runCancellable launched, so every
        // sibling download stops too and runCancellable returns false.
        downloadList.parallelForEach(maxParallel = MAX_PARALLEL_DOWNLOADS) { resource ->
            // A single failed download aborts the whole batch
            if (!download(resource, onProgress)) {
                cancel()
            }
        }
    }

    /**
     * The staged files only reach the live directory here, after a successful download batch.
     */
    fun commit(): Boolean = stagingDirectory.moveResourcesTo(directory)

    fun keepOnly(resources: List<SequenceResource>) {
        directory.keepOnly(resources)
    }

    fun deleteAll() {
        directory.deleteAll()
        stagingDirectory.deleteAll()
    }

    /**
     * The finally block deletes the staged file unless verification passed. This also covers a
     * missing stream, an IOException and cancellation, so no partial or bad file is left for the
     * next prepareDownload. CancellationException is rethrown so the cancellation still reaches
     * the coroutine.
     */
    private suspend fun download(
        resource: SequenceResource,
        onProgress: (Long) -> Unit = {}
    ): Boolean {
        AppLog.info("Downloading '${resource.filename}'...")
        val destination = stagingDirectory.file(resource)
        var succeeded = false
        try {
            val downloaded = downloadUrl(resource.url, destination, onProgress)
            if (!downloaded) return false

            succeeded = stagingDirectory.verify(resource)
            if (succeeded) {
                AppLog.info("Download of '${resource.filename}' completed")
            } else {
                AppLog.error("Download of '${resource.filename}' failed: MD5 mismatch")
            }
            return succeeded
        } catch (exception: IOException) {
            AppLog.error("Download of '${resource.filename}' failed: $exception")
            return false
        } catch (exception: CancellationException) {
            AppLog.warn("Download of '${resource.filename}' cancelled")
            throw exception
        } finally {
            if (!succeeded) destination.delete()
        }
    }

    private suspend fun downloadUrl(
        url: String,
        destination: File,
        onProgress: (Long) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        // A null stream from the client counts as a failed download rather than an error.
        val inputStream = client.downloadContent(url) ?: return@withContext false
        inputStream.use { input ->
            destination.parentFile?.mkdirs()
            FileOutputStream(destination).use { output ->
                copy(input, output, onProgress)
            }
        }
        true
    }
}

private const val MAX_PARALLEL_DOWNLOADS = 4

/**
 * Returns null if the file cannot be read. onProgress gets the size of each chunk, not a running
 * total: a 20480-byte file reports 8192, 8192 and 4096.
 */
fun computeMd5(file: File, onProgress: (Long) -> Unit = {}): String? {
    try {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(8 * 1024)
        FileInputStream(file).use { input ->
            var bytesRead = input.read(buffer)
            while (bytesRead >= 0) {
                digest.update(buffer, 0, bytesRead)
                onProgress(bytesRead.toLong())
                bytesRead = input.read(buffer)
            }
        }
        return digest.digest().toHexString()
    } catch (e: IOException) {
        AppLog.error("Cannot verify file '${file.path}': $e")
        return null
    }
}

/**
 * Progress is reported per chunk, like computeMd5, so a caller can add the two kinds of progress
 * into one counter.
 */
suspend fun copy(src: InputStream, dst: OutputStream, onProgress: (Long) -> Unit = {}) {
    withContext(Dispatchers.IO) {
        val buffer = ByteArray(8 * 1024)
        var bytesRead = src.read(buffer)
        while (bytesRead >= 0) {
            dst.write(buffer, 0, bytesRead)
            onProgress(bytesRead.toLong())
            bytesRead = src.read(buffer)
            // Lets the copy be cancelled between chunks
            yield()
        }
    }
}

/**
 * Bottom-up order removes files before their directory is checked for emptiness, so emptied
 * directories go in the same pass. rootDir itself is never deleted. File equality compares paths,
 * so entries in keepList must use the same path form as the walk from rootDir.
 */
fun cleanDirectory(rootDir: File, keepList: Iterable<File>) {
    val filterSet = keepList.toHashSet()
    rootDir.walkBottomUp().forEach { entry ->
        if (entry.isDirectory) {
            if (entry != rootDir && entry.isEmptyDirectory()) {
                deleteFile(entry)
            }
        } else if (!filterSet.contains(entry)) {
            deleteFile(entry)
        }
    }
}

/**
 * renameTo can fail, for example across file systems. The source is then left in place and false
 * is returned.
 */
fun moveFile(src: File, dst: File): Boolean {
    dst.parentFile?.mkdirs()
    if (!src.renameTo(dst)) {
        AppLog.error("Cannot move '${src.path} to '${dst.path}'")
        return false
    }
    return true
}

/**
 * Walks upward and stops at rootDir, at the first non-empty directory, or at the top of the path.
 */
fun deleteEmptyParentDirectories(rootDir: File, file: File) {
    var parent = file.parentFile
    while (parent != null && parent != rootDir && parent.isEmptyDirectory()) {
        deleteFile(parent)
        parent = parent.parentFile
    }
}

fun deleteFile(file: File) {
    if (!file.delete()) {
        AppLog.warn("Cannot delete '${file.path}'")
    }
}

private fun File.isEmptyDirectory(): Boolean {
    // list() returns null for a non-directory or a read error, and that case counts as not empty.
    return this.list()?.isEmpty() ?: false
}

/**
 * Returns false only if the job was cancelled. An exception thrown by block is rethrown by
 * coroutineScope instead.
 */
suspend fun runCancellable(block: suspend CoroutineScope.() -> Unit): Boolean {
    return coroutineScope {
        val job = launch(block = block)
        job.join()
        !job.isCancelled
    }
}

/**
 * One coroutine is launched per element up front, and the semaphore lets at most maxParallel of
 * them run action at once. maxParallel must be positive for Semaphore. The call returns when every
 * action has finished.
 */
internal suspend fun <T> Iterable<T>.parallelForEach(
        context: CoroutineContext = EmptyCoroutineContext,
        maxParallel: Int = Int.MAX_VALUE,
    action: suspend (T) -> Unit
) {
    coroutineScope {
        // Limits how many actions run at the same time
        val semaphore = Semaphore(maxParallel)
        this@parallelForEach.forEach {
            launch(context) {
                semaphore.acquire()
                try {
                    action(it)
                } finally {
                    semaphore.release()
                }
            }
        }
    }
}

/**
 * Results keep the input order, and there is no limit on how many run at once.
 */
private suspend fun <T, R> Iterable<T>.parallelMap(
    context: CoroutineContext = EmptyCoroutineContext,
    transform: suspend (T) -> R
): List<R>  {
    return coroutineScope {
        this@parallelMap.map {
            async(context) {
                transform(it)
            }
        }.awaitAll()
    }
}

internal suspend fun <T> Iterable<T>.parallelAll(
    context: CoroutineContext = EmptyCoroutineContext,
    predicate: suspend (T) -> Boolean
): Boolean {
    // Every predicate runs to completion before the results are checked, so a false result does
    // not stop the others.
    return parallelMap(context, predicate).all { it }
}
