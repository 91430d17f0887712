/*
 * Four gender condition choices: ANY, MALE, FEMALE and MIXED.
 */
package com.melnetix.androidplayer

@Suppress("unused")
enum class GenderCondition { ANY, MALE, FEMALE, MIXED }
