/*
 * Robolectric tests of triggers. A sequence's media triggers play when their key press or audience
 * condition fires. A browser trigger sharing a key with a media trigger opens the browser view and
 * leaves the current media playing. Each test builds a fresh Fixture over a temporary folder
 * holding red.png and blue.png. The helpers write the XML fragments for key presses, audience
 * conditions and media triggers that fixture.sequence puts into sequence 7.
 */
package com.melnetix.androidplayer

import android.view.KeyEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import seemetrix.SeemetrixServer

@RunWith(RobolectricTestRunner::class)
class TriggerTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture
    private lateinit var files: List<String>

    @Before
    fun setUp() {
        fixture = Fixture(temporaryFolder.root)
        files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
    }

    @After
    fun tearDown() = fixture.close()

    /**
     * The number of the media now playing, or null while nothing plays.
     */
    private fun playing() = fixture.player.channelPlayer.playingMedia?.id?.number

    private fun keyPress(keyCode: Int) =
        """<keyPressTriggers><keyPressTrigger keyCode="$keyCode"/></keyPressTriggers>"""

    private fun audience(attributes: String) = """<audienceCondition $attributes/>"""

    /**
     * Reuses fixture.item's XML for blue.png over 30 s, with the item tag renamed to media,
     * followed by the trigger list.
     */
    private fun mediaTrigger(number: Int, triggers: String) = "<mediaTrigger>" +
        fixture.item(number, "blue.png", 30_000).replace("<item", "<media").replace("</item>", "</media>") +
        "<triggers>$triggers</triggers></mediaTrigger>"

    @Test
    fun keyPressPlaysItsMediaTriggerAndABrowserTriggerGoesFirst() {
        // ${"$"} puts a literal $ in the text, so ${server} stays a placeholder that the Kotlin
        // template does not expand.
        val browserTrigger = """<browserTriggers><browserTrigger><page type="url" url="${"$"}{server}/files/page.html"/>
            <triggers>${keyPress(KeyEvent.KEYCODE_2)}</triggers></browserTrigger></browserTriggers>"""
        // Only red.png is in the playlist; media 2 fires on key 1 and media 3 on key 2, the same
        // key as the browser trigger.
        fixture.sequence("7", 1, files, listOf("red.png"), 30_000, extra = browserTrigger,
            mediaTriggers = mediaTrigger(2, keyPress(KeyEvent.KEYCODE_1)) + mediaTrigger(3, keyPress(KeyEvent.KEYCODE_2)))
        val activity = fixture.start("7")
        assertTrue(fixture.runUntil(30_000) { playing() == 1 })

        // A numpad digit is the same key as the top-row one.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_1)))
        assertEquals(2, playing())

        val browserView = activity.findViewById<BrowserView>(R.id.browser_view)
        assertFalse(browserView.isOpen)
        // Key 2 opens the browser while media 2 keeps playing, so the browser trigger takes the
        // key before media trigger 3.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2)))
        assertTrue(browserView.isOpen)
        assertEquals(2, playing())
    }

    @Test
    fun audienceGatesItsMediaAndFiresItsTriggerWhenItsConditionIsReached() {
        // The file lies in a fresh folder given to SeemetrixServer; rewriting it later changes the
        // persons the detector reports.
        val persons = File(temporaryFolder.newFolder(), "persons.json")
        persons.writeText("""{"persons": [{"age": "young", "gender": "female"}]}""")
        SeemetrixServer(persons.parentFile!!).start().use { seemetrix ->
            fixture.sequence("7", 1, files, listOf(fixture.item(1, "red.png"),
                fixture.item(2, "blue.png", inner = "<conditions>${audience("""amountFrom="1" gender="FEMALE"""")}</conditions>"),
                fixture.item(3, "blue.png", inner = "<conditions>${audience("""amountFrom="1" gender="MALE"""")}</conditions>")),
                extra = """<audienceDetector type="seemetrix" url="${seemetrix.url}"/>""",
                mediaTriggers = mediaTrigger(4, "<audienceTriggers><audienceTrigger>${audience("""amountFrom="2"""")}</audienceTrigger></audienceTriggers>"))
            fixture.start("7")

            val played = mutableSetOf<Int>()
            // Collects every media number seen until 2 has played and 1 plays again; media 3 needs
            // a male viewer and the one person is female, so the set must be {1, 2}.
            assertTrue(fixture.runUntil(30_000) { playing()?.let { played += it }; 2 in played && playing() == 1 })
            assertEquals(setOf(1, 2), played)

            // A second person reaches amountFrom 2, so the audience trigger fires and media 4
            // plays.
            persons.writeText("""{"persons": [{"age": "young", "gender": "female"}, {"age": "adult", "gender": "female"}]}""")
            assertTrue(fixture.runUntil { playing() == 4 })
        }
    }
}
