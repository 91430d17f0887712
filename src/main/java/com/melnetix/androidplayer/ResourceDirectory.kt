package com.melnetix.androidplayer

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A ResourceDirectory represents a directory with resources,
 * It verifies its files and deletes mismatches
 */
internal class ResourceDirectory(private val path: File) {

    /**
     * Maps each resource file to the resource whose MD5 matched it, so a repeat check can skip
     * hashing.
     */
    private val verified = HashMap<File, SequenceResource>()

    val verifiedResources: Iterable<SequenceResource>
        get() = verified.values

    /**
     * Verifies all [resources] in parallel
     */
    suspend fun verify(
        resources: Iterable<SequenceResource>,
        onProgress: (Long) -> Unit = {}
    ): Boolean {
        return resources.parallelAll { verify(it, onProgress) }
    }

    suspend fun verify(resource: SequenceResource, onProgress: (Long) -> Unit = {}): Boolean {
        val file = file(resource)
        // A file already verified for this exact resource is not hashed again.
        if (verified[file] == resource) return true
        if (!file.exists()) return false
        // Hashing is CPU bound, so it runs on the Default dispatcher rather than the caller's.
        val md5 = withContext(Dispatchers.Default) {
            computeMd5(file, onProgress)
        }
        if (md5 != resource.md5) {
            deleteFile(file) // Delete the file if it doesn't match
            return false
        }
        verified[file] = resource
        return true
    }

    /**
     * Deletes all except [resources]
     */
    fun keepOnly(resources: List<SequenceResource>) {
        val files = resources.map { file(it) }
        cleanDirectory(path, files)
        // The cache is pruned to match what stayed on disk, so no deleted file counts as verified.
        verified.keys.removeAll { !files.contains(it) }
    }

    fun deleteAll() {
        cleanDirectory(path, listOf())
        verified.clear()
    }

    /**
     * Attempts to move all resources to [other], returns true if all resources have been moved, false otherwise.
     */
    fun moveResourcesTo(other: ResourceDirectory): Boolean {
        // Moved resources leave this cache and enter the other's; failed ones stay here, so an
        // empty cache means every move worked.
        verified.values.removeAll { resource ->
            val file = file(resource)
            val dest = other.file(resource)
            val success = moveFile(file, dest)
            if (success) {
                other.verified[dest] = resource
                // Only after a successful move can the source's emptied parent folders be removed.
                deleteEmptyParentDirectories(path, file)
            }
            success
        }
        return verified.isEmpty()
    }

    fun file(resource: SequenceResource) = File(path, resource.filename)

}
