/*
 * Payload for allowAdbKey, read from the required "fingerprint" string.
 */
package com.melnetix.androidplayer

data class ActionAllowAdbKey(val fingerprint: String) : Action()
