package com.melnetix.androidplayer

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The report store: entries in chunk files of at most 128 KiB, read from the oldest on, and
 * popped by what was read.
 */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    /** An entry of the given size in bytes, without its line feed. */
    private fun entry(index: Int, size: Int) = "<e i=\"$index\">".let { it + "x".repeat(size - it.length - 4) + "</e>" }

    private fun indices(entries: List<String>) = entries.map { Regex("i=\"(\\d+)\"").find(it)!!.groupValues[1].toInt() }

    /**
     * Logging is asynchronous, so this waits until size() has grown by every entry plus its line
     * feed.
     */
    private suspend fun ReportStore<String>.logged(vararg entries: String): ReportStore<String> {
        val expected = size() + entries.sumOf { it.length + 1L }
        entries.forEach { log(it) }
        while (size() != expected) delay(10)
        return this
    }

    @Test
    fun entriesAreChunkedAndPoppedByWhatWasRead() = runBlocking {
        val dir = temporaryFolder.newFolder()
        // Ten entries of 30 KiB: four to a chunk.
        val store = ReportStore<String>(dir) { it }.logged(*Array(10) { entry(it, 30 * 1024) })
        // Chunk files have numeric names; any other file in the folder is ignored.
        val chunks = dir.listFiles()!!.filter { it.name.toLongOrNull() != null }
        // Each entry takes 30721 bytes with its line feed; four fit in 128 KiB (122884) and five
        // do not (153605), so chunks hold 4, 4 and 2.
        assertEquals(3, chunks.size)
        assertTrue(chunks.all { it.length() <= 128 * 1024 })

        val first = store.read(128 * 1024)
        assertEquals(listOf(0, 1, 2, 3), indices(first.entries))
        // readSize includes each entry's line feed.
        assertEquals(4 * (30 * 1024 + 1L), first.readSize)
        store.pop(first.readSize)
        assertEquals(6 * (30 * 1024 + 1L), store.size())

        // Less than a chunk: the rest of the chunk stays.
        store.pop(store.read(50 * 1024).readSize)
        assertEquals(listOf(5, 6, 7, 8, 9), indices(store.read(Long.MAX_VALUE).entries))

        // An entry larger than a request is read alone, from a chunk of its own.
        store.logged(entry(10, 200 * 1024), entry(11, 1024))
        // Exactly 5 × 30721 bytes, so entries 5 to 9 are read and popped.
        store.pop(store.read(5 * (30 * 1024 + 1L)).readSize)
        val large = store.read(128 * 1024)
        assertEquals(listOf(10), indices(large.entries))
        store.pop(large.readSize)
        assertEquals(listOf(11), indices(store.read(128 * 1024).entries))
        // Only entry 11 remains: 1024 bytes plus its line feed.
        assertEquals(1024 + 1L, store.size())

        // A store opened on the same folder carries on with what is left.
        assertEquals(listOf(11), indices(ReportStore<String>(dir) { it }.read(128 * 1024).entries))
    }

    @Test
    fun reportDocumentHoldsTheEntriesThatParse() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The last write was cut short.
        File(app.filesDir, "report").apply { mkdirs() }.resolve("0")
            .writeText("<ad_display version=\"1\"/>\n<player_state version=\"1\"/>\n<ad_display version=")
        val report = Report.getInstance(app)
        val (data, readSize) = report.read(128 * 1024)
        // The cut-off entry is dropped; the entries that parse are joined without line feeds
        // inside reporting_entries.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<reporting_entries>" +
            "<ad_display version=\"1\"/><player_state version=\"1\"/></reporting_entries>", data.decodeToString())
        // readSize covers the whole store, cut-off tail included, so popping it removes the broken
        // entry too.
        assertEquals(report.size(), readSize)
    }
}
