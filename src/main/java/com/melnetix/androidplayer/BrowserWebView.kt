package com.melnetix.androidplayer

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

/** WebView with additional input connection listener */
class BrowserWebView : NestedScrollWebView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    private var onInputMethodEvent: () -> Unit = {}

    /**
     * Increases with each input connection created.
     */
    private var lastInputConnectionSerial: Long = 0
    /** The last leaked (expired) input connection ever created */
    private var expiredInputConnectionSerial: Long = 0

    fun setOnInputMethodEvent(action: () -> Unit) {
        onInputMethodEvent = action
    }

    /** Ignores all keyboard events until the input connection is replaced. */
    fun ignoreInputMethodEvents() {
        // Every connection created so far is treated as expired; only later ones pass the serial
        // check.
        expiredInputConnectionSerial = lastInputConnectionSerial
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        // Super code seems to return a new input connection object every time, so
        // the serial plus the event listener allow for ignoring events from obsolete
        // input connections.
        val serial = ++lastInputConnectionSerial
        // Returns null, and no listener fires, when the superclass creates no connection.
        return super.onCreateInputConnection(outAttrs)?.let {
                InputConnectionWrapper(it, {
                    // Check if the input connection has not expired.
                    if (serial > expiredInputConnectionSerial)
                        onInputMethodEvent()
                })
            }
    }
}
