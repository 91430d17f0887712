@file:JvmName("FireTvLowPowerInhibitorKt")

package com.melnetix.androidplayer

import android.content.Context

/**
 * Reports true only when the device declares the Fire TV system feature.
 */
internal val Context.isAmazonFireTV: Boolean
	get() = packageManager.hasSystemFeature("amazon.hardware.fire_tv")
