/*
 * Payload-free command parsed from "clearReport" and dispatched to ActionOps.clearReport.
 */
package com.melnetix.androidplayer

object ActionClearReport : Action()
