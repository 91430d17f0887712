/*
 * A trigger that holds a single audience condition.
 */
package com.melnetix.androidplayer

data class AudienceTrigger(val audienceCondition: AudienceCondition)
