/*
 * Defines the capture interface and the helpers that both implementations use. The PixelCopy route
 * finds each SurfaceView under the decor view and maps it to a window-space box scaled to the
 * requested size. It copies each SurfaceView into its box on a blank bitmap, then draws the copied
 * window surface over them; with no SurfaceViews, the window copy alone is returned. The
 * MediaProjection route mirrors the display through a virtual display into a one-image
 * ImageReader, waits for the first frame and crops its row padding. Both routes suspend until a
 * callback fires and turn a failed copy into an exception.
 */
package com.melnetix.androidplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Canvas
import android.graphics.Color.BLACK
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display.STATE_OFF
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.RequiresApi
import androidx.core.view.children
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * requestPermission starts a consent flow, and the activity's result must then be passed to
 * receivePermissionResult. hasPermission reports whether takeScreenshot can run.
 */
interface ScreenCapture {
    fun requestPermission(activity: Activity, requestCode: Int)
    fun receivePermissionResult(resultCode: Int, data: Intent?)
    fun revokePermission()
    fun hasPermission(): Boolean
    suspend fun takeScreenshot(width: Int, height: Int): Bitmap?
}

/*
    Captures the screen according to the API version.

    Below API 24, we use the MediaProjection API.

    From API 24 on, we use the PixelCopy API.
*/
fun ScreenCapture(activity: Activity): ScreenCapture = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    ScreenCapturePixelCopy(activity)
} else {
    ScreenCaptureMediaProjection(activity.applicationContext)
}

/**
 * The scale maps window pixels to output pixels. For example, a 1080x1920 decor view captured at
 * 540x960 gives 0.5 on each axis, so a SurfaceView box (100,200,600,500) becomes (50,100,300,250).
 * The SurfaceViews and their boxes are gathered before switching to Dispatchers.Default, so view
 * fields are read on the calling thread.
 */
internal suspend fun takeScreenshot(window: Window, width: Int, height: Int): Bitmap {
    val decorView = window.peekDecorView()
    val scaleX = width.toDouble() / decorView.width
    val scaleY = height.toDouble() / decorView.height
    val surfaceViews = findSurfaceViews(window).map {
        val rect = getSurfaceViewRect(it).apply { scale(scaleX, scaleY) }
        rect to it
    }
    return withContext(Dispatchers.Default) {
        // If there are no SurfaceViews, then just take a screenshot of the window
        if (surfaceViews.isEmpty()) {
            return@withContext captureWindowSurface(window, width, height)
        }
        // When there are SurfaceViews in the window
        val bitmap = Bitmap.createBitmap(width, height, ARGB_8888)
        val canvas = Canvas(bitmap)
        for ((rect, surfaceView) in surfaceViews) {
            drawSurfaceView(canvas, surfaceView, rect)
        }
        drawWindowSurface(canvas, window, width, height)
        bitmap
    }
}

private suspend fun drawWindowSurface(canvas: Canvas, window: Window, width: Int, height: Int) {
    val bitmap = captureWindowSurface(window, width, height)
    // Marking the bitmap as having alpha makes drawBitmap blend its transparent pixels instead of
    // painting them opaque.
    bitmap.setHasAlpha(true)
    canvas.drawBitmap(bitmap, 0f, 0f, null)
    // The pixels are already on the canvas, so this temporary bitmap can be freed at once.
    bitmap.recycle()
}

private suspend fun drawSurfaceView(canvas: Canvas, surfaceView: SurfaceView, rect: Rect) {
    // A hidden or empty SurfaceView has nothing to copy.
    if (rect.isEmpty) return
    val surfaceViewWidth = rect.width()
    val surfaceViewHeight = rect.height()
    // The copy is made at the box's scaled size and placed at the box's top-left corner in the
    // output.
    val bitmap = captureSurfaceView(surfaceView, surfaceViewWidth, surfaceViewHeight)
    canvas.drawBitmap(bitmap, rect.left.toFloat(), rect.top.toFloat(), null)
    bitmap.recycle()
}

/**
 * Copies the window's own Surface, read by reflection, into a new bitmap of the requested size,
 * and PixelCopy scales the content to fit. An invalid surface throws with the message "App is not
 * displayed". The result callback runs on the main looper, and any result other than SUCCESS
 * resumes the caller with an exception.
 */
