package com.melnetix.androidplayer

import android.view.View
import android.view.ViewGroup

/**
 * Adds a view above another view in the z-order of their parent view
 */
internal fun ViewGroup.addViewAboveOtherView(view: View, otherView: View?, params: ViewGroup.LayoutParams) {
	val index = if (otherView != null) indexOfChild(otherView) else -1
	addView(view, if (index >= 0) index + 1 else -1, params)
}

/**
 * Adds a view below another view in the z-order of their parent view
 */
internal fun ViewGroup.addViewBelowOtherView(view: View, otherView: View?, params: ViewGroup.LayoutParams) {
	val index = if (otherView != null) indexOfChild(otherView) else -1
	addView(view, if (index >= 0) index else -1, params)
}

/**
 * Adds a view above all the other views in the z-order of their parent view
 */
internal fun ViewGroup.addViewAboveAllViews(view: View, params: ViewGroup.LayoutParams) {
	addView(view, -1, params)
}
