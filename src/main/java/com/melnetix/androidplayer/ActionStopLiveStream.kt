/*
 * Singleton parsed from "stopLiveStream" and passed on to ActionOps.stopLiveStream unchanged.
 */
package com.melnetix.androidplayer

object ActionStopLiveStream : Action()
