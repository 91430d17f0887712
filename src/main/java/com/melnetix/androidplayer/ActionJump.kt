/*
 * Jump target, built by parseMediaId from the required "mediaId" object.
 */
package com.melnetix.androidplayer

data class ActionJump(val mediaId: SequenceMediaId) : Action()
