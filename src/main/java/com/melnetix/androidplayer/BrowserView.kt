/*
 * Hosts a WebView browser overlay: open() covers the screen with a black scrim, loads a page,
 * waits for it to finish and then fades the scrim away, and close() reverses this and resets the
 * page for the next session. A WebViewClient checks each navigation against allowedUrls, swaps in
 * an error page when the main frame fails, and signals loadedEvent when a page finishes; the open
 * coroutine waits on that event. Inactivity timers first fade in a warning and later close the
 * browser, and onUserInteraction restarts them. Each open and close is reported under sessionId.
 */
package com.melnetix.androidplayer

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.appbar.AppBarLayout
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.webkit.WebViewCompat
import kotlinx.coroutines.withTimeout
import kotlin.math.max

class BrowserView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Every coroutine here runs on the main thread, so the open, close and fade-out jobs never
     * touch views concurrently.
     */
    private val mainScope = MainScope()
    private val report = Report.getInstance(context)

    private val browserLayout: ViewGroup
    internal val toolbar: AppBarLayout
    private val backButton: View
    private val forwardButton: View
    private val homeButton: View
    private val closeButton: View
    private val progressBar: ProgressBar
    private val webView: BrowserWebView
    private val scrimView: View
    private val loadingProgress: ProgressBar
    private val inactivityMessageView: View
    private val inactivityMessageText: TextView

    /**
     * Null means no browser is configured; setBrowserConfig closes the browser at once in that
     * case.
     */
    private var config: BrowserConfig? = null
    /**
     * Parsed forms of config.allowedUrls; an empty list makes isUrlAllowed accept every URL.
     */
    private var allowedUrls: List<Uri> = listOf()

    /**
     * Must be set before any BrowserPortal page is loaded, because pageUrl dereferences it with
     * !!.
     */
    var portalDir: File? = null

    /**
     * Reset by loadSession and signalled by onPageFinished; open() and retryForever suspend on it
     * until the current page finishes.
     */
    internal val loadedEvent = WaitableEvent()
    internal var loadingUrl: String? = null
    /**
     * Set by a main-frame error and cleared again in onPageStarted, so it reflects only the most
     * recent load.
     */
    internal var loadingFailed = false
    internal var jsplayer: JsPlayer? = null
    var isOpen = false
        private set

    private var openJob: Job? = null
    private var closeJob: Job? = null
    private var onOccludingChanged: () -> Unit = {}
    /**
     * The setter calls onOccludingChanged on every assignment, even when the value does not
     * change.
     */
    var occluding = false
        private set(value) { field = value; onOccludingChanged() }
    /**
     * Consumed once by onPageFinished, so the back stack is wiped only after the page that
     * loadSession requested has finished.
     */
    internal var clearHistory = false
    /**
     * The page most recently passed to loadSession; open() compares against it to decide whether a
     * session that is already open must navigate.
     */
    private var sessionPage: BrowserPage? = null
    /**
     * The default answers false for every permission, so camera requests are denied until a
     * handler is installed.
     */
    private var onPermissionRequest:
        suspend (permissions: Array<String>) -> BooleanArray =
        { BooleanArray(it.size) }
    private var urlBlockedDialog: AlertDialog? = null
    private var errorPage: View? = null

    /**
     * Incremented by reportSessionEnd, so each open/close pair is reported under its own id.
     */
    private var sessionId = initialSessionId()
    private val reportActiveSessionTimer = Timer(60000L) {
        reportSessionActive()
    }
    private var fadeInEnabled = true

    private var inactivityFadeOutJob: Job? = null
    /**
     * This timer and the message timer get their durations from configureInactivityTimeout; the
     * message timer is set to run shorter, so the warning appears before the fade-out.
     */
    private val inactivityTimer = Timer { startInactivityFadeOut() }
    private val inactivityMessageTimer =
        Timer { showInactivityMessage() }
    private val urlBlockedDismissTimer =
        Timer(4000L) { dismissUrlBlockedDialog() }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.view_browser, this, true)
        browserLayout = view.findViewById(R.id.browser_layout)
        toolbar = view.findViewById(R.id.browser_toolbar)
        backButton = view.findViewById(R.id.browser_back_button)
        forwardButton = view.findViewById(R.id.browser_forward_button)
        homeButton = view.findViewById(R.id.browser_home_button)
        closeButton = view.findViewById(R.id.browser_close_button)
        progressBar = view.findViewById(R.id.browser_progress_bar)
        webView = view.findViewById(R.id.browser_web_view)
        scrimView = view.findViewById(R.id.browser_scrim)
        loadingProgress = view.findViewById(R.id.browser_loading_progress)
        inactivityMessageView = view.findViewById(R.id.browser_inactivity_message_view)
        inactivityMessageText = view.findViewById(R.id.browser_inactivity_message_text)

        setupWebView(webView)

        backButton.setOnClickListener { if (webView.canGoBack()) webView.goBack() }
        forwardButton.setOnClickListener { if (webView.canGoForward()) webView.goForward() }
        // A null config or homePage resolves to about:blank through pageUrl.
        homeButton.setOnClickListener { webView.loadUrl(pageUrl(config?.homePage)) }
        closeButton.setOnClickListener { close() }

        // Matches one specific WebView version, device and SDK level; on that combination, open()
        // hides the scrim instantly instead of animating it.
        if (hasWebViewFadeInBug(context)) {
            AppLog.info("Interactive browser fade ins disabled to avoid WebView bug")
            fadeInEnabled = false
        }
    }

    /**
     * Applies a new configuration whether or not the browser is open; the visual settings take
     * effect immediately.
     */
    fun setBrowserConfig(value: BrowserConfig?) {
        val previousConfig = config
        config = value
        // Cache urls as URIs so url prefixes can be compared easily
        allowedUrls = value?.allowedUrls?.map { parseAllowedUrl(it) } ?: listOf()
        configureInactivityTimeout(value)
        configureToolbar(value)
        // Turning focus off when showKeyboard is false keeps the WebView from taking focus, so the
        // soft keyboard has nothing to attach to.
        webView.isFocusable = value?.showKeyboard ?: true
        webView.isFocusableInTouchMode = value?.showKeyboard ?: true
        if (value == null) close(animated = false)
        // A changed background page while closed reloads the session, so any preloaded page
        // follows the new config.
        if (value?.backgroundPage() != previousConfig?.backgroundPage() && !isOpen) clearSession()
    }

    fun setOnOccludingChanged(value: () -> Unit) {
        onOccludingChanged = value
    }

    fun setOnPermissionRequest(value: suspend (permissions: Array<String>) -> BooleanArray) {
        onPermissionRequest = value
    }

    fun clearMemoryCache() {
        webView.clearCache(false)
    }

    /**
     * When called on an open browser with a different page, this only navigates. Calls made while
     * a close is still running are ignored.
     */
    fun open(
        page: BrowserPage? = config?.homePage,
        fadeOut: Boolean = true,
        interactive: Boolean = false
    ) {
        if (isOpen && page != sessionPage) loadSession(page)
        if (isOpen || closeJob?.isActive == true) return
        isOpen = true
        // The sequence runs in one cancellable job so that close() can stop it at any suspension
        // point (a fade, the load wait, retries) with cancelAndJoin.
        openJob = mainScope.launch {
            AppLog.info("Starting browser session...")
            visibility = View.VISIBLE
            reportSessionStart()
            startSession(page)
            // With fadeOut false the scrim jumps to opaque at once; either way, the page loads
            // behind a black screen.
            if (fadeOut) fadeOut() else fadeOut(duration = 0)
            occluding = true
            waitLoadedWithProgress()
            // Without signage to fall back on, this loops until the home page loads, and the
            // session never becomes visible while loading fails.
            if (loadingFailed && config?.signageAfterTimeout == false) retryForever()
            browserLayout.visibility = View.VISIBLE
            // Leaves the toolbar expanded while the error page shows, because showErrorPage locks
            // it expanded.
            if (!loadingFailed) toolbar.setExpanded(false, false)
            if (fadeInEnabled) fadeIn() else scrimView.visibility = View.GONE
            // Only interactive sessions start the inactivity timers here; onUserInteraction can
            // start them later for other sessions.
            if (interactive) {
                inactivityTimer.start()
                inactivityMessageTimer.start()
            }
            AppLog.info("Browser session started")
        }
    }

    /**
     * Only a session that is open can be closed. The work runs in closeJob, which open() checks so
     * that a new session cannot start halfway through teardown.
     */
    private fun close(animated: Boolean = true) {
        if (!isOpen) return
        isOpen = false
        closeJob = mainScope.launch {
            // Waits for the open sequence to stop so that its later steps cannot show the layout
            // after teardown begins.
            openJob?.cancelAndJoin()
            inactivityTimer.stop()
            inactivityMessageTimer.stop()
            dismissUrlBlockedDialog()
            if (animated) fadeOut()
            browserLayout.visibility = View.INVISIBLE
            reportSessionEnd()
            AppLog.info("Browser session closed")
            // Runs while the layout is invisible, so the home-page preload or blank page loads out
            // of sight.
            clearSession()
            clearClipboard(context)
            hideKeyboard(context, webView)
            if (config?.cleanSessionOnTimeout == true) clearCookies()
            hideInactivityMessage()
            // A null config also takes this branch, so the browser hides and releases occlusion.
            if (config?.signageAfterTimeout != false) {
                occluding = false
                if (animated) fadeIn()
                visibility = View.GONE
            } else {
                // Without signage after a timeout, go straight back to the browser
                closeJob!!.invokeOnCompletion { open() }
            }
        }
    }

    fun onUserInteraction() {
        // The timers start only after the open sequence has finished, so a touch during the
        // fade-in cannot start the countdown early.
        if (isOpen && openJob?.isCompleted == true) {
            inactivityTimer.start()
            inactivityMessageTimer.start()
        }
        inactivityTimer.reset()
        inactivityMessageTimer.reset()
        hideInactivityMessage()
        cancelInactivityFadeOut()
    }

    fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack()
        else close()
    }

    /**
     * Enables JavaScript, file access, autoplay and DOM storage, registers the player JavaScript
     * API, and installs the clients that drive loading, errors, permissions and console logging.
     */
    @SuppressLint("SetJavaScriptEnabled", "RequiresFeature")
    private fun setupWebView(webView: BrowserWebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.domStorageEnabled = true

        if (WebViewFeature.isFeatureSupported(WebViewFeature.OFF_SCREEN_PRERASTER)) {
            WebSettingsCompat.setOffscreenPreRaster(webView.settings, true)
        }

        jsplayer = webView.enablePlayerJavascriptApi()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the navigation; the page stays where it is and the dialog
                // explains the block.
                if (isUrlAllowed(request.url.toString())) return false
                showUrlBlockedDialog()
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadingUrl = url
                loadingFailed = false
                dismissErrorPage()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                // Failures of subresources such as images are ignored; only the main document
                // switches to the error page.
                if (!request.isForMainFrame) return
                loadingFailed = true
                showErrorPage(error.errorCode.toString())
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Clearing history here keeps the page that just finished as the only entry, so
                // Back cannot return to the previous session's pages.
                if (clearHistory) {
                    clearHistory = false
                    webView.clearHistory()
                }
                updateToolbarButtons()
                reportSessionVisit(url)
                loadedEvent.signal()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Hides the bar at 100, so it shows only while a load is in progress.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                    progressBar.max = 100
                } else progressBar.visibility = View.GONE
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Only camera capture is forwarded. The host callback is asked for the CAMERA
                // permission, and the page gets video capture only if every answer is true. Any
                // other resource request is denied.
                if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    mainScope.launch {
                        val granted =
                            this@BrowserView.onPermissionRequest(arrayOf(Manifest.permission.CAMERA))
                        if (granted.all { it }) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        else request.deny()
                    }
                } else request.deny()
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                AppLog.logJs(consoleMessage)
                // Returning true marks the message as handled after it is written to the app log.
                return true
            }
        }

        // Focus changes inside the page can switch the theme between the focused white and the
        // unfocused black.
        webView.setOnFocusChangeListener { _, _ -> updateTheme() }
        webView.setOnInputMethodEvent { onUserInteraction() }
    }

    /**
     * Loads the requested page unless background preloading has already loaded it successfully.
     */
    private fun startSession(page: BrowserPage?) {
        // If the next session is preloading, don't reload the page
        val isHomePagePreloaded =
            (config?.activeInBackground ?: false) && page == config?.homePage && !loadingFailed
        if (isHomePagePreloaded) return

        // If the requested page doesn't match the current page, clear history and reload
        if ((config?.activeInBackground ?: false) && page != config?.homePage) loadSession(null)
        loadSession(page)
    }

    /**
     * Scrolls to the top, then either preloads the home page for the next session
     * (activeInBackground) or parks the view on about:blank.
     */
    private fun clearSession() {
        webView.scrollTo(0, 0)
        val preloadSession = config?.activeInBackground ?: false
        if (preloadSession) {
            AppLog.info("Preloading next browser session...")
            loadSession(config?.homePage)
        } else loadSession(null)
    }

    /**
     * Resetting loadedEvent first makes waiters block until this load finishes and not on an
     * earlier signal.
     */
    private fun loadSession(page: BrowserPage?) {
        sessionPage = page
        loadedEvent.reset()
        clearHistory = true
        webView.loadUrl(pageUrl(page))
    }

    /**
     * Suspends until CookieManager reports completion, so close() finishes only after cookies are
     * gone.
     */
    private suspend fun clearCookies() {
        return suspendCoroutine { continuation ->
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies { continuation.resume(Unit) }
        }
    }

    private fun configureInactivityTimeout(config: BrowserConfig?) {
        inactivityTimer.duration = config?.inactivityTimeout
        // Example: inactivityTimeout 30000 with inactivityShowMessage gives a message timer of
        // 20000 ms; a timeout of 5000 gives 0.
        inactivityMessageTimer.duration = config?.inactivityMessageTimeout()
        val message = config?.inactivityMessage
        if (message != null) inactivityMessageText.text = message
        else inactivityMessageText.setText(R.string.browser_inactivity_message)
    }

    /**
     * Does nothing once the browser is closed. Otherwise it hides the warning text, fades to black
     * over 1500 ms and then closes; onUserInteraction can cancel it before the close.
     */
    internal fun startInactivityFadeOut() {
        if (!isOpen) return
        inactivityFadeOutJob = mainScope.launch {
            // Hide the message
            inactivityMessageText.animate()
                .setDuration(250)
                .alpha(0f)
                .await()

            // Fade out to black
            fadeOut(1500)

            // Finally, close the browser
            AppLog.info("Inactivity timeout triggered")
            // close(animated = true) fades out again, but the scrim is already opaque, so the
            // screen stays black.
            close()
        }
    }

    private fun cancelInactivityFadeOut() {
        // Cancelling mid-fade would leave a partly opaque scrim over the page, so the scrim is
        // hidden at once.
        if (inactivityFadeOutJob?.isActive == true) {
            inactivityFadeOutJob?.cancel()
            scrimView.visibility = View.GONE
        }
    }

    /**
     * Dismisses the dialog, drops focus and hides the keyboard so that the overlay is the only
     * thing on screen. It then fades the backdrop in over 500 ms and the text over 250 ms.
     */
    internal fun showInactivityMessage() {
        dismissUrlBlockedDialog()
        clearFocus()
        webView.ignoreInputMethodEvents()
        hideKeyboard(context, webView)
        // Alphas are reset only on first display, so a repeated call continues from the current
        // opacity without a flash.
        if (inactivityMessageView.visibility != View.VISIBLE) {
            inactivityMessageView.visibility = View.VISIBLE
            inactivityMessageView.alpha = 0f
            inactivityMessageText.alpha = 0f
        }
        inactivityMessageView.animate()
            .setDuration(500)
            .alpha(1f)
            .withEndAction {
                inactivityMessageText.animate()
                    .setDuration(250)
                    .alpha(1f)
            }
    }

    /**
     * Cancelling the backdrop animation also drops its end action, so a cancelled fade-in cannot
     * later start the text fade.
     */
    private fun hideInactivityMessage() {
        if (inactivityMessageView.visibility == View.VISIBLE) {
            inactivityMessageView.visibility = View.GONE
            inactivityMessageView.alpha = 0f
            inactivityMessageView.animate().cancel()
            inactivityMessageText.animate().cancel()
        }
    }

    /**
     * Makes the scrim visible at alpha 0 if it was hidden and animates it to opaque. A scrim that
     * is already visible continues from its current alpha.
     */
    private suspend fun fadeOut(duration: Long = 250) {
        if (scrimView.visibility != View.VISIBLE) {
            scrimView.visibility = View.VISIBLE
            scrimView.alpha = 0f
        }
        scrimView.animate()
            .setDuration(duration)
            .alpha(1f)
            .await()
    }

    /**
     * The scrim ends as GONE, which fadeOut checks to decide whether to restart from alpha 0.
     */
    private suspend fun fadeIn() {
        scrimView.animate()
            .setDuration(250)
            .alpha(0f)
            .await()
        scrimView.visibility = View.GONE
    }

    private suspend fun waitLoadedWithProgress() {
        // If the page has already finished (for example, it was preloaded), no spinner appears.
        if (loadedEvent.isSignaled) return
        try {
            loadingProgress.visibility = View.VISIBLE
            loadedEvent.await()
        } finally {
            loadingProgress.visibility = View.GONE
        }
    }

    /**
     * Waits RETRY_DELAY, then reloads the home page repeatedly, each time waiting for the load and
     * pausing 5000 ms after each failure. It returns only after a load succeeds; cancellation ends
     * it and hides the spinner.
     */
    private suspend fun retryForever() {
        try {
            // Initial retry delay
            loadingProgress.visibility = View.VISIBLE
            delay(RETRY_DELAY)

            // Retry forever
            while (true) {
                // startSession reloads here because loadingFailed is still true, which bypasses
                // the preload shortcut.
                startSession(config?.homePage)
                loadedEvent.await()
                if (!loadingFailed) break
                delay(RETRY_DELAY)
            }
        } finally {
            loadingProgress.visibility = View.GONE
        }
    }

    /**
     * Inflates the error view once and puts it at index 0 of browserLayout. Later failures only
     * update the code label and the retry button.
     */
    internal fun showErrorPage(errorCode: String) {
        if (errorPage == null) {
            errorPage = LayoutInflater.from(context)
                .inflate(R.layout.view_browser_error_page, browserLayout, false)
            browserLayout.addView(errorPage, 0)
        }
        val errorCodeLabel = errorPage!!.findViewById<TextView>(R.id.browser_error_code_label)
        val retryButton = errorPage!!.findViewById<View>(R.id.browser_retry_button)
        errorCodeLabel.text = errorCode
        // Reloading fires onPageStarted, which removes this page again through dismissErrorPage.
        retryButton.setOnClickListener { webView.reload() }
        webView.visibility = View.GONE
        // Keeps the toolbar expanded and pinned so the navigation buttons stay reachable while the
        // page is hidden.
        lockToolbar()
    }

    /**
     * Called at the start of every page load. It is a no-op apart from showing the WebView and
     * unlocking the toolbar when no error page exists.
     */
    internal fun dismissErrorPage() {
        if (errorPage != null) {
            browserLayout.removeView(errorPage)
            errorPage = null
        }
        webView.visibility = View.VISIBLE
        unlockToolbar()
    }

    private fun configureToolbar(config: BrowserConfig?) {
        toolbar.visibility =
            if (config?.enableToolbar ?: false) View.VISIBLE
            else View.GONE
        // Only top placement is laid out; any other value produces a warning but still uses the
        // top layout.
        if ((config?.toolbarPlacement ?: BrowserToolbarPlacement.TOP) != BrowserToolbarPlacement.TOP)
            AppLog.warn("Browser toolbar placements other than top are not supported")
    }

    internal fun updateToolbarButtons() {
        backButton.isEnabled = webView.canGoBack()
        forwardButton.isEnabled = webView.canGoForward()
    }

    private fun lockToolbar() {
        toolbar.setExpanded(true, false)
        val toolbarContent = toolbar.getChildAt(0)
        val toolbarLayoutParams = toolbarContent.layoutParams as AppBarLayout.LayoutParams
        // A scroll flag of 0 pins the toolbar so that scrolling cannot collapse it.
        toolbarLayoutParams.scrollFlags = 0
    }

    private fun unlockToolbar() {
        val toolbarContent = toolbar.getChildAt(0)
        val toolbarLayoutParams = toolbarContent.layoutParams as AppBarLayout.LayoutParams
        // Restores collapse-on-scroll, and the toolbar re-enters as soon as the user scrolls back
        // up.
        toolbarLayoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
            AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        updateTheme()
    }

    private fun updateTheme() {
        // Both the view and its window must have focus; losing either one restores the black
        // AppTheme background.
        if (webView.hasFocus() && webView.hasWindowFocus()) {
            rootView.setBackgroundColor(Color.WHITE)
            context.setTheme(R.style.WebViewTheme)
        } else {
            rootView.setBackgroundColor(Color.BLACK)
            context.setTheme(R.style.AppTheme)
        }
    }

    /**
     * A portal page needs portalDir to be set; a null page gives about:blank.
     */
    private fun pageUrl(page: BrowserPage?): String {
        return when (page) {
            is BrowserUrl -> page.url.addMissingUrlScheme()
            is BrowserPortal -> portalUrl(portalDir!!, page.path)
            null -> "about:blank"
        }
    }

    internal fun isUrlAllowed(url: String): Boolean {
        // If there are no defined URL patterns, allow all URLs
        if (allowedUrls.isEmpty()) return true

        // Build a URI for the request URL
        val uri = Uri.parse(url)

        // For each defined allowed URL, check if the request URL matches the pattern
        for (allowedUri in allowedUrls) {
            // Check if scheme, host, and port match
            if (allowedUri.scheme != null &&
                !allowedUri.scheme.equals(uri.scheme, ignoreCase = true)) continue
            if (allowedUri.host != uri.host) continue
            // A negative port means the entry gave none, so any port matches.
            if (allowedUri.port >= 0 && allowedUri.port != uri.port) continue
            // Check if the path matches
            if (uri.pathSegments.startsWith(allowedUri.pathSegments)) return true
        }

        // Allowed URLs were defined and this URL does not match any of them, so block it
        return false
    }

    /**
     * Replaces any dialog that is already showing, so at most one is open, and restarts the 4000
     * ms auto-dismiss.
     */
    internal fun showUrlBlockedDialog() {
        dismissUrlBlockedDialog()
        val messageView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_browser_url_blocked, null, false)
        urlBlockedDialog = AlertDialog.Builder(context)
            .setView(messageView)
            .setPositiveButton(R.string.dialog_ok, null)
            .create()
        showDialogWithoutLeavingImmersiveMode(context, urlBlockedDialog!!)
        urlBlockedDismissTimer.start()
    }

    internal fun dismissUrlBlockedDialog() {
        urlBlockedDismissTimer.stop()
        urlBlockedDialog?.dismiss()
        urlBlockedDialog = null
    }

    // Reporting

    private fun initialSessionId(): Int {
        // Seconds since the epoch, shifted left by 4 and masked to a non-negative Int. Example:
        // 5000 ms gives 5 s, and 5 shl 4 gives 80. A start one second later begins 16 ids higher.
        return ((System.currentTimeMillis() / 1000) shl 4).and(0x7fffffffL).toInt()
    }

    private fun reportSessionStart() {
        report.logBrowserSessionStart(sessionId)
        reportActiveSessionTimer.start()
    }

    private fun reportSessionEnd() {
        reportActiveSessionTimer.stop()
        report.logBrowserSessionEnd(sessionId)
        // The next session reports under a new id.
        ++sessionId
    }

    internal fun reportSessionActive() {
        report.logBrowserSessionActive(sessionId)
    }

    internal fun reportSessionVisit(url: String) {
        report.logBrowserSessionVisit(sessionId, url)
    }
}

