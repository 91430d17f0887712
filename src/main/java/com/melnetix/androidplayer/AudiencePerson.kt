/*
 * A single detected person, holding a numeric age and a gender.
 */
package com.melnetix.androidplayer

data class AudiencePerson(val age: Int, val gender: Gender)