@RequiresApi(Build.VERSION_CODES.N)
private suspend fun captureWindowSurface(window: Window, width: Int, height: Int): Bitmap {
    val surface = getWindowSurface(window)
    if (!surface.isValid) {
        throwError("App is not displayed")
    }
    val bitmap = Bitmap.createBitmap(width, height, ARGB_8888)
    val handler = Handler(Looper.getMainLooper())
    suspendCoroutine { cont ->
        PixelCopy.request(surface, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) {
                cont.resume(Unit)
            } else {
                cont.resumeWithException(Exception("Pixel copy failed"))
            }
        }, handler)
    }
    return bitmap
}

/**
 * Works the same way as the window copy, but the source is the SurfaceView, so it also takes
 * content that the window surface does not hold.
 */
@RequiresApi(Build.VERSION_CODES.N)
private suspend fun captureSurfaceView(surfaceView: SurfaceView, width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, ARGB_8888)
    val handler = Handler(Looper.getMainLooper())
    suspendCoroutine { cont ->
        PixelCopy.request(surfaceView, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) {
                cont.resume(Unit)
            } else {
                cont.resumeWithException(Exception("Pixel copy failed"))
            }
        }, handler)
    }
    return bitmap
}

/**
 * Mirrors the display into an ImageReader of exactly width x height that holds at most one image,
 * at the default density. The call suspends until the first frame is available, then builds the
 * bitmap and releases the display and the reader.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal suspend fun takeScreenshot(projection: MediaProjection, width: Int, height: Int): Bitmap {
    val density = DisplayMetrics.DENSITY_DEFAULT
    val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
    var virtualDisplay: VirtualDisplay? = null
    suspendCoroutine { cont ->
        // Only the first frame resumes; the listener goes before a second frame can come.
        reader.setOnImageAvailableListener({ it.setOnImageAvailableListener(null, null); cont.resume(Unit) }, null)
        // The suspendCoroutine block runs before the call suspends, so virtualDisplay is set
        // before the frame listener can resume the caller, and the later non-null assertion holds.
        virtualDisplay = projection.createVirtualDisplay("igotcha-screenshot",
            width,
            height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            null)
    }
    val bitmap = reader.acquireNextImage().createBitmap(width, height)
    virtualDisplay!!.release()
    reader.close()
    return bitmap
}

/**
 * Reaches the decor view's ViewRootImpl through the getViewRootImpl method and reads its mSurface
 * field. If either name is absent, the reflection calls throw.
 */
private fun getWindowSurface(window: Window): Surface {
    val decorView = window.peekDecorView()
    @Suppress("JavaReflection") val getViewRootImpl = View::class.java.getDeclaredMethod("getViewRootImpl")
    val rootImpl = getViewRootImpl.invoke(decorView)
    val rootImplClass: Class<*> = rootImpl.javaClass
    val field = rootImplClass.getDeclaredField("mSurface")
    field.isAccessible = true
    // Get the Surface field from ViewRootImpl
    return field.get(rootImpl) as Surface
}

private fun findSurfaceViews(window: Window): List<SurfaceView> {
    val decorView = window.peekDecorView()
    val surfaceViews = mutableListOf<SurfaceView>()
    findSurfaceViews(decorView, surfaceViews)
    return surfaceViews
}

/**
 * A depth-first walk in child order. A SurfaceView is not a ViewGroup, so it falls to the else
 * branch and is collected. Later SurfaceViews in the list are drawn over earlier ones.
 */
private fun findSurfaceViews(view: View, out: MutableList<SurfaceView>) {
    if (view is ViewGroup) {
        view.children.forEach { child ->
            findSurfaceViews(child, out)
        }
    } else if (view is SurfaceView) {
        out.add(view)
    }
}

/**
 * Maps all four corners into window space and takes their bounding box, so a scaled or rotated
 * view still gets an axis-aligned rect. Floor and ceil round outward: x corners at 10.4 and 99.6
 * give left 10 and right 100.
 */