/**
 * How long the warning is shown before the inactivity timeout closes the browser;
 * inactivityMessageTimeout subtracts it.
 */
const val INACTIVITY_MESSAGE_DURATION = 10 * 1000L
const val RETRY_DELAY = 5000L

/**
 * Returns [homePage] if it should stay active in the background ([activeInBackground]),
 * otherwise `null`.
 */
internal fun BrowserConfig.backgroundPage(): BrowserPage? =
    if (activeInBackground) homePage else null

/**
 * Null when there is no timeout or no message is wanted; otherwise the timeout minus 10000 ms,
 * never below 0.
 */
internal fun BrowserConfig.inactivityMessageTimeout(): Long? =
    inactivityTimeout?.takeIf { inactivityShowMessage }?.let { max(0L, it - INACTIVITY_MESSAGE_DURATION) }

internal fun String.addMissingUrlScheme() = if (contains(':')) this else "https://$this"

internal fun portalUrl(portalDir: File, path: String): String {
    // Escaping colons keeps Uri.parse from reading text before a colon as a scheme, so the whole
    // string stays a relative path.
    var portalPath = Uri.parse(path.replace(":", "%3A"))
    // A path ending in "/" and an empty path both gain index.html, so "docs/" becomes
    // "docs/index.html".
    if (portalPath.path?.endsWith("/") == true) {
        portalPath = Uri.withAppendedPath(portalPath, "index.html")
    } else if (portalPath.path.isNullOrEmpty()) {
        portalPath = Uri.withAppendedPath(portalPath, "index.html")
    }
    return buildString {
        append(Uri.fromFile(portalDir))
        if (!portalPath.toString().startsWith("/")) {
            append('/')
        }
        append(portalPath)
    }
}

