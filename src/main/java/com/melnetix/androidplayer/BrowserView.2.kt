package com.melnetix.androidplayer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max

const val INACTIVITY_MESSAGE_DURATION = 10 * 1000L
const val RETRY_DELAY = 5000L

/**
 * Returns [homePage] if it should stay active in the background ([activeInBackground]),
 * otherwise `null`.
 */
internal fun BrowserConfig.backgroundPage(): BrowserPage? =
    if (activeInBackground) homePage else null

/**
 * Shows the message INACTIVITY_MESSAGE_DURATION before the timeout, clamped at zero: a 30000 ms
 * timeout gives 20000, a 4000 ms timeout gives 0. Null when there is no timeout or the message is
 * disabled.
 */
internal fun BrowserConfig.inactivityMessageTimeout(): Long? =
    inactivityTimeout?.takeIf { inactivityShowMessage }?.let { max(0L, it - INACTIVITY_MESSAGE_DURATION) }

internal fun String.addMissingUrlScheme() = if (contains(':')) this else "https://$this"

internal fun portalUrl(portalDir: File, path: String): String {
    // Colons are escaped so a path segment such as "a:b" is not read as a URI scheme.
    var portalPath = Uri.parse(path.replace(":", "%3A"))
    // A directory path or an empty path resolves to its index.html, e.g. "docs/" becomes
    // "docs/index.html".
    if (portalPath.path?.endsWith("/") == true) {
        portalPath = Uri.withAppendedPath(portalPath, "index.html")
    } else if (portalPath.path.isNullOrEmpty()) {
        portalPath = Uri.withAppendedPath(portalPath, "index.html")
    }
    return buildString {
        append(Uri.fromFile(portalDir))
        // Guarantees exactly one slash between the portal directory URI and a relative path.
        if (!portalPath.toString().startsWith("/")) {
            append('/')
        }
        append(portalPath)
    }
}

internal fun postVisualStateCallbackCompatWithTimeout(webView: WebView, requestId: Long, timeout: Long, callback: (requestId: Long) -> Unit) {
    // The timer fires the callback even when the visual state callback never arrives, so the
    // caller is never left waiting.
    val timer = Timer(timeout, start = true) {
        AppLog.warn("Timed out while waiting for the page to render")
        callback(requestId)
    }
    postVisualStateCallbackCompat(webView, requestId) {
        // Stops the fallback timer so the callback is not reported as a timeout after the page has
        // rendered.
        timer.stop()
        callback(requestId)
    }
}

internal fun postVisualStateCallbackCompat(webView: WebView, requestId: Long, callback: (requestId: Long) -> Unit) {
    if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
        WebViewCompat.postVisualStateCallback(webView, requestId) {
            callback(it)
        }
    } else {
        // Without visual state callback support the page is treated as rendered at once.
        callback(requestId)
    }
}

suspend fun ViewPropertyAnimator.await() =
    withTimeout(duration + 5000) {
        suspendCoroutine { cont ->
            withEndAction { cont.resume(Unit) }
        }
    }

internal fun hideKeyboard(context: Context, view: View) {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

internal fun clearClipboard(context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // clearPrimaryClip exists only from API 28, but the shown check uses Q; older releases
    // overwrite the clip with empty text instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        clipboard.clearPrimaryClip()
    } else {
        if (clipboard.hasPrimaryClip()) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, null))
        }
    }
}

/** Parses an URL or partial URL. */
internal fun parseAllowedUrl(url: String): Uri {
    // Input with no colon and no leading "//" is parsed as scheme-relative, so "example.com/x"
    // yields host "example.com".
    val uri = if (!url.contains(":") && !url.startsWith("//")) {
        // A partial URL -- attempt to parse assuming no scheme is specified
        Uri.parse("//$url")
    } else {
        Uri.parse(url)
    }
    return uri
}

internal fun <T> Iterable<T>.startsWith(prefix: Iterable<T>): Boolean {
    val thisIterator = iterator()
    val prefixIterator = prefix.iterator()
    // An empty prefix always matches; a receiver shorter than the prefix never does.
    while (prefixIterator.hasNext())
        if (!thisIterator.hasNext() || thisIterator.next() != prefixIterator.next())
            return false
    return true
}

internal fun showDialogWithoutLeavingImmersiveMode(context: Context, dialog: AlertDialog) {
    // Throws if the context is not an Activity.
    val activity = context as Activity
    // Set the dialog to not focusable.
    dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    // The window is not focusable while shown so the dialog does not take focus and drop immersive
    // mode; the activity's system UI flags are then copied before focus is restored.
    dialog.show()
    dialog.window!!.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
    // Clear the not focusable flag from the window.
    dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

internal fun hasWebViewFadeInBug(context: Context): Boolean {
    val webViewPackage = WebViewCompat.getCurrentWebViewPackage(context)
    return webViewPackage?.versionName == "91.0.4472.114" && Build.DEVICE == "rk3288" && Build.VERSION.SDK_INT == 22
}
