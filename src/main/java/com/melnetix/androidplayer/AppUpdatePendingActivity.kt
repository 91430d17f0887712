package com.melnetix.androidplayer

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

// This activity is shown while we're waiting for the app update to complete.
// It is finished as soon as the package replaced notification is received
// or when it times out.
class AppUpdatePendingActivity : AppCompatActivity(), PackageReplacedObserver {
    private lateinit var timeoutTimer: Timer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_update_pending)

        AppLog.info("Waiting for the app update to complete...")

        // Registered before the timer starts so a replacement notice arriving early still closes
        // the activity; onDestroy removes it again so the list holds no dead activity.
        packageReplacedObservers.add(this)
        // Gives up after 120 seconds so a failed update cannot leave the player stuck on this
        // screen.
        timeoutTimer = Timer(120_000L, true) {
            onAppUpdateTimedOut()
        }
    }

    override fun onResume() {
        super.onResume()

        // On API levels below 23 the kiosk lock is applied again on every resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            lockKiosk(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregister()
    }

    override fun onPackageReplaced() {
        closeActivity()
    }

    private fun onAppUpdateTimedOut() {
        AppLog.info("App update timed out")
        // Clears the pending restart because the update never replaced the package.
        clearRestartAfterAppUpdate(this)
        closeActivity()
    }

    private fun unregister() {
        packageReplacedObservers.remove(this)
        timeoutTimer.stop()
    }

    private fun closeActivity() {
        // Unregistering first keeps a late timeout or notice from closing the activity twice.
        unregister()

        if (canLockKiosk(this)) {
            unlockKiosk(this)
        }

        finish()
    }
}
