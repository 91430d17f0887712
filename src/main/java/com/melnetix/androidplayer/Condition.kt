/*
 * Decides whether a ConditionSet holds for the current ConditionData. Every condition that is set
 * must hold, and an unset one passes. Weather states are bit flags that can be combined, and a
 * condition matches on any shared bit.
 */
package com.melnetix.androidplayer

fun ConditionSet.isSatisfied(data: ConditionData): Boolean {
    // A set audience condition fails when no audience is given, and a remote id or weather
    // location missing from its map also fails.
    return (audienceCondition?.let {
        data.audience?.let { audienceCondition.isSatisfied(it) } ?: false
    } ?: true)

            && (remoteCondition?.let {
        remoteCondition.isSatisfied(data.remote) } ?: true)

            && (weatherCondition?.let {
        weatherCondition.isSatisfied(data.weather) } ?: true)
}

fun AudienceCondition.isSatisfied(audience: Audience): Boolean {
    var inRange = 0
    var hasMale = false
    var hasFemale = false
    audience.persons.forEach {
        val ageOk = it.age in ageFrom..ageTo

        // Because of &&, the gender branch and its flags run only for persons whose age is in
        // range, so hasMale and hasFemale ignore everyone else.
        val genderOk = ageOk && when(it.gender) {
            Gender.MALE -> {
                hasMale = true
                gender != GenderCondition.FEMALE
            }
            Gender.FEMALE -> {
                hasFemale = true
                gender != GenderCondition.MALE
            }
        }

        if (genderOk)
            inRange++
    }

    // MIXED needs both an in-range male and an in-range female. Without them, the result is
    // whether zero fits the amount range: amountFrom 0 passes and amountFrom 1 fails.
    if (gender == GenderCondition.MIXED && !(hasMale && hasFemale))
        return 0 <= amountTo && amountFrom <= 0

    return (inRange in amountFrom..amountTo)
}

fun RemoteCondition.isSatisfied(remote: Map<Int, Boolean>): Boolean {
    return remote[id] ?: false
}

fun WeatherCondition.isSatisfied(weather: Map<WeatherLocation, Weather>): Boolean {
    return weather[location]?.let { isSatisfied(it) } ?: false
}

fun WeatherCondition.isSatisfied(weather: Weather): Boolean {
    val inRange = weather.temperature in temperatureFrom..temperatureTo
    val any = WEATHER_STATE_ANY == state
    // Condition RAIN or SNOW (12) against weather RAIN (4) gives 4, which matches; ANY matches
    // even a state of 0.
    val satisfied = (weather.state and state) != 0

    return inRange && (satisfied || any)
}

fun Weather.format(): String {
    val results = mutableListOf<String>()

    if ((state and WEATHER_STATE_CLEAR) != 0)
        results.add("clear")
    if ((state and WEATHER_STATE_CLOUDS) != 0)
        results.add("clouds")
    if ((state and WEATHER_STATE_RAIN) != 0)
        results.add("rain")
    if ((state and WEATHER_STATE_SNOW) != 0)
        results.add("snow")
    if ((state and WEATHER_STATE_THUNDERSTORM) != 0)
        results.add("thunderstrom")

    if (results.isEmpty())
        results.add("unknown conditions")

    // State 5 at 21.0 gives "clear, rain, 21.0°C", and state 0 gives "unknown conditions, 21.0°C".
    results.add("%.1f°C".format(temperature))
    return results.joinToString(", ")
}

/**
 * Each state is a distinct bit so states combine with or; WEATHER_STATE_ANY is all five, which is
 * 31.
 */
const val WEATHER_STATE_CLEAR = 1
const val WEATHER_STATE_CLOUDS = 2
const val WEATHER_STATE_RAIN = 4
const val WEATHER_STATE_SNOW = 8
const val WEATHER_STATE_THUNDERSTORM = 16
const val WEATHER_STATE_ANY = WEATHER_STATE_CLEAR or WEATHER_STATE_CLOUDS or WEATHER_STATE_RAIN or WEATHER_STATE_SNOW or WEATHER_STATE_THUNDERSTORM
