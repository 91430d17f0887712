/*
 * Singleton parsed from "updateApp", dispatched to ActionOps.updateApp without a payload.
 */
package com.melnetix.androidplayer

object ActionUpdateApp : Action()
