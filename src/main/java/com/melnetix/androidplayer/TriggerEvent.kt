/*
 * Base type for events that isTriggeredBy checks against a TriggerSet.
 */
package com.melnetix.androidplayer

sealed class TriggerEvent
