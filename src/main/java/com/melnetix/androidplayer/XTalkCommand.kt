/*
 * Holds a nullable address with an optional integer or string payload.
 */
package com.melnetix.androidplayer

data class XTalkCommand(
	val address: Int?,
	val shortPayload: Int? = null,
	val longPayload: String? = null)
