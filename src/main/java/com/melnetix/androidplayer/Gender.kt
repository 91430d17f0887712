/*
 * Defines two gender values, MALE and FEMALE, and no others.
 */
package com.melnetix.androidplayer

enum class Gender { MALE, FEMALE }
