/*
 * Turns a JSON text of remote commands into typed Action values, writes them to the log and runs
 * each one through an ActionOps implementation. parseActions checks the top-level array and
 * parseAction maps each object by its "action" string to a singleton object, or to a data class
 * filled from the other keys. The required* helpers turn a missing key into ParseException.
 * parseAction has an else branch, so a new Action subclass whose name is not added there is only
 * logged and skipped. actionText and executeActions each need a branch for it as well.
 */
package com.melnetix.androidplayer

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import java.io.StringReader

/**
 * Sealed so that the when expressions below can name every subclass without an else. Commands with
 * no payload are singleton objects; those with a payload are data classes holding the values read
 * from JSON.
 */
sealed class Action

/**
 * Parses a JSON array of action objects such as {"action":"setVolume","volume":50}: "action" is
 * the ActionOps method name and the other keys are the payload, named as in the Action subclass.
 * Unknown actions are logged and skipped; anything else that does not fit throws.
 */
fun parseActions(text: String): List<Action> {
    // The safe cast turns a top-level object, number or null into ParseException instead of
    // ClassCastException: "{}" throws, while "[]" gives an empty list. use closes the reader once
    // parsing ends.
    val json = StringReader(text).use { Parser.default().parse(it) } as? JsonArray<*>
        ?: throw ParseException("Expecting JSON array of actions")

    // mapNotNull drops the null returned for unknown names, so
    // [{"action":"foo"},{"action":"next"}] yields [ActionNext]. A ParseException from any element
    // ends the whole call, so no partial list is returned.
    return json.mapNotNull {
        // An element that is not an object, such as the bare string "next", throws rather than
        // being skipped.
        parseAction(it as? JsonObject ?: throw ParseException("Expecting JSON object for an action"))
    }
}

/**
 * Returns null only for an unrecognised name; a missing "action" key throws from requiredString.
 * Keys that a branch does not read are ignored, and values are passed on without range checks, so
 * {"action":"setVolume","volume":50} gives ActionSetVolume(50).
 */
private fun parseAction(json: JsonObject): Action? =
    when (val name = json.requiredString("action")) {
        "screenOn" -> ActionScreenOn
        "screenOff" -> ActionScreenOff
        "reboot" -> ActionReboot
        "restartPlayer" -> ActionRestartPlayer
        "updateApp" -> ActionUpdateApp
        "sendScreenshot" -> ActionSendScreenshot
        "startLiveStream" -> ActionStartLiveStream
        // lines may be left out or null.
        "sendLogs" -> ActionSendLogs(json.int("lines"))
        "switchChannel" -> ActionSwitchChannel(json.requiredInt("channelId"))
        "stopLiveStream" -> ActionStopLiveStream
        "pause" -> ActionPause
        "stop" -> ActionStop
        "resume" -> ActionResume
        "setVolume" -> ActionSetVolume(json.requiredInt("volume"))
        "next" -> ActionNext
        "previous" -> ActionPrevious
        "jump" -> ActionJump(parseMediaId(json.requiredObj("mediaId")))
        "refreshSequence" -> ActionRefreshSequence
        "forwardAdb" -> ActionForwardAdb(
            json.requiredString("host"),
            json.requiredInt("port"),
            json.requiredString("token"))
        "allowAdbKey" -> ActionAllowAdbKey(json.requiredString("fingerprint"))
        "clearReport" -> ActionClearReport
        else -> {
            // Parsing goes on with the next element; the null below is what mapNotNull filters
            // out.
            AppLog.warn("Unknown action '$name' skipped")
            null
        }
    }

/**
 * {"type":"image","number":3}; type may be left out, and then matches any type.
 */
private fun parseMediaId(json: JsonObject) =
    SequenceMediaId(json.string("type"), json.requiredInt("number"))

/**
 * Each helper turns an absent key into a ParseException that names it, so
 * {"action":"switchChannel"} fails with Missing "channelId".
 */
private fun JsonObject.requiredString(name: String) =
    string(name) ?: throw ParseException("Missing \"$name\" in action object")

/**
 * int() returns a nullable value; the Elvis operator makes absence an error here, unlike the
 * optional "lines" of sendLogs.
 */
private fun JsonObject.requiredInt(name: String) =
    int(name) ?: throw ParseException("Missing \"$name\" in action object")

private fun JsonObject.requiredObj(name: String) =
    obj(name) ?: throw ParseException("Missing \"$name\" in action object")

/**
 * Writes one info line per action in list order; an empty list logs nothing, and nothing is
 * executed here.
 */
fun logActions(actions: List<Action>) {
    actions.forEach { AppLog.info("Action: ${actionText(it)}") }
}

/**
 * The name used in the JSON form, with the payload in brackets.
 */
private fun actionText(action: Action) =
    when (action) {
        // Singletons are matched by equality, which for an object is its one instance; data
        // classes need an is check because each carries its own values.
        ActionScreenOn -> "screenOn"
        ActionScreenOff -> "screenOff"
        ActionReboot -> "reboot"
        ActionRestartPlayer -> "restartPlayer"
        ActionUpdateApp -> "updateApp"
        ActionSendScreenshot -> "sendScreenshot"
        ActionStartLiveStream -> "startLiveStream"
        is ActionSendLogs -> "sendLogs(lines=${action.lines})"
        is ActionSwitchChannel -> "switchChannel(channelId=${action.channelId})"
        ActionStopLiveStream -> "stopLiveStream"
        ActionPause -> "pause"
        ActionStop -> "stop"
        ActionResume -> "resume"
        is ActionSetVolume -> "setVolume(volume=${action.volume})"
        ActionNext -> "next"
        ActionPrevious -> "previous"
        is ActionJump -> "jump(mediaId=${action.mediaId})"
        ActionRefreshSequence -> "refreshSequence"
        // The token is a secret and stays out of the log.
        is ActionForwardAdb -> "forwardAdb(host=${action.host}, port=${action.port})"
        is ActionAllowAdbKey -> "allowAdbKey(fingerprint=${action.fingerprint})"
        ActionClearReport -> "clearReport"
    }

/**
 * Runs the actions in list order, each through its ActionOps method.
 */
fun executeActions(ops: ActionOps, actions: List<Action>) {
    // Runs in list order with no error handling of its own, so if an ops method throws, the
    // actions after it in the list are not run.
    actions.forEach { action ->
        when (action) {
            // Branches without a payload call the matching method with no arguments; data class
            // branches pass their fields through unchanged.
            ActionScreenOn -> ops.screenOn()
            ActionScreenOff -> ops.screenOff()
            ActionReboot -> ops.reboot()
            ActionRestartPlayer -> ops.restartPlayer()
            ActionUpdateApp -> ops.updateApp()
            ActionSendScreenshot -> ops.sendScreenshot()
            ActionStartLiveStream -> ops.startLiveStream()
            is ActionSendLogs -> ops.sendLogs(action.lines)
            is ActionSwitchChannel -> ops.switchChannel(action.channelId)
            ActionStopLiveStream -> ops.stopLiveStream()
            ActionPause -> ops.pause()
            ActionStop -> ops.stop()
            ActionResume -> ops.resume()
            is ActionSetVolume -> ops.setVolume(action.volume)
            ActionNext -> ops.next()
            ActionPrevious -> ops.previous()
            is ActionJump -> ops.jump(action.mediaId)
            ActionRefreshSequence -> ops.refreshSequence()
            is ActionForwardAdb -> ops.forwardAdb(action.host, action.port, action.token)
            is ActionAllowAdbKey -> ops.allowAdbKey(action.fingerprint)
            ActionClearReport -> ops.clearReport()
        }
    }
}
