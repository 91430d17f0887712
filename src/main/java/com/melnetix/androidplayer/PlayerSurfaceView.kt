/*
 * A surface view that, whenever it is attached, removes its own window bounds from the transparent
 * region its window collects, so that area is not treated as a see-through hole.
 */
package com.melnetix.androidplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Region
import android.view.SurfaceView

@SuppressLint("ViewConstructor")
internal class PlayerSurfaceView(context: Context) : SurfaceView(context) {
	private val location = IntArray(2)

	override fun gatherTransparentRegion(region: Region?): Boolean {
		if (region != null && isAttachedToWindow) {
			// The region uses window coordinates, so the view's position is read from the window
			// rather than from its parent.
			getLocationInWindow(location)
			region.op(
					location[0],
					location[1],
					location[0] + width,
					location[1] + height,
					Region.Op.DIFFERENCE
			)
		}
		return true
	}
}
