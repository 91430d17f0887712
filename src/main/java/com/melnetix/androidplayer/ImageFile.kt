/*
 * Decodes image files on Dispatchers.Default. readImageFileSize reads only the bounds and returns
 * null unless both dimensions are positive. readImageFile reads the bounds first and picks a
 * power-of-two sample size. It then decodes with that sample and scales the result to exactly the
 * requested size. It asks for hardware bitmaps on Android O and later, except on one flagged
 * device.
 */
package com.melnetix.androidplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Size
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val hardwareBitmapDisabled = Build.HARDWARE == "amlogic" && Build.DEVICE == "galilei"

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun readImageFileSize(path: String): Size? {
	return withContext(Dispatchers.Default) {
		BitmapFactory.Options().apply {
			inJustDecodeBounds = true
			BitmapFactory.decodeFile(path, this)
		}.takeIf { it.outWidth > 0 && it.outHeight > 0 }?.run {
			Size(outWidth, outHeight)
		}
	}
}

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun readImageFile(path: String, width: Int, height: Int): Bitmap? {
	return withContext(Dispatchers.Default) {
		val stream = try {
			FileInputStream(path)
		} catch (ioe: IOException) {
			null
		}

		stream?.use {
			BitmapFactory.Options().apply {
				inJustDecodeBounds = true
				BitmapFactory.decodeFileDescriptor(stream.fd, null, this)
				inJustDecodeBounds = false
				inSampleSize = subsamplingFactor(outWidth, outHeight, width, height)

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hardwareBitmapDisabled) {
					inPreferredConfig = Bitmap.Config.HARDWARE
				}
			}.let { options ->
				BitmapFactory.decodeFileDescriptor(stream.fd, null, options)
			}?.run {
				Bitmap.createScaledBitmap(this, width, height, true)
			}
		}
	}
}

private fun subsamplingFactor(
	originalWidth: Int,
	originalHeight: Int,
	reqWidth: Int,
	reqHeight: Int
): Int {
	// Example: 4000x3000 requested at 1920x1080 gives min(2, 2) = 2, so the sample size is 2;
	// 1000x800 gives 0, which is raised to 1.
	return max(
		prevPowerOf2(min(originalWidth / reqWidth, originalHeight / reqHeight)),
		1
	)
}

private fun prevPowerOf2(i: Int): Int {
	// compute the highest power of 2 <= i; return 0 if i == 0
	val a1 = i or (i shr 1)
	val a2 = a1 or (a1 shr 2)
	val a3 = a2 or (a2 shr 4)
	val a4 = a3 or (a3 shr 8)
	val a5 = a4 or (a4 shr 16)
	// Smearing the top bit down sets all lower bits, e.g. 100 becomes 127, and 127 minus 63 is 64.
	return a5 - (a5 shr 1)
}
