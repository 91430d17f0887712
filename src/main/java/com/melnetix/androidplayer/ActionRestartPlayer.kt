/*
 * Singleton parsed from "restartPlayer", dispatched to ActionOps.restartPlayer with no arguments.
 */
package com.melnetix.androidplayer

object ActionRestartPlayer : Action()
