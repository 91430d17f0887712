/*
 * Singleton for "stop", mapped to ActionOps.stop with no arguments.
 */
package com.melnetix.androidplayer

object ActionStop : Action()
