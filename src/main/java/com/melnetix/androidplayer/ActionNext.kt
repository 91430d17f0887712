/*
 * Singleton for "next"; with no payload, one shared instance is enough.
 */
package com.melnetix.androidplayer

object ActionNext : Action()
