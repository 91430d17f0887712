package com.melnetix.androidplayer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * WebView that takes part in nested scrolling, so a CoordinatorLayout parent can move other views
 * with it: in view_browser, the AppBarLayout toolbar scrolls away while the page is scrolled down
 * and comes back when it is scrolled up.
 *
 * Vertical drags are first offered to the parent (the toolbar takes them while it is moving, as
 * its scroll flags say); only what it leaves over scrolls the page.
 */
open class NestedScrollWebView : WebView, NestedScrollingChild {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Holds the nested scroll state; every NestedScrollingChild method below goes to it.
     */
    private val childHelper = NestedScrollingChildHelper(this)

    /** Y of the last touch event, in the view's coordinates after the parent moved the view. */
    private var lastY = 0
    /**
     * Reused out-arrays of dispatchNestedPreScroll, so no array is made per move event; index 1 is
     * the vertical part.
     */
    private val scrollConsumed = IntArray(2)
    private val scrollOffset = IntArray(2)

    init {
        isNestedScrollingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y.toInt()

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                // Asks the parents for a vertical nested scroll; a parent that declines makes the
                // pre-scrolls below return false.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                return super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // The parent may take part of the drag (moving the toolbar, and this view with it).
                // The event is then handed on at its place in the moved view, so the page only
                // scrolls by the part the parent left over.
                var viewMovedBy = 0
                // dy is positive when the finger moves up. Example: lastY 500 and y 480 give dy
                // 20; if the parent moves the view up by 20, scrollOffset[1] is -20, lastY becomes
                // 500 and the moved event is at 500, so the page does not scroll.
                if (dispatchNestedPreScroll(0, lastY - y, scrollConsumed, scrollOffset)) {
                    viewMovedBy = scrollOffset[1]
                }
                lastY = y - viewMovedBy

                val movedEvent = MotionEvent.obtain(event)
                movedEvent.offsetLocation(0f, -viewMovedBy.toFloat())
                val handled = super.onTouchEvent(movedEvent)
                // Only the copy is recycled; the original event still belongs to the caller.
                movedEvent.recycle()
                return handled
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Ended on cancel as well as up, so the parent is never left inside a scroll.
                stopNestedScroll()
                return super.onTouchEvent(event)
            }
        }
        // Other actions, such as a second pointer, pass through unchanged.
        return super.onTouchEvent(event)
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean =
        childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean =
        childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        childHelper.dispatchNestedPreFling(velocityX, velocityY)
}
