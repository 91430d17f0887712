/*
 * Passes every InputConnection call through to a wrapped target connection and reports calls that
 * change input by posting a callback to the main looper. Calls that edit text, the composing
 * region or the selection, commit content, perform actions or send key events post the callback
 * and then delegate. The target's result is returned unchanged, whether true or false. Read-only
 * queries, meta-state, fullscreen, cursor-update, handler and close calls delegate silently. A
 * nesting counter updated by beginBatchEdit and endBatchEdit holds back reports while a batch is
 * open.
 */
package com.melnetix.androidplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.CorrectionInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo

/**
 * InputConnectionWrapper interacts with the real InputConnection and report some input method events to
 * a callback.
 */
internal class InputConnectionWrapper : InputConnection {
    private val target: InputConnection
    private val onInputMethodEvent: () -> Unit
    /**
     * Bound to the main looper, so the callback is queued there rather than run inline on the
     * thread that called the connection method.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Nesting depth of open batch edits; any value above zero holds back notifications, and
     * nothing bounds it below zero.
     */
    private var batchEditCounter = 0

    constructor(
        target: InputConnection,
        onInputMethodEvent: () -> Unit,
    ) {
        this.target = target
        this.onInputMethodEvent = onInputMethodEvent
    }

    override fun getTextBeforeCursor(
        n: Int,
        flags: Int,
    ): CharSequence? = target.getTextBeforeCursor(n, flags)

    override fun getTextAfterCursor(
        n: Int,
        flags: Int,
    ): CharSequence? = target.getTextAfterCursor(n, flags)

    override fun getSelectedText(flags: Int): CharSequence? = target.getSelectedText(flags)

    override fun getCursorCapsMode(reqModes: Int): Int = target.getCursorCapsMode(reqModes)

    override fun getExtractedText(
        request: ExtractedTextRequest?,
        flags: Int,
    ): ExtractedText? = target.getExtractedText(request, flags)

    override fun deleteSurroundingText(
        beforeLength: Int,
        afterLength: Int,
    ): Boolean {
        notifyEvent()
        return target.deleteSurroundingText(beforeLength, afterLength)
    }

    override fun deleteSurroundingTextInCodePoints(
        beforeLength: Int,
        afterLength: Int,
    ): Boolean {
        notifyEvent()
        return target.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
    }

    override fun setComposingText(
        text: CharSequence?,
        newCursorPosition: Int,
    ): Boolean {
        notifyEvent()
        return target.setComposingText(text, newCursorPosition)
    }

    override fun setComposingRegion(
        start: Int,
        end: Int,
    ): Boolean {
        notifyEvent()
        return target.setComposingRegion(start, end)
    }

    override fun finishComposingText(): Boolean {
        notifyEvent()
        return target.finishComposingText()
    }

    override fun commitText(
        text: CharSequence?,
        newCursorPosition: Int,
    ): Boolean {
        notifyEvent()
        return target.commitText(text, newCursorPosition)
    }

    override fun commitCompletion(text: CompletionInfo?): Boolean {
        notifyEvent()
        return target.commitCompletion(text)
    }

    override fun commitCorrection(correctionInfo: CorrectionInfo?): Boolean {
        notifyEvent()
        return target.commitCorrection(correctionInfo)
    }

    override fun setSelection(
        start: Int,
        end: Int,
    ): Boolean {
        notifyEvent()
        return target.setSelection(start, end)
    }

    override fun performEditorAction(editorAction: Int): Boolean {
        notifyEvent()
        return target.performEditorAction(editorAction)
    }

    override fun performContextMenuAction(id: Int): Boolean {
        notifyEvent()
        return target.performContextMenuAction(id)
    }

    override fun beginBatchEdit(): Boolean {
        // Opening a batch only raises the depth and reports nothing, since the edit is reported
        // when the batch closes.
        batchEditCounter++
        return target.beginBatchEdit()
    }

    override fun endBatchEdit(): Boolean {
        // The decrement must come before notifyEvent. For example, with two nested begins, the
        // inner end leaves depth 1 and posts nothing, and the outer end brings it to 0 and posts
        // once.
        batchEditCounter--
        notifyEvent()
        return target.endBatchEdit()
    }

    override fun sendKeyEvent(event: KeyEvent?): Boolean {
        notifyEvent()
        return target.sendKeyEvent(event)
    }

    /**
     * Meta-state changes are not reported, so they never trigger the callback.
     */
    override fun clearMetaKeyStates(states: Int): Boolean = target.clearMetaKeyStates(states)

    override fun reportFullscreenMode(enabled: Boolean): Boolean = target.reportFullscreenMode(enabled)

    override fun performPrivateCommand(
        action: String?,
        data: Bundle?,
    ): Boolean {
        notifyEvent()
        return target.performPrivateCommand(action, data)
    }

    override fun requestCursorUpdates(cursorUpdateMode: Int): Boolean = target.requestCursorUpdates(cursorUpdateMode)

    override fun getHandler(): Handler? = target.getHandler()

    /**
     * Closing delegates without posting the callback.
     */
    override fun closeConnection() {
        target.closeConnection()
    }

    override fun commitContent(
        inputContentInfo: InputContentInfo,
        flags: Int,
        opts: Bundle?,
    ): Boolean {
        notifyEvent()
        return target.commitContent(inputContentInfo, flags, opts)
    }

    // Events inside a batch edit are reported once, when the batch ends.
    private fun notifyEvent() {
        // Outside any batch, each reported call posts its own callback, so three commits in a row
        // queue three runs.
        if (batchEditCounter <= 0) {
            handler.post(onInputMethodEvent)
        }
    }
}
