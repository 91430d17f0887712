/*
 * Pairs a browser page with the trigger set tied to it.
 */
package com.melnetix.androidplayer

data class BrowserTrigger(val page: BrowserPage, val triggers: TriggerSet)
