/*
 * Singleton parsed from "screenOn" and sent to ActionOps.screenOn unchanged.
 */
package com.melnetix.androidplayer

object ActionScreenOn : Action()
