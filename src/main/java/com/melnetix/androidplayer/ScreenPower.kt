/*
 * Lists a screen power state, with UNKNOWN alongside ON and OFF.
 */
package com.melnetix.androidplayer

enum class ScreenPower
{
    UNKNOWN,
    ON,
    OFF
}
