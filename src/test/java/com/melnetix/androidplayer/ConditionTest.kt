/*
 * Tests the remote condition and weather sources that gate sequence items, and the audience
 * detector's polling and back-off. The server in Fixture answers from files in the temporary
 * folder. So the conditions.json and weather file written in setUp are its replies, and deleting
 * them makes later fetches fail. Fetches run on IO threads while timers run on the Robolectric
 * main looper. settle therefore waits until every fetch the log shows as started has logged a
 * result. step then moves the clock to the next timer and returns the delay, so tests can sum or
 * compare the delays.
 */
package com.melnetix.androidplayer

import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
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
import org.robolectric.Shadows.shadowOf
import seemetrix.SeemetrixServer

@RunWith(RobolectricTestRunner::class)
class ConditionTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        fixture = Fixture(temporaryFolder.root)
        // Remote condition 12 is true and 13 is false. The served weather is 21.5 degrees with
        // clouds.
        File(temporaryFolder.root, "conditions.json").writeText("""{"12": true, "13": false}""")
        File(temporaryFolder.root, "weather").mkdirs()
        weatherFile.writeText("""{"temperature": {"temp": 21.5}, "weather_conditions": ["clouds"]}""")
    }

    @After
    fun tearDown() = fixture.close()

    /**
     * The weather file is named after the location with seven decimals, so WeatherLocation(52.52,
     * 13.405) maps to this path.
     */
    private val weatherFile get() = File(temporaryFolder.root, "weather/52.5200000,13.4050000.json")

    /**
     * Whether each fetch that the log shows asked for has logged its answer.
     */
    private fun answered(asked: String, vararg answers: String) = fixture.loggedTimes(asked) == answers.sumOf(fixture::loggedTimes)

    /**
     * Lets the requests in flight on the IO threads come back, until the looper waits for a later
     * timer or delay, or until done. A task left on the looper by an earlier test does not count
     * as waiting while a condition or weather fetch is still out.
     */
    private fun settle(done: () -> Boolean = {
        answered("Retrieving condition data", "Condition data retrieved", "Cannot retrieve condition data") &&
            answered("Retrieving weather for", "Weather for '", "Cannot retrieve weather") &&
            looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis()
    }) {
        // Sets a ten-second wall-clock limit; passing it fails the assertion instead of looping
        // on.
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            assertTrue(System.nanoTime() < end)
            // Idling runs any results posted back from the IO threads, and the short sleep gives
            // those threads time to answer.
            looper.idle()
            Thread.sleep(1)
        }
    }

    /**
     * Moves the looper clock on to the next timer or delay and runs it; gives the time moved.
     */
    private fun step(): Long {
        settle()
        // The delay is the gap from now to the next scheduled task on the looper clock. Idling for
        // exactly that long runs that task.
        val delay = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        looper.idleFor(Duration.ofMillis(delay))
        return delay
    }

    @Test
    fun remoteAndWeatherConditionsGateTheirMedia() {
        val weather = """<weatherCondition temperatureFrom="20" temperatureTo="30" state="%d">
            <location latitude="52.52" longitude="13.405"/></weatherCondition>"""
        val conditions = listOf("""<remoteCondition id="12"/>""", weather.format(WEATHER_STATE_CLOUDS),
            """<remoteCondition id="13"/>""", weather.format(WEATHER_STATE_SNOW))
        // Item 1 has no condition. Items 2 to 5 show blue under, in turn: remote 12 (true), clouds
        // between 20 and 30 (21.5 with clouds matches), remote 13 (false) and snow (does not
        // match).
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE)),
            listOf(fixture.item(1, "red.png")) + conditions.mapIndexed { index, condition ->
                fixture.item(index + 2, "blue.png", inner = "<conditions>$condition</conditions>")
            })
        fixture.start("7")

        val played = mutableMapOf<Int, Int>()
        var last: Int? = null
        // Counts a play each time the playing item number changes, so an item staying on screen
        // counts once. The wait lasts until items 2 and 3 have each played twice.
        assertTrue(fixture.runUntil(30_000) {
            fixture.player.channelPlayer.playingMedia?.id?.number?.let { if (it != last) played.merge(it, 1, Int::plus); last = it }
            (played[2] ?: 0) >= 2 && (played[3] ?: 0) >= 2
        })
        // Items 4 and 5 never play, because their conditions are false against the served data.
        assertEquals(setOf(1, 2, 3), played.keys)
    }

    @Test
    fun remoteValuesExpireTenMinutesAndWeatherAnHourAfterTheLastSuccess() {
        var remoteChanges = 0
        val remote = RemoteConditionDataSource(OkHttpClient(), fixture.server.url) { remoteChanges++ }
        remote.setIds(listOf(12))
        settle()
        assertEquals(mapOf(12 to true), remote.values)
        File(temporaryFolder.root, "conditions.json").delete()
        var elapsed = 0L
        // With the file gone, every retry fails. The values clear once 10 minutes have passed
        // since the last success, and the summed step delays must equal that exactly.
        while (remote.values.isNotEmpty()) elapsed += step().also { settle() }
        assertEquals(Duration.ofMinutes(10).toMillis(), elapsed)
        // Two changes: the first fetch fills the map, and the expiry empties it.
        assertEquals(2, remoteChanges)
        // Clearing the ids ends the remote part before the weather source is tested.
        remote.setIds(emptyList())

        var weatherChanges = 0
        val source = WeatherSource(OkHttpClient(), fixture.server.url, WeatherLocation(52.52, 13.405)) { weatherChanges++ }
        source.start()
        settle { source.weather != null }
        assertEquals(Weather(21.5f, WEATHER_STATE_CLOUDS), source.weather)
        weatherFile.delete()
        elapsed = 0L
        // The same pattern as above: with the weather file deleted, the weather stays until
        // exactly one hour after its last successful fetch.
        while (source.weather != null) elapsed += step().also { settle() }
        assertEquals(Duration.ofHours(1).toMillis(), elapsed)
        assertEquals(2, weatherChanges)
    }

    @Test
    fun repliesThatAreNotJsonCountAsFailedFetches() {
        // A proxy's error page comes with status 200 where the condition data and the weather are
        // asked for; the detector answers with nothing at all.
        val url = "${fixture.server.url}/files"
        for (path in listOf("api/v3/deployment_conditions/batch_check", "current_weather")) {
            File(temporaryFolder.root, "files/$path").apply { parentFile!!.mkdirs() }.writeText("<html>Bad gateway</html>")
        }
        val folder = temporaryFolder.newFolder()
        // An empty persons.json gives the detector an empty reply.
        File(folder, "persons.json").writeText("")
        SeemetrixServer(folder).start().use { server ->
            val remote = RemoteConditionDataSource(OkHttpClient(), url) {}
            remote.setIds(listOf(12))
            WeatherSource(OkHttpClient(), url, WeatherLocation(52.52, 13.405)) {}.start()
            val detector = AudienceDetectorSeemetrix(OkHttpClient(), server.url) {}
            detector.start()
            // The detector asks first a second after it starts.
            step()
            // All three fetches must log their failure, and none of them may surface as an
            // uncaught exception.
            settle { listOf("condition data", "weather", "audience measurement").all { fixture.logged("Cannot retrieve $it") } }
            assertFalse(fixture.uncaughtExceptionLogged())
            detector.stop()
            remote.setIds(emptyList())
        }
    }

    @Test
    fun seemetrixPollsEverySecondAndBacksOffToThirtySecondsOnFailure() {
        val folder = temporaryFolder.newFolder()
        SeemetrixServer(folder).start().use { server ->
            var changes = 0
            val detector = AudienceDetectorSeemetrix(OkHttpClient(), server.url) { changes++ }
            detector.start()
            // Seven steps with no persons file: after each failure the delay doubles from 1000 ms,
            // and it is capped at 30000.
            val delays = (1..7).map { step() }
            settle()
            File(folder, "persons.json").writeText("""{"persons": [{"age": "young", "gender": "female"}]}""")
            // After the persons file is written, the poll after the next 30000 ms succeeds, and
            // the delay after it goes back to 1000.
            assertEquals(listOf(1000L, 2000, 4000, 8000, 16000, 30000, 30000, 30000, 1000), delays + step() + step())
            // The young and female person is given as age 20 and Gender.FEMALE. That first
            // audience counts as the single change.
            assertEquals(Audience(listOf(AudiencePerson(20, Gender.FEMALE))), detector.audience)
            assertEquals(1, changes)
            detector.stop()
        }
    }
}
