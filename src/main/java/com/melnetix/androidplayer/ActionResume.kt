/*
 * Singleton for "resume", which executeActions maps to ActionOps.resume without a payload.
 */
package com.melnetix.androidplayer

object ActionResume : Action()
