/*
 * Sealed root of all message kinds, so a when over it can be exhaustive.
 */
package com.melnetix.androidplayer

sealed class SyncTeamMessage
