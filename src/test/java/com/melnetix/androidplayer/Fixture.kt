package com.melnetix.androidplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.Date
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import signageserver.SignageServer

/**
 * A folder served by the stand-in signage server, the content written into it, and the player
 * activity started against it, as a device would run it.
 */
class Fixture(val folder: File) : Closeable {
    val server = SignageServer(folder).start()
    val app = RuntimeEnvironment.getApplication()!!
    /**
     * The app log buffer outlives a test, so lines older than this fixture are left out of the
     * counts.
     */
    private val created = Date()
    /**
     * Fetched on first use, so a fixture that never touches the player does not create one.
     */
    val player: Player by lazy { Player.getInstance(app) }
    var activity: ActivityController<PlayerActivity>? = null

    /**
     * Writes a solid colour PNG into files/ and gives its sequence &lt;file&gt; element.
     */
    fun image(name: String, color: Int): String {
        // 64 by 36, a 16:9 image like the 1920 by 1080 frame.
        val image = BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = java.awt.Color(color); fillRect(0, 0, 64, 36) }
        return file(name, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    /**
     * Writes the bytes into files/ and gives their sequence &lt;file&gt; element.
     */
    fun file(name: String, bytes: ByteArray): String {
        File(folder, "files/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        // The digest is written in lowercase hex, which the MD5 pattern in ContentTest matches.
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).toHexString()
        // ${"$"}{server} puts the literal text ${server} into the URL instead of a Kotlin
        // template.
        return """<file url="${"$"}{server}/files/$name" filename="$name" md5="$md5" size="${bytes.size}"/>"""
    }

    /**
     * The &lt;item&gt; element of a media item showing the named file, always scheduled unless
     * schedule gives other attributes; inner adds child elements such as &lt;conditions&gt;.
     */
    fun item(number: Int, name: String, durationMs: Long = 300, attributes: String = "", inner: String = "",
             schedule: String = """startDate="2020-01-01T00:00" endDate="2100-01-01T00:00"""") =
        """<item durationMs="$durationMs" $attributes><id type="image" number="$number"/>
           <source type="file" filename="$name"/><schedule $schedule/>$inner</item>"""

    /**
     * Writes the sequence of a player: the files, one channel whose playlist shows the named
     * files in order (or the given &lt;item&gt; elements) and the media triggers, and any further
     * elements.
     */
    fun sequence(playerId: String, serial: Int, files: List<String>, items: List<String>,
                 durationMs: Long = 300, extra: String = "", attributes: String = "", mediaTriggers: String = "") {
        // Entries starting with "<" are whole <item> elements; the others are file names, numbered
        // 1, 2, ... in order.
        val media = items.mapIndexed { index, name ->
            if (name.startsWith("<")) name else item(index + 1, name, durationMs)
        }.joinToString("")
        File(folder, "sequences/$playerId.xml").apply { parentFile!!.mkdirs() }.writeText("""
            <sequence serial="$serial" emergencyMode="false" defaultChannelId="1" screenOrientation="LANDSCAPE"
                      screenshotScale="2" isSyncTeamMaster="false" enableOfflineIndicator="false"
                      solidScreenThreshold="97.5" $attributes>
                <files>${files.joinToString("")}</files>
                <channels><channel id="1" label="Main"><frames><frame label="Full">
                    <rect left="0" top="0" right="1920" bottom="1080"/>
                    <playlist><groups><group><items>$media</items></group></groups>
                        <mediaTriggers>$mediaTriggers</mediaTriggers></playlist>
                </frame></frames></channel></channels>
                <screenSize width="1920" height="1080"/>
                $extra
            </sequence>""".trimIndent())
    }

    /**
     * Sets the server URL and the player id through the app's preferences and starts the player
     * activity.
     */
    fun start(playerId: String, serverUrl: String = server.url): PlayerActivity {
        Preferences.getInstance(app).serverUrl = serverUrl
        Preferences.getInstance(app).playerId = playerId
        // setup() takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        return activity!!.get()
    }

    /**
     * Runs the main looper in real time until the condition holds, for at most timeoutMillis.
     */
    fun runUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        while (System.nanoTime() < end) {
            // The condition is checked every 20 ms of real time; false once the time is up.
            HostApplication.runFor(20)
            drawFrame()
            if (condition()) return true
        }
        return false
    }

    /**
     * Draws the activity's window, as a device's display does on each frame; Robolectric does not,
     * and view animations such as the drawer's move on only when drawn.
     */
    private fun drawFrame() {
        // Nothing to draw before the activity exists or has a window.
        val decorView = activity?.get()?.window?.peekDecorView() ?: return
        // Bitmap.createBitmap throws for a zero width or height, as before the first layout.
        if (decorView.width > 0 && decorView.height > 0) {
            decorView.draw(Canvas(Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)))
        }
    }

    /**
     * Whether the app log holds a line with the given text, logged since this fixture was made.
     */
    fun logged(text: String) = loggedTimes(text) > 0

    /**
     * How many lines of the app log, logged since this fixture was made, hold the given text.
     */
    fun loggedTimes(text: String) = (0 until AppLog.logBuffer.size).map { AppLog.logBuffer[it] }
        .count { !it.date.before(created) && text in it.message }

    /**
     * Whether the app's uncaught exception handler logged an exception of the main thread.
     */
    fun uncaughtExceptionLogged() = logged("[${Thread.currentThread().name}]")

    /**
     * The bodies the player posted to the given path, such as "update-actions-7".
     */
    fun received(path: String) = File(folder, "received").listFiles { file -> path in file.name }
        ?.sortedBy { it.name } ?: emptyList()

    override fun close() {
        // The activity is torn down while the server still answers, and the server is closed last.
        activity?.pause()?.stop()?.destroy()
        server.close()
    }

    companion object {
        /**
         * The two colours differ in every channel.
         */
        val RED = Color.rgb(200, 30, 30)
        val BLUE = Color.rgb(30, 60, 200)
    }
}
