/*
 * Copies the held log snapshot into whatever output stream the upload supplies.
 */
package com.melnetix.androidplayer

import java.io.OutputStream

class SendLogsOk(
    private val logSnapshot: AppLog.LogSnapshot
) : (OutputStream) -> Unit {
    override fun invoke(out: OutputStream) {
        logSnapshot.copyTo(out)
    }

}
