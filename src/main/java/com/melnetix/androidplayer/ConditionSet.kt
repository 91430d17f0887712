/*
 * Bundles optional audience, remote and weather conditions, each null unless given.
 */
package com.melnetix.androidplayer

data class ConditionSet(
	val audienceCondition: AudienceCondition? = null,
	val remoteCondition: RemoteCondition? = null,
	val weatherCondition: WeatherCondition? = null
)
