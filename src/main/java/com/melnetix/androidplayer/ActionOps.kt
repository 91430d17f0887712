/*
 * Receiver of the parsed commands: executeActions calls exactly one of these methods for each
 * Action and passes its payload fields unchanged, so each implementation decides what every
 * command does.
 */
package com.melnetix.androidplayer

interface ActionOps {
	fun screenOn()

	fun screenOff()

	fun reboot()

	fun restartPlayer()

	fun updateApp()

	fun sendScreenshot()

	fun startLiveStream()

	fun sendLogs(lines: Int?)

	fun switchChannel(channelId: Int)

	fun stopLiveStream()

	fun pause()

	fun stop()

	fun resume()

	fun setVolume(volume: Int)

	fun next()

	fun previous()

	fun jump(mediaId: SequenceMediaId)

	fun refreshSequence()

	fun forwardAdb(host: String, port: Int, token: String)

	fun allowAdbKey(fingerprint: String)

	fun clearReport()
}
