/*
 * A FrameLayout that lays out its children as if unrotated and then turns itself by quarter turns
 * using view rotation and translation. For 90 and 270 degrees the measure specs are swapped, so
 * the children see transposed width and height. Setting layoutRotation requests a new layout, and
 * each onLayout reapplies the transform from the new bounds.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class RotatingLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var layoutRotation: LayoutRotation = LayoutRotation.CW_0
        set(value) {
            field = value
            // Triggers measure and layout again, and onLayout then recomputes the transform for
            // the new value.
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!layoutRotation.xyTransposed()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Swapping the specs makes the view measure itself tall when its parent offers a wide
            // area, so it fills that area after a quarter turn.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateTransform(left, top, right, bottom)
    }

    // Rotates around the top-left corner and shifts the view back into its bounds
    private fun updateTransform(left: Int, top: Int, right: Int, bottom: Int) {
        pivotX = 0f
        pivotY = 0f

        when (layoutRotation) {
            LayoutRotation.CW_0 -> {
                rotation = 0f
                translationX = 0f
                translationY = 0f
            }

            // With the pivot at the top-left corner, a 90 degree turn maps (x, y) to (-y, x). A
            // view 1080 wide and 1920 tall then spans x from -1920 to 0, and translationX = 1920
            // (bottom - top) moves it back to 0.
            LayoutRotation.CW_90 -> {
                rotation = 90f
                translationX = (bottom - top).toFloat()
                translationY = 0f
            }

            // A half turn maps (x, y) to (-x, -y), so the view is shifted by its full width and
            // height.
            LayoutRotation.CW_180 -> {
                rotation = 180f
                translationX = (right - left).toFloat()
                translationY = (bottom - top).toFloat()
            }

            // A 270 degree turn maps (x, y) to (y, -x), so the view is shifted down by its width
            // (right - left).
            LayoutRotation.CW_270 -> {
                rotation = 270f
                translationX = 0f
                translationY = (right - left).toFloat()
            }
        }
    }
}

/**
 * True for the quarter turns that swap the horizontal and vertical axes.
 */
internal fun LayoutRotation.xyTransposed(): Boolean {
    return when (this) {
        LayoutRotation.CW_0, LayoutRotation.CW_180 -> false
        LayoutRotation.CW_90, LayoutRotation.CW_270 -> true
    }
}
