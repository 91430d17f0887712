/*
 * Singleton for "refreshSequence"; it carries nothing beyond its own type.
 */
package com.melnetix.androidplayer

object ActionRefreshSequence : Action()
