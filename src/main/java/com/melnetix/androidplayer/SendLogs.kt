/*
 * Uploads a snapshot of recent log lines, using 10000 lines when no count is given. The snapshot's
 * size and a writer for its contents go to the client, and the snapshot is closed afterwards.
 */
package com.melnetix.androidplayer

import java.io.IOException

internal class SendLogs(
    private val lines: Int?,
    private val player: Player,
    private val playerId: String
) {
    suspend operator fun invoke() {
        try {
            AppLog.takeSnapshot(lines ?: 10000).use { snapshot ->
                val isUpdated = player.client.sendLogs(
                    playerId,
                    snapshot.size,
                    SendLogsOk(snapshot)
                )
                if (isUpdated) {
                    AppLog.info("Logs sent")
                }
            }
        } catch (e: IOException) {
            AppLog.error("Cannot send logs: $e")
        }
    }
}
