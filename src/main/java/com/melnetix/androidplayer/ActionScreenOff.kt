/*
 * Singleton parsed from "screenOff" and sent to ActionOps.screenOff unchanged.
 */
package com.melnetix.androidplayer

object ActionScreenOff : Action()