private fun getSurfaceViewRect(surfaceView: SurfaceView): Rect {
    val width = surfaceView.width.toFloat()
    val height = surfaceView.height.toFloat()
    val positions = FloatArray(2)
    surfaceView.transformFromViewToWindowSpace(positions)
    val leftTopX = positions[0]
    val leftTopY = positions[1]
    positions[0] = width
    positions[1] = 0f
    surfaceView.transformFromViewToWindowSpace(positions)
    val rightTopX = positions[0]
    val rightTopY = positions[1]
    positions[0] = width
    positions[1] = height
    surfaceView.transformFromViewToWindowSpace(positions)
    val rightBottomX = positions[0]
    val rightBottomY = positions[1]
    positions[0] = 0f
    positions[1] = height
    surfaceView.transformFromViewToWindowSpace(positions)
    val leftBottomX = positions[0]
    val leftBottomY = positions[1]
    val left = min(leftTopX, min(rightTopX, min(rightBottomX, leftBottomX))).floorToInt()
    val top = min(leftTopY, min(rightTopY, min(rightBottomY, leftBottomY))).floorToInt()
    val right = max(leftTopX, max(rightTopX, max(rightBottomX, leftBottomX))).ceilToInt()
    val bottom = max(leftTopY, max(rightTopY, max(rightBottomY, leftBottomY))).ceilToInt()
    return Rect(left, top, right, bottom)
}

/**
 * First applies the view's own matrix, then adds its left/top offset. Each ancestor then removes
 * its scroll, applies its matrix and adds its offset, and the walk stops when the parent is no
 * longer a View. The order matters because each matrix works in that view's local coordinates.
 */
private fun View.transformFromViewToWindowSpace(position: FloatArray) {
    transform(position, matrix)
    translate(position, left, top)
    var ancestor = parent
    while (ancestor is View) {
        val parent = ancestor
        translate(position, -parent.scrollX, -parent.scrollY)
        transform(position, parent.matrix)
        translate(position, parent.left, parent.top)
        ancestor = parent.parent
    }
}

private fun translate(position: FloatArray, translateX: Int, translateY: Int) {
    position[0] += translateX.toFloat()
    position[1] += translateY.toFloat()
}

/**
 * mapPoints rewrites the x,y pairs in place, and an identity matrix is skipped because it would
 * leave them unchanged.
 */
private fun transform(pts: FloatArray, matrix: Matrix) {
    if (!matrix.isIdentity) {
        matrix.mapPoints(pts)
    }
}

/**
 * The edges are scaled from the original rect, while right and bottom are the scaled left and top
 * plus the rounded scaled size. With left 101, width 201 and scale 0.5, this gives left 51, width
 * 101 and right 152.
 */
private fun Rect.scale(scaleX: Double, scaleY: Double) {
    val left = (left * scaleX).roundToInt()
    val top = (top * scaleY).roundToInt()
    val right = left + (width() * scaleX).roundToInt()
    val bottom = top + (height() * scaleY).roundToInt()
    set(left, top, right, bottom)
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
private fun Image.createBitmap(width: Int, height: Int): Bitmap {
    val plane = planes[0]
    val buffer = plane.buffer
    val pixelStride = plane.pixelStride
    val rowStride = plane.rowStride
    // The row stride may include padding beyond the requested width
    val fullWidth = rowStride / pixelStride
    val paddedBitmap = Bitmap.createBitmap(fullWidth, this.height, ARGB_8888)
    paddedBitmap.copyPixelsFromBuffer(buffer)
    // Cropping to a clean bitmap
    val cleanBitmap = Bitmap.createBitmap(paddedBitmap, 0, 0, width, height)
    paddedBitmap.recycle()
    return cleanBitmap
}

@Suppress("SameParameterValue")
internal fun blackScreenBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, ARGB_8888)
    bitmap.eraseColor(BLACK)
    return bitmap
}

@Suppress("DEPRECATION")
internal fun Activity.isDisplayPoweredOn(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ((display?.state ?: return true) != STATE_OFF)
    } else {
        windowManager.defaultDisplay.state != STATE_OFF
    }
}

/**
 * Used with floorToInt to round a box's edges outward, and a negative value rounds toward negative
 * infinity: floor(-0.5) is -1.
 */
private fun Float.ceilToInt(): Int = ceil(this).toInt()

private fun Float.floorToInt(): Int = floor(this).toInt()

/**
 * Returns Nothing, so the compiler treats code after a call as unreachable. Like
 * RunCommandException, the exception's string form is just the message.
 */
private fun throwError(message: String): Nothing {
    throw object: Exception(message) {
        override fun toString(): String = message
    }
}
