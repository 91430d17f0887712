package com.melnetix.androidplayer

import android.graphics.Rect
import android.util.Size

/**
 * Display surface for one channel, rebuilt by reset.
 */
interface ChannelDisplay {
    /**
     * @return the media displays (see [MediaDisplay]) of this channel display.
     */
    fun reset(size: Size?, rects: List<Rect>): List<MediaDisplay>
}
