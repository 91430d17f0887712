/*
 * Singleton parsed from "startLiveStream", handed to ActionOps.startLiveStream without a payload.
 */
package com.melnetix.androidplayer

object ActionStartLiveStream : Action()
