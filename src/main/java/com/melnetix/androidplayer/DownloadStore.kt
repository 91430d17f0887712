package com.melnetix.androidplayer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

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

    suspend fun prepareDownload(resources: List<SequenceResource>): List<SequenceResource> {
        directory.verify(resources)
        // Must follow verify, since verifiedResources is read right after it.
        val missing = resources - directory.verifiedResources

        // Files already staged by an earlier interrupted run are checked, so only the rest are
        // fetched again.
        stagingDirectory.verify(missing)
        val toDownload = missing - stagingDirectory.verifiedResources
        // Drops staged files that are no longer missing, so commit moves only what the live
        // directory lacks.
        stagingDirectory.keepOnly(missing)
        return toDownload
    }

    suspend fun download(
        downloadList: List<SequenceResource>,
        onProgress: (Long) -> Unit = {}
    ): Boolean = runCancellable {
        downloadList.parallelForEach(maxParallel = 4) { resource ->
            // A single failed download aborts the whole batch
            if (!download(resource, onProgress)) {
                cancel()
            }
        }
    }

    /**
     * Moves the staged files into the live directory; call only after download returned true.
     */
    fun commit(): Boolean = stagingDirectory.moveResourcesTo(directory)

    fun keepOnly(resources: List<SequenceResource>) {
        directory.keepOnly(resources)
    }

    fun deleteAll() {
        directory.deleteAll()
        stagingDirectory.deleteAll()
    }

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
            // Rethrown so the coroutine still cancels; returning false here would stop
            // cancellation from reaching the other parallel downloads.
            throw exception
        } finally {
            // Runs on every exit that did not verify: download refused, MD5 mismatch, IOException
            // or cancellation. No partial or corrupt file stays in staging to pass a later verify.
            if (!succeeded) destination.delete()
        }
    }

    private suspend fun downloadUrl(
        url: String,
        destination: File,
        onProgress: (Long) -> Unit = {}
    ): Boolean = withContext(Dispatchers.IO) {
        // A null stream counts as failure; the staged file is then removed in download.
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
