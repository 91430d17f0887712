/*
 * Singleton for "sendScreenshot", dispatched to ActionOps.sendScreenshot with no arguments.
 */
package com.melnetix.androidplayer

object ActionSendScreenshot : Action()
