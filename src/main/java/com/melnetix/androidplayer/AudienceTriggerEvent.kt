/*
 * A trigger event that carries the audience from before and after a change.
 */
package com.melnetix.androidplayer

data class AudienceTriggerEvent(val oldAudience: Audience, val newAudience: Audience): TriggerEvent()
