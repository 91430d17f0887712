/*
 * Channel id from the required "channelId" key; if the key is missing, parsing throws.
 */
package com.melnetix.androidplayer

data class ActionSwitchChannel(val channelId: Int) : Action()
