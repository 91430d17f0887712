/*
 * Singleton setup state with no data, for setup still pending.
 */
package com.melnetix.androidplayer

object SetupPending : SetupStatus()
