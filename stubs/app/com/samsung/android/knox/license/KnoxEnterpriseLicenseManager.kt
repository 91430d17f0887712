// Stands in for the licence server of the Samsung Knox SDK, which the package registry does not
// serve. Every activation is refused: the answer is the licence status broadcast with a non-zero
// error code.
package com.samsung.android.knox.license

import android.content.Context
import android.content.Intent

class KnoxEnterpriseLicenseManager private constructor(private val context: Context) {

    /**
     * Answers asynchronously, like the licence server, with a status broadcast to this app.
     */
    fun activateLicense(licenseKey: String) {
        // The licence key is never checked or sent.
        val status = Intent(ACTION_LICENSE_STATUS)
            .setPackage(context.packageName)
            .putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_LICENSE_REFUSED)
        context.sendBroadcast(status)
    }

    companion object {
        private const val ACTION_LICENSE_STATUS =
            "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS"
        private const val EXTRA_LICENSE_ERROR_CODE =
            "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE"
        // Non-zero: the licence is refused
        private const val ERROR_LICENSE_REFUSED = 1

        fun getInstance(context: Context): KnoxEnterpriseLicenseManager =
            KnoxEnterpriseLicenseManager(context)
    }
}
