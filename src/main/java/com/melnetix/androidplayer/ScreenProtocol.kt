/*
 * Enumerates four named screen protocol values, with no data or behavior attached.
 */
package com.melnetix.androidplayer

enum class ScreenProtocol
{
    ANDROID,
    LG,
    NOVASTAR,
    COLORLIGHT
}
