// Stands in for the kiosk mode policy of the Samsung Knox SDK, which the package registry does not
// serve. Only reachable after a licence activation, which the stand-in licence server refuses.
package com.samsung.android.knox.kiosk

import android.util.Log

class KioskMode {

    /**
     * Logs which hardware keys would be allowed or blocked.
     */
    fun allowHardwareKeys(keyCodes: List<Int>, allow: Boolean) {
        // Only logs, so no key is really blocked.
        Log.i(TAG, "Hardware keys $keyCodes ${if (allow) "allowed" else "blocked"}")
    }

    companion object {
        private const val TAG = "KnoxKioskMode"
    }
}
