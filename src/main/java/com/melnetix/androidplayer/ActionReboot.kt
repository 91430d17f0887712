/*
 * Singleton parsed from "reboot" and passed on to ActionOps.reboot unchanged.
 */
package com.melnetix.androidplayer

object ActionReboot : Action()
