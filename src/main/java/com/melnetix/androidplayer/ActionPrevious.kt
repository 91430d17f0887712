/*
 * Singleton parsed from "previous", handed to ActionOps.previous with no payload.
 */
package com.melnetix.androidplayer

object ActionPrevious : Action()
