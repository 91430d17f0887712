/*
 * Keeps an Amazon Fire TV display awake. Once enabled, a coroutine on the main scope checks the
 * default display every two seconds. When the display reads as off, it takes a short wake lock
 * that turns the screen back on, then waits thirty seconds before checking again. One instance is
 * built from the application context. enable does nothing on other devices or while a job is
 * already running, and disable cancels and clears the job so enable can start it again.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.os.PowerManager
import android.view.Display
import android.view.WindowManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FireTvLowPowerInhibitor private constructor(context: Context) {
	private val mainScope = MainScope()
	private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
	private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
	private val amazonFireTv = context.isAmazonFireTV
	private var job: Job? = null

	fun enable() {
		if (amazonFireTv) {
			if (job == null) {
				job = mainScope.launch { monitorLoop() }
			}
		}
	}

	fun disable() {
		job?.cancel()
		job = null
	}

	private suspend fun monitorLoop() {
		while (true) {
			if (inLowPowerMode()) {
				AppLog.info("Fire TV went into low power mode, waking up device")
				wakeUp()
				delay(30000L)
			} else {
				delay(2000L)
			}
		}
	}

	private fun inLowPowerMode(): Boolean {
		return windowManager.defaultDisplay.state == Display.STATE_OFF
	}

	@Suppress("DEPRECATION")
	private fun wakeUp() {
		powerManager.newWakeLock(
			PowerManager.FULL_WAKE_LOCK or
				PowerManager.ACQUIRE_CAUSES_WAKEUP or
				PowerManager.ON_AFTER_RELEASE,
			"igotcha:wakeup"
		).acquire(100)
	}

	companion object {
		private var instance: FireTvLowPowerInhibitor? = null

		fun getInstance(context: Context): FireTvLowPowerInhibitor {
			if (instance == null) {
				instance = FireTvLowPowerInhibitor(context.applicationContext)
			}
			return instance!!
		}
	}
}

internal val Context.isAmazonFireTV: Boolean
	get() = packageManager.hasSystemFeature("amazon.hardware.fire_tv")
