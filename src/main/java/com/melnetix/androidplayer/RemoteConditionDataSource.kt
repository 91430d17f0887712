/*
 * Keeps a map of condition id to boolean for the current id set, refreshed by a coroutine loop in
 * MainScope. setIds starts or cancels the loop. refreshLoop calls fetchConditionData, which
 * requests and parses on the IO dispatcher. It then waits five minutes after a success or a
 * growing back-off after a failure, and on failures checkDataExpiry clears values ten minutes
 * after the last success.
 */
package com.melnetix.androidplayer

import android.os.SystemClock
import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonException
import com.beust.klaxon.Parser
import java.io.IOException
import java.io.StringReader
import kotlin.math.min
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Polls the server for one boolean per condition id. onValueChanged fires when a successful fetch
 * returns a map different from the current one, and when the values expire.
 */
class RemoteConditionDataSource(
    private val client: OkHttpClient,
    var serverUrl: String,
    private val onValueChanged: () -> Unit
) {
    /**
     * Main dispatcher scope, so the loop updates values and calls onValueChanged on the main
     * thread.
     */
    private val mainScope = MainScope()
    private var refreshJob: Job? = null

    private val jsonParser = Parser.default()

    /**
     * Kept sorted so the same ids given in another order cause no restart in setIds.
     */
    private var ids = listOf<Int>()

    var values: Map<Int, Boolean> = emptyMap()
        private set

    /**
     * Zero until the first success; this is harmless, since checkDataExpiry returns early while
     * values is empty.
     */
    private var lastRefreshTime = 0L

    fun setIds(ids: List<Int>) {
        val sorted = ids.sorted()
        if (sorted == this.ids)
            return

        this.ids = sorted
        // The loop is cancelled even for a new non-empty set, so the new loop fetches at once; old
        // values stay until that fetch replaces them.
        stop()

        if (ids.isNotEmpty())
            start()
        else
            clearValues()
    }

    private fun start() {
        if (refreshJob != null)
            return

        refreshJob = mainScope.launch { refreshLoop() }
    }

    private fun stop() {
        refreshJob?.cancel()
        refreshJob = null
    }

    private fun clearValues() {
        values = emptyMap()
    }

    private suspend fun refreshLoop() {
        // Retry delay after a failed fetch, doubled on each failure up to one minute
        var delayTime = 4.seconds.inWholeMilliseconds

        AppLog.info("Retrieving condition data...")
        var currentValues = fetchConditionData(ids)
        while (true) {
            // Back-off starts at 4 s and doubles per failure: 4, 8, 16, 32, then 60 s for every
            // later retry.
            if (currentValues == null) {
                checkDataExpiry()
                delay(delayTime)
                delayTime = min(delayTime * 2, 1.minutes.inWholeMilliseconds)
            } else {
                AppLog.info("Condition data retrieved")

                // Map equality, so a reply with the same pairs fires no callback.
                if (values != currentValues) {
                    values = currentValues
                    onValueChanged()
                }

                lastRefreshTime = SystemClock.elapsedRealtime()
                delayTime = 4.seconds.inWholeMilliseconds
                delay(5.minutes.inWholeMilliseconds)
            }

            AppLog.info("Retrieving condition data...")
            currentValues = fetchConditionData(ids)
        }
    }

    private fun checkDataExpiry() {
        if (values.isEmpty())
            return // nothing to expire

        // Checked only after failed fetches, so values expire once retries have failed for ten
        // minutes since the last success.
        if (SystemClock.elapsedRealtime() - lastRefreshTime >= 10.minutes.inWholeMilliseconds) {
            AppLog.warn("Condition data expired")
            values = emptyMap()
            onValueChanged()
        }
    }

    /**
     * Yields null on any IOException from the call or from parseConditionData, which refreshLoop
     * treats as a failed fetch.
     */
    private suspend fun fetchConditionData(ids: List<Int>) = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(conditionDataUrl(ids))
                .build()

            client.newCall(request).execute().use {
                if (!it.isSuccessful)
                    throw HttpException(it)

                parseConditionData(it.body?.string() ?: "")
            }
        } catch (e: IOException) {
            AppLog.error("Cannot retrieve condition data: $e")
            null
        }
    }

    private fun conditionDataUrl(ids: List<Int>): String {
        // The ids [3, 7] give
        // "<serverUrl>/api/v3/deployment_conditions/batch_check?ids[]=3&ids[]=7"; serverUrl is
        // read on each fetch.
        val builder = StringBuilder("$serverUrl/api/v3/deployment_conditions/batch_check?")
        return ids.joinTo(builder, "&", transform = { "ids[]=$it" }).toString()
    }

    private fun parseConditionData(text: String): Map<Int, Boolean> {
        val json = try { StringReader(text).use { jsonParser.parse(it) } } catch (e: KlaxonException) { null }

        if (json !is JsonObject)
            // Thrown as IOException so that a reply which is not a JSON object is handled like a
            // network failure.
            throw IOException("Cannot parse JSON response")

        // Bad entries are dropped, e.g. {"3": true, "x": false, "7": "yes"} becomes {3=true}.
        return json.mapNotNull { (key, value) ->
            val intKey = key.toIntOrNull()
            val boolValue = value as? Boolean
            if (intKey != null && boolValue != null)
                intKey to boolValue
            else
                null
        }.toMap()
    }
}
