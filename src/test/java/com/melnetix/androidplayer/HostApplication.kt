package com.melnetix.androidplayer

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.IHardwarePropertiesManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemClock

/**
 * The player's Application as Robolectric hosts it: a real device always has a boot count and a
 * device name, which Robolectric's settings lack, so they are set before the player's own onCreate
 * runs. As on a device, the looper's uptime clock is the monotonic clock that System.nanoTime
 * reads (MediaClock counts on that), and display frames come only as that clock moves on, instead
 * of each frame pushing the clock on, which the player's animations would do without end. Each
 * test starts a new application in the same process, where a device starts a new process, so the
 * player's singletons of the previous one and the process lifecycle's activity counts are let go
 * first, and the manifest's content providers are created, as a device does. A device also has an
 * H.264 decoder and a hardware properties service, which Robolectric lacks: the decoder registered
 * here passes the samples through, and the service has no temperature sensors.
 */
class HostApplication : Application() {
    override fun onCreate() {
        for (singleton in listOf(Player::class, Preferences::class, Report::class, StatusReporter::class, Setup::class,
                                 FireTvLowPowerInhibitor::class)) {
            // Each class keeps its single object in a static field named instance; the field is
            // read and cleared by reflection.
            val field = singleton.java.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? Player)?.let { player ->
                Player::class.java.getDeclaredField("mainScope").apply { isAccessible = true }
                    .get(player).let { (it as CoroutineScope).cancel() }
            }
            (field.get(null) as? FireTvLowPowerInhibitor)?.disable()
            // With the field cleared, the next getInstance builds a new object for this
            // application.
            field.set(null, null)
        }
        // Frames are then drawn only as syncClock moves the clock on.
        ShadowChoreographer.setPaused(true)
        // The clock is brought up to real time before anything here schedules work.
        syncClock()
        Settings.Global.putInt(contentResolver, Settings.Global.BOOT_COUNT, 1)
        Settings.Global.putString(contentResolver, Settings.Global.DEVICE_NAME, "Robolectric")
        Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME, 1)
        // The process lifecycle of a new process has no activity started or resumed yet.
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(ProcessLifecycleOwner.get(), value)
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC_DECODER).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain,
                                         CodecProfileLevel.AVCProfileHigh).map {
                    CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel42 }
                }.toTypedArray())
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        // Buffers of 65536 bytes each way; the input is copied out unchanged, and at equal sizes
        // it always fits.
        ShadowMediaCodec.addDecoder(AVC_DECODER, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output ->
            output.put(input)
        })
        // Every method other than getDeviceTemperatures answers null, which a method with a
        // primitive result cannot return.
        ShadowServiceManager.addBinderService(Context.HARDWARE_PROPERTIES_SERVICE, IHardwarePropertiesManager::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IHardwarePropertiesManager::class.java)) { _, method, _ ->
                if (method.name == "getDeviceTemperatures") FloatArray(0) else null
            } as IHardwarePropertiesManager)
        // A device creates the manifest's content providers before Application.onCreate;
        // Robolectric does not.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        // The player's own onCreate runs last, when the settings, the decoder, the service and the
        // providers are all in place.
        super.onCreate()
    }

    companion object {
        private const val AVC_DECODER = "host.avc.decoder"

        /**
         * Moves the looper's clock up to the monotonic clock, or on by at least minimumNanos once a
         * test has moved it ahead, and runs what is due by then.
         */
        fun syncClock(minimumNanos: Long = 0) {
            // The gap between the monotonic clock and the looper clock, but at least minimumNanos.
            // Example: looper 5 ms ahead and minimumNanos of 10 ms gives 10 ms.
            val step = maxOf(System.nanoTime() - SystemClock.uptimeNanos(), minimumNanos)
            // With the looper ahead and no minimum the step is negative, and the clock stays where
            // it is.
            if (step > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(step))
            shadowOf(Looper.getMainLooper()).idle()
        }

        /**
         * Runs the main looper in real time for the given time.
         */
        fun runFor(millis: Long) {
            val end = System.nanoTime() + millis * 1_000_000
            while (System.nanoTime() < end) {
                // Each 10 ms sleep moves the clock by at least 10 ms, so timers keep falling due
                // even after a test has moved the clock ahead.
                Thread.sleep(10)
                syncClock(10_000_000)
            }
        }
    }
}
