// Stands in for FirebaseCrashlytics, a crash-reporting service that is not rebuilt here. Every call
// goes to android.util.Log; never to AppLog, which forwards its lines here.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.i(TAG, message)
    }

    /**
     * Only writes to logcat; Crashlytics uploads the exception as a non-fatal report.
     */
    fun recordException(throwable: Throwable) {
        Log.e(TAG, "Recorded exception", throwable)
    }

    fun setUserId(identifier: String) {
        Log.i(TAG, "User id: $identifier")
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
