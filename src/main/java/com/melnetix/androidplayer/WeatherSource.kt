/*
 * Fetches current weather for one location over HTTP on the IO dispatcher, parses the JSON reply
 * into a Weather, and calls back on the main scope when the value changes. start fetches at once
 * and arms the refresh timer, and each timer tick launches a fetch unless one is still running. A
 * success restores the normal period. A failure doubles a bounded retry delay and ages any
 * existing data until it expires and is cleared. stop cancels the timer and job and drops the
 * data.
 */
package com.melnetix.androidplayer

import androidx.core.math.MathUtils
import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonException
import com.beust.klaxon.Parser
import java.io.IOException
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private const val REFRESH_PERIOD = 30L * 60_000L  // 30 minutes

/**
 * Bounds for the retry delay, which doubles after each consecutive failed fetch.
 */
private const val RETRY_DELAY_MIN =  4L * 1000L   // 4 seconds
private const val RETRY_DELAY_MAX = 60L * 1000L   // 1 minute

/**
 * Total failure time after which cached weather is discarded.
 */
private const val DATA_AGE_MAX = 60L * 60_000L    // 1 hour

class WeatherSource(
	private val httpClient: OkHttpClient,
	private val serverUrl: String,
	private val location: WeatherLocation,
	private val onWeatherChanged: () -> Unit)
{
	var weather: Weather? = null
		/**
		 * Null before the first success, after stop, or once expired; every assignment, null
		 * included, resets dataAge to 0.
		 */
		private set(value) {
			field = value
			dataAge = 0
		}

	private val mainScope = MainScope()
	private val jsonParser = Parser.default()
	private val refreshTimer = Timer(onTimeout = { onRefreshTimer() })
	private var refreshJob: Job? = null
	/**
	 * Zero means no failure since the last success, so the first doubling lands on
	 * RETRY_DELAY_MIN.
	 */
	private var retryDelay = 0L
	/**
	 * Milliseconds of failed waiting charged since weather was last assigned.
	 */
	private var dataAge = 0L

	fun start() {
		onRefreshTimer()
		refreshTimer.duration = REFRESH_PERIOD
		refreshTimer.start()
	}

	fun stop() {
		refreshTimer.stop()
		refreshJob?.cancel()
		weather = null
		dataAge = 0
	}

	private fun onRefreshTimer() {
		// Skips the tick while a fetch is still running, so requests never overlap.
		if (refreshJob?.isActive == true) return

		refreshJob = mainScope.launch {
			AppLog.info("Retrieving weather for '$location'...")
			val lastWeather = weather
			val newWeather = retrieveWeather()

			if (newWeather != null) {
				AppLog.info("Weather for '$location': $newWeather")
				weather = newWeather
				retryDelay = 0
				refreshTimer.duration = REFRESH_PERIOD
			} else {
				if (weather != null) {
					// Charges the interval just waited, read before it is replaced below; the
					// first failure after a success adds the full 30 minutes.
					increaseDataAgeBy(refreshTimer.duration!!)
				}
				// The delay runs 4 s, 8 s, 16 s, 32 s, then 60 s from then on, because 64 s is
				// clamped.
				retryDelay = MathUtils.clamp(retryDelay * 2, RETRY_DELAY_MIN, RETRY_DELAY_MAX)
				refreshTimer.duration = retryDelay
			}

			refreshTimer.reset()

			// Compared by equals, so the callback fires only for new differing data or an expiry.
			if (weather != lastWeather) {
				onWeatherChanged()
			}
		}
	}

	private fun increaseDataAgeBy(duration: Long) {
		dataAge += duration

		if (dataAge >= DATA_AGE_MAX) {
			AppLog.warn("Weather data expired for '$location'")

			weather = null
		}
	}

	/**
	 * Parse errors are thrown as IOException, so they are logged and yield null just like network
	 * errors.
	 */
	private suspend fun retrieveWeather() = withContext(Dispatchers.IO) {
		try {
			val response = httpClient
				.newCall(Request.Builder()
					.url(getUrl(location))
					.build())
				.execute()

			if (response.isSuccessful) {
				parseWeather(response.body?.string() ?: "")
			} else {
				// Closes the response before the failure is thrown.
				response.use {
					throw HttpException(response)
				}
			}
		}
		catch (ex: IOException) {
			AppLog.error("Cannot retrieve weather: $ex")
			null
		}
	}

	private fun getUrl(location: WeatherLocation): String {
		val latitude = "%.7f".format(location.latitude)
		val longitude = "%.7f".format(location.longitude)
		return "$serverUrl/current_weather?lat=$latitude&lng=$longitude"
	}

	private fun parseWeather(text: String): Weather {
		// Text that is not JSON at all fails the same way as JSON that is not an object.
		val root = (try { StringReader(text).use(jsonParser::parse) } catch (e: KlaxonException) { null }) as? JsonObject
			?: throw IOException("Cannot parse JSON response")

		val temperatureProp = root.obj("temperature")?.float("temp")
			?: throw IOException("Cannot parse temperature")

		val weatherConditionProp = root.array<String>("weather_conditions")
			?: throw IOException("Cannot parse weather conditions")

		// ORs each condition's bit: ["clouds","rain"] gives CLOUDS or RAIN; an empty array or
		// unknown names add 0.
		val state = weatherConditionProp.fold(0) { acc, condition -> acc or parseWeatherCondition(condition) }

		return Weather(temperatureProp, state)
	}

	// Maps a condition name to its bit in the weather state mask
	private fun parseWeatherCondition(text: String) =
		when (text) {
			"clear" -> WEATHER_STATE_CLEAR
			"clouds" -> WEATHER_STATE_CLOUDS
			"rain" -> WEATHER_STATE_RAIN
			"snow" -> WEATHER_STATE_SNOW
			"thunderstorm" -> WEATHER_STATE_THUNDERSTORM
			else -> {
				AppLog.warn("Unknown weather condition '$text'")
				0
			}
		}
}
