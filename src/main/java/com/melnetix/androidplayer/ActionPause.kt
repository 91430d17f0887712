/*
 * Singleton parsed from "pause", dispatched to ActionOps.pause without arguments.
 */
package com.melnetix.androidplayer

object ActionPause : Action()
