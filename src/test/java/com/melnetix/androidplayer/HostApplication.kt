package com.melnetix.androidplayer

import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

/**
 * The player's Application as Robolectric hosts it: a real device always has a boot count and a
 * device name, which Robolectric's settings lack, so they are set before the player's own onCreate
 * runs. As on a device, the looper's uptime clock is the monotonic clock that System.nanoTime
 * reads (MediaClock counts on that), and display frames come only as that clock moves on, instead
 * of each frame pushing the clock on, which the player's animations would do without end. Each
 * test starts a new application in the same process, where a device starts a new process, so the
 * player's singletons of the previous one are let go first.
 */
class HostApplication : Application() {
    override fun onCreate() {
        for (singleton in listOf(Player::class, Preferences::class, Report::class, StatusReporter::class, Setup::class)) {
            val field = singleton.java.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? Player)?.let { player ->
                Player::class.java.getDeclaredField("mainScope").apply { isAccessible = true }
                    .get(player).let { (it as CoroutineScope).cancel() }
            }
            field.set(null, null)
        }
        ShadowChoreographer.setPaused(true)
        syncClock()
        Settings.Global.putInt(contentResolver, Settings.Global.BOOT_COUNT, 1)
        Settings.Global.putString(contentResolver, Settings.Global.DEVICE_NAME, "Robolectric")
        Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME, 1)
        super.onCreate()
    }

    companion object {
        /**
         * Moves the looper's clock up to the monotonic clock, or on by at least minimumNanos once a
         * test has moved it ahead, and runs what is due by then.
         */
        fun syncClock(minimumNanos: Long = 0) {
            val step = maxOf(System.nanoTime() - SystemClock.uptimeNanos(), minimumNanos)
            if (step > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(step))
            shadowOf(Looper.getMainLooper()).idle()
        }

        /**
         * Runs the main looper in real time for the given time.
         */
        fun runFor(millis: Long) {
            val end = System.nanoTime() + millis * 1_000_000
            while (System.nanoTime() < end) {
                Thread.sleep(10)
                syncClock(10_000_000)
            }
        }
    }
}
