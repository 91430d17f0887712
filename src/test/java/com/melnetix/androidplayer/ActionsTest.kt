/*
 * Checks the action list format that parseActions reads, and how executeActions hands each parsed
 * action to its ActionOps method. The run helper records every call made on a proxy ActionOps, so
 * each test compares the recorded method names and arguments with what the list should produce. A
 * list that parseActions rejects is expected to throw before anything runs.
 */
package com.melnetix.androidplayer

import android.os.Looper
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The action list format (parseActions) and the dispatch of each action to its ActionOps method.
 */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    /** Parses the list and runs it, giving the ActionOps calls made: method name and arguments. */
    private fun run(json: String): List<Pair<String, List<Any?>>> {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        // The dynamic proxy stands in for every ActionOps method: each call is appended as its
        // name and argument list, and the call returns null.
        val ops = Proxy.newProxyInstance(ActionOps::class.java.classLoader, arrayOf(ActionOps::class.java)) { _, method, args ->
            calls += method.name to (args?.toList() ?: emptyList())
            null
        } as ActionOps
        // Parsing finishes before any call is made, so a list that parseActions rejects records
        // nothing at all.
        executeActions(ops, parseActions(json))
        return calls
    }

    @Test
    fun eachActionRunsItsMethodWithItsPayloadInListOrder() {
        // These actions carry no payload, so each must reach its method with no arguments, in this
        // order, ahead of the payload cases added below.
        val simple = listOf("screenOn", "screenOff", "reboot", "restartPlayer", "updateApp", "sendScreenshot",
            "startLiveStream", "stopLiveStream", "pause", "stop", "resume", "next", "previous", "refreshSequence", "clearReport")
        // Each simple action ends with a comma, which joins it to the payload entries that follow.
        // The three sendLogs entries show that a missing lines field and an explicit null both
        // arrive as null. The second jump shows that a mediaId without a type gives a null type.
        val json = simple.joinToString("") { """{"action": "$it"},""" } + """
            {"action": "sendLogs", "lines": 500}, {"action": "sendLogs"}, {"action": "sendLogs", "lines": null},
            {"action": "switchChannel", "channelId": 2}, {"action": "setVolume", "volume": 50},
            {"action": "jump", "mediaId": {"type": "image", "number": 3}}, {"action": "jump", "mediaId": {"number": 4}},
            {"action": "forwardAdb", "host": "adb.example", "port": 5555, "token": "t0k"},
            {"action": "allowAdbKey", "fingerprint": "ab:cd"}"""
        assertEquals(simple.map { it to emptyList<Any?>() } + listOf(
            "sendLogs" to listOf(500), "sendLogs" to listOf(null), "sendLogs" to listOf(null),
            "switchChannel" to listOf(2), "setVolume" to listOf(50),
            "jump" to listOf(SequenceMediaId("image", 3)), "jump" to listOf(SequenceMediaId(null, 4)),
            "forwardAdb" to listOf("adb.example", 5555, "t0k"),
            "allowAdbKey" to listOf("ab:cd")), run("[$json]"))
    }

    @Test
    fun unknownActionIsLoggedAndSkipped() {
        // The unknown action adds no call, while the next action after it still runs, so one
        // unknown entry does not reject the whole list.
        assertEquals(listOf("next" to emptyList<Any?>()), run("""[{"action": "dance", "style": "tango"}, {"action": "next"}]"""))
        // Idles the main looper before AppLog.logBuffer is read, so that any queued log work has
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((0 until AppLog.logBuffer.size).any { AppLog.logBuffer[it].message == "Unknown action 'dance' skipped" })
    }

    @Test
    fun badListIsRejectedWhole() {
        // Each string here must make parseActions throw. The cases are bad JSON, an object instead
        // of a list, an element that is not an object, a missing or non-string action, and a
        // required field that is missing or has the wrong type. They also include a mediaId that
        // is not an object or lacks its number, and a forwardAdb without a token. A valid first
        // entry does not save the list.
        for (json in listOf(
            "", "[{", """{"action": "next"}""", """[{"action": "next"}, 1]""", """[{"action": "next"}, {}]""",
            """[{"action": 5}]""", """[{"action": "setVolume"}]""", """[{"action": "setVolume", "volume": "50"}]""",
            """[{"action": "sendLogs", "lines": "all"}]""",
            """[{"action": "jump", "mediaId": {"type": "image"}}]""", """[{"action": "jump", "mediaId": 3}]""",
            """[{"action": "forwardAdb", "host": "adb.example", "port": 5555}]""")) {
            assertThrows(json, Exception::class.java) { parseActions(json) }
        }
    }
}