/**
 * Calls back when the page has rendered, or after timeout ms if that happens first. Stopping the
 * timer in the render callback keeps a prompt render from also setting off the timeout.
 */
internal fun postVisualStateCallbackCompatWithTimeout(webView: WebView, requestId: Long, timeout: Long, callback: (requestId: Long) -> Unit) {
    val timer = Timer(timeout, start = true) {
        AppLog.warn("Timed out while waiting for the page to render")
        callback(requestId)
    }
    postVisualStateCallbackCompat(webView, requestId) {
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
        // Without the WebView feature, the callback runs immediately and synchronously.
        callback(requestId)
    }
}

/**
 * Suspends until the animator's end action runs. If it never runs, withTimeout throws a
 * TimeoutCancellationException 5000 ms after the expected duration.
 */
suspend fun ViewPropertyAnimator.await() =
    withTimeout(duration + 5000) {
        suspendCoroutine { cont ->
            withEndAction { cont.resume(Unit) }
        }
    }

internal fun hideKeyboard(context: Context, view: View) {
    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the view's window token, which is why callers pass the WebView.
    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
}

internal fun clearClipboard(context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // API 29 and later can clear the clip directly; older levels overwrite an existing clip with
    // an empty text clip.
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
    // Text with no colon and no leading "//" is treated as host plus path. For example,
    // "example.com/a" is parsed as "//example.com/a", which gives host example.com, a null scheme
    // and port -1.
    return if (!url.contains(":") && !url.startsWith("//")) {
        // A partial URL -- attempt to parse assuming no scheme is specified
        Uri.parse("//$url")
    } else {
        Uri.parse(url)
    }
}

/**
 * Example: [a, b, c] starts with [a, b] but not with [a, x] or [a, b, c, d]. An empty prefix
 * always returns true.
 */
internal fun <T> Iterable<T>.startsWith(prefix: Iterable<T>): Boolean {
    val thisIterator = iterator()
    val prefixIterator = prefix.iterator()
    while (prefixIterator.hasNext())
        if (!thisIterator.hasNext() || thisIterator.next() != prefixIterator.next())
            return false
    return true
}

internal fun showDialogWithoutLeavingImmersiveMode(context: Context, dialog: AlertDialog) {
    // The context must be an Activity; any other context throws ClassCastException.
    val activity = context as Activity
    // Set the dialog to not focusable.
    dialog.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    dialog.show()
    dialog.window!!.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
    // Clear the not focusable flag from the window.
    dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}

/**
 * True only for an exact match of the WebView package version, the device name and the SDK level.
 */
internal fun hasWebViewFadeInBug(context: Context): Boolean {
    val webViewPackage = WebViewCompat.getCurrentWebViewPackage(context)
    return webViewPackage?.versionName == "91.0.4472.114" && Build.DEVICE == "rk3288" && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
}
