/*
 * Ranges default to the full Int span and gender to ANY, so unset fields match everything.
 */
package com.melnetix.androidplayer

data class AudienceCondition(
    val amountFrom: Int = Int.MIN_VALUE,
    val amountTo: Int = Int.MAX_VALUE,
    val ageFrom: Int = Int.MIN_VALUE,
    val ageTo: Int = Int.MAX_VALUE,
    val gender: GenderCondition = GenderCondition.ANY,
)
