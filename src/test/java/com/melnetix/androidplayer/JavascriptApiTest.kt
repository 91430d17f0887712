package com.melnetix.androidplayer

import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import serialdevice.NexmosphereSensor

@RunWith(RobolectricTestRunner::class)
class JavascriptApiTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    /**
     * Searches the view tree depth first and gives the first PlayerWebView found, or null.
     */
    private fun View.webView(): PlayerWebView? =
        this as? PlayerWebView ?: (this as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() }
        }

    @Test
    fun pageCallsReachThePlayerAndSensorValuesReachThePage() {
        Fixture(temporaryFolder.root).use { fixture ->
            val page = "<html><body>Page</body></html>".toByteArray()
            File(temporaryFolder.root, "files/page.html").apply { parentFile!!.mkdirs() }.writeBytes(page)
            val md5 = MessageDigest.getInstance("MD5").digest(page).toHexString()
            // Written as Fixture.file writes it, with the literal ${server} placeholder in the
            // URL.
            val files = listOf("""<file url="${"$"}{server}/files/page.html" filename="page.html" md5="$md5" size="${page.size}"/>""",
                fixture.image("red.png", Fixture.RED))
            // A 60 s duration keeps the page playing until the test itself calls next.
            fixture.sequence("7", 1, files, listOf("page.html", "red.png"), durationMs = 60_000)
            // Plugged in before the activity starts.
            val sensor = NexmosphereSensor().also { HostUsbDeviceConnection.plugIn(it) }
            val activity = fixture.start("7")

            var webView: PlayerWebView? = null
            assertTrue(fixture.runUntil { activity.findViewById<View>(R.id.player_view).webView().also { webView = it } != null })
            val api = shadowOf(webView).getJavascriptInterface("__igotchaAndroid") as JsPlayer

            assertNull(api.getColorLed())
            // An unknown sensor type gives null, while the known one on the same port gives a
            // magnet sensor.
            assertNull(api.getSensor("XY-999", "COM1"))
            val magnet = api.getSensor("xlcw-x36", "COM1")
            assertTrue(magnet is NexmosphereMagnetSensor)
            sensor.sendShort(3)
            assertTrue(fixture.runUntil { shadowOf(webView).lastEvaluatedJavascript == "onMagnetSensorValue(true);" })

            // The system may kill the page's renderer to free memory; the player handles that itself.
            assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView!!, object : RenderProcessGoneDetail() {
                override fun didCrash() = false
                override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
            }))

            // The page is still the playing item after its renderer went away.
            assertEquals(1, fixture.player.channelPlayer.playingMedia?.id?.number)
            api.next()
            assertTrue(fixture.runUntil { fixture.player.channelPlayer.playingMedia?.id?.number == 2 })
        }
    }
}
