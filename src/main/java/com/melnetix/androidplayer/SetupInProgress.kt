/*
 * Singleton setup state with no data, for setup under way.
 */
package com.melnetix.androidplayer

object SetupInProgress : SetupStatus()
