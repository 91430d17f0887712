package com.melnetix.androidplayer

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView

class LogRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle)

    /*
    The directional pad's up and down keys are handled here, scrolling the list by most of a page.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> {
            smoothScrollBy(0, -scrollPageStep())
            true
        }

        KeyEvent.KEYCODE_DPAD_DOWN -> {
            smoothScrollBy(0, scrollPageStep())
            true
        }

        else -> false
    }

    /**
     * 90% of the visible height, so a line of context stays on screen across page steps.
     */
    private fun scrollPageStep() = computeVerticalScrollExtent() * 9 / 10
}
