/*
 * Polls an HTTP endpoint on a timer for audience measurements, turns the JSON list of persons into
 * an Audience and reports changes. start arms the timer at one second, and each tick launches a
 * fetch coroutine on the main scope. The request runs on the IO dispatcher, and an IOException
 * there yields null. A null result clears the audience and doubles the interval up to 30 seconds.
 * stop halts the timer, cancels any running fetch and clears the audience.
 */
package com.melnetix.androidplayer

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonException
import com.beust.klaxon.Parser
import java.io.IOException
import java.io.StringReader
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AudienceDetectorSeemetrix(private val httpClient: OkHttpClient,
      val url: String,
      private val onAudienceChanged: () -> Unit = {}): AudienceDetector {

   override var audience: Audience? = null
      private set

   private var refreshJob: Job? = null
   private val mainScope = MainScope()
   private val jsonParser = Parser.default()

   private val refreshTimer = Timer {
      onRefreshTimer()
   }

   override fun start() {
      refreshTimer.duration = 1000
      refreshTimer.start()
   }

   override fun stop() {
      refreshTimer.stop()
      refreshJob?.cancel()
      audience = null
   }

   private fun onRefreshTimer() {
      // A tick that arrives while a fetch is still running is skipped, so this method never starts
      // a second concurrent request.
      if (refreshJob?.isActive == true) {
         // Still busy
         return
      }

      refreshJob = mainScope.launch {
         val prevAudience = audience;
         val newAudience = retrieveAudienceMeasurement();
         if (newAudience != null) {
            if (prevAudience == null) {
               AppLog.info("Successfully retrieved audience measurements")
            }
            audience = newAudience
            refreshTimer.duration = 1000
         } else {
            // Back off on failure, up to 30 seconds
            audience = null
            // The !! relies on start having set a duration first. Example backoff: 1000, 2000,
            // 4000, 8000, 16000, then 32000 is capped to 30000 and stays there.
            refreshTimer.duration = min(refreshTimer.duration!! * 2, 30000)
         }
         refreshTimer.reset()

         // The comparison is against the value captured before the fetch, so the callback runs
         // only when the result differs, including a switch to or from null.
         if (audience != prevAudience) {
            onAudienceChanged()
         }
      }
   }

   private suspend fun retrieveAudienceMeasurement(): Audience? {
      return withContext(Dispatchers.IO) {
         try {
            val request = Request.Builder()
                  .url("$url/getPersons?format=json")
                  .build()
            val response = httpClient.newCall(request).execute()
            response.use {
               if (!it.isSuccessful)
                  throw HttpException(it)

               val responseBodyString = it.body?.string() ?: "";
               return@withContext parseAudienceMeasurement(responseBodyString)
            }
         } catch (ex: IOException) {
            AppLog.error("Cannot retrieve audience measurement: $ex")
            return@withContext null
         }
      }
   }

   // Any malformed part throws IOException, so a single unknown age or gender rejects the whole
   // response.
   private fun parseAudienceMeasurement(text: String): Audience {
      // Text that is not JSON at all fails the same way as JSON that is not an object.
      val json = try { StringReader(text).use { jsonParser.parse(it) } } catch (e: KlaxonException) { null }
      val jsonObject = json as? JsonObject ?: throw IOException("Cannot parse JSON response");

      val persons = jsonObject.array<JsonObject>("persons") ?: throw IOException("Cannot parse JSON response");
      return Audience(persons.map { person ->
         AudiencePerson(
               age = parseAge(person.string("age") ?: throw IOException("Missing age")),
               gender = parseGender(person.string("gender") ?: throw IOException("Missing gender"))
         )
      })
   }

   // Maps each age category to a fixed representative number, for example "adult" becomes 40.
   private fun parseAge(age: String): Int {
      return when (age) {
         "kids" -> 7
         "young" -> 20
         "adult" -> 40
         "senior" -> 70
         else -> throw IOException("Unknown age category '$age'")
      }
   }

   private fun parseGender(gender: String): Gender {
      return when (gender) {
         "male" -> Gender.MALE
         "female" -> Gender.FEMALE
         else -> throw IOException("Unknown gender value '$gender'")
      }
   }
}
