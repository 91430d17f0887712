/*
 * Decides whether a trigger set matches an event by sending each event kind to the matching list
 * of triggers. Any one matching trigger is enough.
 */
package com.melnetix.androidplayer

import android.view.KeyEvent

fun TriggerSet.isTriggeredBy(event: TriggerEvent): Boolean {
    return when (event) {
        is KeyPressTriggerEvent -> keyPressTriggers.any { it.isTriggeredBy(event) }
        is AudienceTriggerEvent -> audienceTriggers.any { it.isTriggeredBy(event) }
    }
}

fun KeyPressTrigger.isTriggeredBy(event: KeyPressTriggerEvent): Boolean =
    equivalentKeyCodes(event.keyCode, keyCode)

/**
 * Fires only when the audience change makes the condition become true, not while it simply stays
 * true.
 */
fun AudienceTrigger.isTriggeredBy(event: AudienceTriggerEvent): Boolean {
    val oldSatisfied = audienceCondition.isSatisfied(event.oldAudience)
    val newSatisfied = audienceCondition.isSatisfied(event.newAudience)
    return !oldSatisfied && newSatisfied
}

private fun equivalentKeyCodes(keyCodeA: Int, keyCodeB: Int) =
    normalizeKeyCode(keyCodeA) == normalizeKeyCode(keyCodeB)

/**
 * Maps numpad digits onto the top-row digit codes, for example NUMPAD_3 to KEYCODE_3, so both keys
 * match the same trigger.
 */
private fun normalizeKeyCode(keyCode: Int) =
    when (keyCode) {
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> {
            (keyCode - KeyEvent.KEYCODE_NUMPAD_0) + KeyEvent.KEYCODE_0
        }
        else -> keyCode
    }
