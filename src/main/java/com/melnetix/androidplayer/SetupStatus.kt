/*
 * Sealed root of the setup states; only the failure variant carries data.
 */
package com.melnetix.androidplayer

sealed class SetupStatus
