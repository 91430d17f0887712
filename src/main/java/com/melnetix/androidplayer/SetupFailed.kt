/*
 * Represents a setup attempt that failed, carrying its error value.
 */
package com.melnetix.androidplayer

data class SetupFailed(val error: SetupError) : SetupStatus()
