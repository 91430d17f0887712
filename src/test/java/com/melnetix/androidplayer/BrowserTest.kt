/*
 * Drives the player's browser view inside a PlayerActivity that Fixture starts on a sequence, with
 * the browser configuration passed as its extra element. start builds that sequence and waits
 * until the browser opens. The tests then act in place of the WebView, calling the shadow's
 * WebViewClient and WebChromeClient hooks with hand-made requests, permission requests and errors.
 * They move the main looper clock forward to reach timers. The checks cover the home page, the URL
 * allow list, camera permission, the error page and retry, the inactivity timeout, and the session
 * entries written to Report.
 */
package com.melnetix.androidplayer

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    /**
     * Set by start, which every test calls before it uses any of these fields.
     */
    private lateinit var fixture: Fixture
    private lateinit var activity: PlayerActivity
    private lateinit var browser: BrowserView
    private lateinit var webView: BrowserWebView

    @After
    fun tearDown() = fixture.close()

    /**
     * Writes an empty portal 7 and a sequence for it with one red image and browserElement as its
     * extra. It then starts the activity on portal 7 and waits for the browser to report that it
     * is open. Every test's element sets launchAtStartup, which is what opens the browser without
     * any user action.
     */
    private fun start(browserElement: String) {
        fixture = Fixture(temporaryFolder.root)
        File(temporaryFolder.root, "portals").mkdirs()
        File(temporaryFolder.root, "portals/7.xml").writeText("<portal><files/></portal>")
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"), extra = browserElement)
        activity = fixture.start("7")
        browser = activity.findViewById(R.id.browser_view)
        webView = activity.findViewById(R.id.browser_web_view)
        assertTrue(fixture.runUntil { browser.isOpen })
    }

    /**
     * A main-frame GET request with a gesture and no headers. Only its URL varies, and it is used
     * to feed the WebViewClient hooks directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Robolectric's WebView loads no pages, so the test itself reports that the last loaded URL
     * has started and finished.
     */
    private fun pageLoaded() {
        val url = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // The browser shows once it has faded in over the loaded page.
        assertTrue(fixture.runUntil { browser.findViewById<View>(R.id.browser_scrim).visibility == View.GONE })
    }

    /**
     * Reads up to 1,000,000 bytes of the report as text, so that the browser session entries can
     * be searched as substrings.
     */
    private fun reported() = runBlocking { String(Report.getInstance(activity).read(1_000_000).data) }

    @Test
    fun launchedAtStartupItShowsTheHomePageBlocksOtherSitesRetriesAndReportsTheSession() {
        start("""<browser launchAtStartup="true" enableToolbar="true" signageAfterTimeout="true">
                 <homePage type="url" url="example.org/start"/>
                 <allowedUrls><allowedUrl>https://example.org/</allowedUrl></allowedUrls></browser>""")
        assertEquals("https://example.org/start", shadowOf(webView).lastLoadedUrl)
        pageLoaded()

        // A page that asks for camera and microphone gets the camera alone, once it is allowed.
        var granted: List<String>? = null
        shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://example.org/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() {}
        })
        // The browser turns the web resource into an Android permission request on the activity.
        // The test waits for that request and then answers it as if the user granted it.
        assertTrue(fixture.runUntil { shadowOf(activity).lastRequestedPermission != null })
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The grant goes back through onRequestPermissionsResult with the request code the
        // activity was asked with. Only after that does the page's PermissionRequest get its
        // grant.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(fixture.runUntil { granted != null })
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        // A site outside the allowed list is not loaded; the dialog saying so closes by itself.
        val client = shadowOf(webView).webViewClient
        // shouldOverrideUrlLoading returns false to let the WebView load a URL under the allowed
        // prefix. It returns true to stop a URL outside the list, and it shows the blocked dialog.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.org/next")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        val blocked = ShadowDialog.getLatestDialog()
        assertTrue(blocked.isShowing)
        // Moving the looper clock 4000 ms forward is enough for the blocked dialog's own timer to
        // close it.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(4000))
        assertFalse(blocked.isShowing)

        // A failed load shows the error page; retry reloads.
        client.onReceivedError(webView, request("https://example.org/start"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host lookup"
        })
        // The error code is shown exactly as the WebView gave it, as plain text.
        assertEquals("-2", browser.findViewById<TextView>(R.id.browser_error_code_label).text.toString())
        browser.findViewById<View>(R.id.browser_retry_button).performClick()
        // Retry calls reload on the WebView once; it does not load the URL again.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        browser.findViewById<View>(R.id.browser_close_button).performClick()
        // Closing waits on the looper until the browser is both no longer open and GONE.
        assertTrue(fixture.runUntil { !browser.isOpen && browser.visibility == View.GONE })
        // Ending the session writes to Report, and the start, visit and end entries must all
        // appear in the text read back.
        val report = reported()
        assertTrue(report, listOf("browser_session_start", "browser_session_visit", "browser_session_end").all { it in report })
    }

    @Test
    fun inactivityShowsItsMessageAndThenCloses() {
        start("""<browser launchAtStartup="true" inactivityTimeout="30000" inactivityShowMessage="true" signageAfterTimeout="true"
                 inactivityMessage="Still there?"><homePage type="url" url="https://example.org/"/></browser>""")
        pageLoaded()
        // Counts as a user interaction, so the 30000 ms inactivity timeout is measured from this
        // point.
        browser.onUserInteraction()

        val message = browser.findViewById<View>(R.id.browser_inactivity_message_view)
        // With a 30000 ms timeout the message appears INACTIVITY_MESSAGE_DURATION before the end.
        // Idling for exactly 30000 minus that duration must already show it.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(30000 - INACTIVITY_MESSAGE_DURATION))
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("Still there?", browser.findViewById<TextView>(R.id.browser_inactivity_message_text).text.toString())
        // The remaining INACTIVITY_MESSAGE_DURATION reaches the timeout, and the browser then
        // closes and hides.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(INACTIVITY_MESSAGE_DURATION))
        assertTrue(fixture.runUntil { !browser.isOpen && browser.visibility == View.GONE })
    }

    @Test
    fun portalHomePageIsTheIndexInThePortalFolder() {
        start("""<browser launchAtStartup="true"><homePage type="portal" path="docs/"/></browser>""")
        val portalDir = Player.getInstance(activity).getPortalDir()
        assertEquals("file://${portalDir.path}/docs/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun allowedUrlsMatchSchemeHostPortAndPathPrefix() {
        start("""<browser launchAtStartup="true"><homePage type="url" url="https://example.org/"/>
                 <allowedUrls><allowedUrl>https://example.org/shop</allowedUrl>
                 <allowedUrl>news.example</allowedUrl></allowedUrls></browser>""")
        assertTrue(browser.isUrlAllowed("https://example.org/shop/item?id=1"))
        // The scheme is compared without regard to case.
        assertTrue(browser.isUrlAllowed("HTTPS://example.org/shop"))
        assertFalse(browser.isUrlAllowed("http://example.org/shop"))
        // The prefix must end on a path boundary, so /shopping does not match /shop.
        assertFalse(browser.isUrlAllowed("https://example.org/shopping"))
        // The host must match exactly, so a subdomain is refused.
        assertFalse(browser.isUrlAllowed("https://www.example.org/shop"))
        // Without a scheme any scheme and port match.
        assertTrue(browser.isUrlAllowed("http://news.example:8080/today"))
        assertFalse(browser.isUrlAllowed("https://news.example.org/"))
        // The message shows INACTIVITY_MESSAGE_DURATION before the timeout, never before zero.
        assertEquals(20_000L, BrowserConfig(inactivityTimeout = 30_000, inactivityShowMessage = true).inactivityMessageTimeout())
        // Worked through: 30,000 minus the message duration gives the 20,000 above. With a 4,000
        // timeout the result would fall below zero, so it is held at 0. Without
        // inactivityShowMessage there is no message time at all.
        assertEquals(0L, BrowserConfig(inactivityTimeout = 4_000, inactivityShowMessage = true).inactivityMessageTimeout())
        assertNull(BrowserConfig(inactivityTimeout = 30_000).inactivityMessageTimeout())
    }
}
