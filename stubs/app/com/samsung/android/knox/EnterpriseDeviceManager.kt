// Stands in for EnterpriseDeviceManager of the Samsung Knox SDK, which the package registry does
// not serve. It reports a Knox API level so that the app goes on to activate its licence, which
// the stand-in licence server always refuses.
package com.samsung.android.knox

import android.content.Context
import com.samsung.android.knox.kiosk.KioskMode

class EnterpriseDeviceManager private constructor() {

    val kioskMode = KioskMode()

    companion object {
        // Any level other than -1 means Knox is supported.
        private const val API_LEVEL = 33

        // The same fixed level on any device, Samsung or not.
        fun getAPILevel(): Int = API_LEVEL

        fun getInstance(context: Context): EnterpriseDeviceManager = EnterpriseDeviceManager()
    }
}
