package com.melnetix.androidplayer

/**
 * Nexmosphere sensor models; a trailing x stands for every variant of a series.
 */
enum class NexmosphereSensorModel {
    XLCWX36,
    XY11x,
    XY14x,
    XY17x,
    XY240,
    XY241,
    XZL20,
    XDWI3x,
    XDWI5x
}
