/*
 * A web view for showing pages as media: JavaScript, file access and autoplay are enabled, and
 * touch, click and focus are turned off. Each loadUrl hides the view and resets a waitable event.
 * The page-finished, error and renderer-gone callbacks signal that event, so awaitRedraw suspends
 * until one of them fires. Camera requests from a page go to a suspend callback that denies by
 * default. Console messages go to the app log.
 */
package com.melnetix.androidplayer

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class PlayerWebView(context: Context, transparent: Boolean = false) : WebView(context) {
	/**
	 * Runs permission callbacks on the main thread; destroy cancels it, along with any pending
	 * request.
	 */
	private val mainScope = MainScope()
	private val redrawEvent = WaitableEvent()
	var jsplayer: JsPlayer? = null

	/**
	 * Returns one false per requested permission, so every request is denied until a callback is
	 * set.
	 */
	private var onPermissionRequest: suspend (Array<String>) -> BooleanArray = { permissions -> BooleanArray(permissions.size) }

	init {
		settings.javaScriptEnabled = true
		settings.allowFileAccess = true
		settings.allowUniversalAccessFromFileURLs = true
		settings.mediaPlaybackRequiresUserGesture = false
		settings.domStorageEnabled = true

		if (WebViewFeature.isFeatureSupported(WebViewFeature.OFF_SCREEN_PRERASTER)) {
			// Lets the page render while the view is still invisible.
			WebSettingsCompat.setOffscreenPreRaster(settings, true);
		}

		setInitialScale(100)
		isClickable = false
		isFocusable = false
		// The view stays hidden until a page other than about:blank has drawn.
		visibility = INVISIBLE

		if (transparent) {
			AppLog.info("Overlay frame so we are setting webView background to transparent")
			setBackgroundColor(Color.TRANSPARENT)
			// Overlay frames get a transparent background drawn with a software layer.
			setLayerType(LAYER_TYPE_SOFTWARE, null)
		}

		webViewClient = object : WebViewClient() {
			override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
				AppLog.error("Cannot load page: $description")
				redrawEvent.signal()
			}

			override fun onPageFinished(view: WebView?, url: String?) {
				// Waits for the visual state callback before signaling, so awaitRedraw returns
				// only after the page has drawn.
				postVisualStateCallbackCompat(this@PlayerWebView, 0) {
					redrawEvent.signal()
					if (url != "about:blank") {
						post {
							visibility = VISIBLE
						}
					}
				}
			}

			override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
				if (detail.didCrash()) {
					AppLog.error("WebView crashed")
				}
				// A renderer that the system killed for memory is handled as a crashed one, which
				// keeps the app's process alive.
				redrawEvent.signal()
				return true
			}
		}

		webChromeClient = object: WebChromeClient() {
			override fun onPermissionRequest(request: PermissionRequest) {
				val resources = request.resources
				if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
					mainScope.launch {
						val accepted = onPermissionRequest(arrayOf(Manifest.permission.CAMERA))
						// The camera is granted only when the callback returns exactly one true.
						if (accepted.contentEquals(booleanArrayOf(true))) {
							request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
						} else {
							request.deny()
						}
					}
				} else {
					request.deny()
				}
			}

			override fun getDefaultVideoPoster(): Bitmap? {
				// A 10x10 black bitmap replaces the default poster shown before a video starts.
				val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
				bitmap.eraseColor(Color.BLACK)
				return bitmap
			}

			override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
				AppLog.logJs(consoleMessage)

				// Returning true marks the message as handled after it is sent to the app log.
				return true
			}
		}
	}

	fun setOnPermissionRequest(callback: suspend (Array<String>) -> BooleanArray) {
		onPermissionRequest = callback
	}

	override fun loadUrl(url: String) {
		// Hiding the view and resetting the event before loading makes awaitRedraw wait for this
		// load, not an earlier one.
		visibility = INVISIBLE
		redrawEvent.reset()
		super.loadUrl(url)
	}

	suspend fun awaitRedraw() {
		redrawEvent.await()
	}

	override fun destroy() {
		// Cancels pending permission work and closes the JavaScript player before the WebView
		// itself is destroyed.
		mainScope.cancel()
		jsplayer?.close()
		super.destroy()
	}

	override fun onTouchEvent(event: MotionEvent?): Boolean {
		// Touch events are ignored, so pages cannot be interacted with.
		return false
	}
}
