/*
 * Outcomes of fetching a sequence: its raw bytes, already up to date, or one of three error kinds.
 */
package com.melnetix.androidplayer

sealed class FetchSequenceResult {
	data class Ok(val sequenceBytes: ByteArray) : FetchSequenceResult()
	object UpToDate : FetchSequenceResult()
	sealed class Error : FetchSequenceResult()
	object ConnectionFailed : Error()
	object InvalidPlayerId : Error()
	object ServerError : Error()
}
