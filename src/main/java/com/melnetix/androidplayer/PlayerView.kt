/*
 * Lays out a channel of media frames inside one view group and shows video surfaces, images or web
 * pages in each frame. A caller passes the channel size and frame rectangles to
 * channelDisplay.reset and gets back one MediaDisplay per rectangle. Each frame fits its current
 * media view, and an optional hidden preloaded image view, into its scaled frame rectangle while
 * keeping the media's aspect ratio. On every measure and layout pass, PlayerView hands its size to
 * each frame. Frames add and remove children of this view directly, share the overlay view, and
 * keep the loading spinner above the media views.
 */
package com.melnetix.androidplayer

import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.Size
import android.view.SurfaceHolder
import android.widget.ProgressBar
import kotlin.math.roundToInt

/**
 * Adds a view above another view in the z-order of their parent view
 */
internal fun ViewGroup.addViewAboveOtherView(view: View, otherView: View?, params: ViewGroup.LayoutParams) {
	// indexOfChild gives -1 when otherView is not a child, so a null or missing otherView falls
	// back to -1.
	val index = if (otherView != null) indexOfChild(otherView) else -1
	// Inserting at index + 1 puts the view just above otherView; -1 appends it as the last child,
	// which is drawn on top.
	addView(view, if (index >= 0) index + 1 else -1, params)
}

/**
 * Adds a view below another view in the z-order of their parent view
 */
internal fun ViewGroup.addViewBelowOtherView(view: View, otherView: View?, params: ViewGroup.LayoutParams) {
	val index = if (otherView != null) indexOfChild(otherView) else -1
	// Inserting at otherView's own index shifts otherView up by one, so the new view lands
	// directly below it.
	addView(view, if (index >= 0) index else -1, params)
}

/**
 * Adds a view above all the other views in the z-order of their parent view
 */
internal fun ViewGroup.addViewAboveAllViews(view: View, params: ViewGroup.LayoutParams) {
	addView(view, -1, params)
}

class PlayerView : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    // By default every requested permission is denied
    private var onPermissionRequest: (suspend (Array<String>) -> BooleanArray) = { BooleanArray(it.size) }

    /**
     * Each showWebContent call hands the callback held at that moment to its web view, so a later
     * change only reaches web views configured after it.
     */
    fun setOnPermissionRequest(callback: suspend (Array<String>) -> BooleanArray) {
        onPermissionRequest = callback
    }

    /**
     * Channel coordinate space of the frame rectangles, set by channelDisplay.reset; viewportRect
     * dereferences it with !!, so it must be set while any frame has a view to measure or lay out.
     */
    private var channelSize: Size? = null
    private var frames: List<Frame> = listOf()

    /**
     * The last view added as an overlay by any frame; it is brought to the front after every add
     * and layout pass.
     */
    private var overlayView: View? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The base measure fixes this view's own size first, because the frames size their
        // children from measuredWidth and measuredHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        for (frame in frames) {
            frame.doMeasure(measuredWidth, measuredHeight)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are placed in this view's own coordinates, not in its parent's.
        val parentRect = Rect(0, 0, right - left, bottom - top)
        for (frame in frames) {
            frame.doLayout(parentRect)
        }
        // Layout and spinner changes can reorder children, so the overlay view is raised again at
        // the end of every pass.
        overlayView?.let { bringChildToFront(it) }
    }


    /**
     * One rectangle of the channel, given in channel coordinates. It owns at most one visible
     * media view and one preloaded view, and each child it adds becomes a direct child of the
     * outer PlayerView.
     */
    private inner class Frame(val frameRect: Rect) : MediaDisplay {
        /**
         * Intrinsic size of the current media, used for aspect-fit; null makes the media view fill
         * the whole frame viewport.
         */
        private var mediaSize: Size? = null
        /**
         * Fade layer attached to the current media view's overlay; setOverlayColor only changes
         * its color, and doLayout sizes it.
         */
        private val fadeOverlay = ColorDrawable()
        private var mediaView: View? = null
        private var loadingSpinner: ProgressBar? = null
        private var preloadedSize: Size? = null
        private var preloadedView: View? = null

        override fun showVideo(width: Int, height: Int, frameLabel: String?): SurfaceHolder {
            // A new media size changes the fitted rectangle, which is why requestLayout follows.
            mediaSize = Size(width, height)
            // The label match ignores case, so "Overlay" and "OVERLAY" both make the frame an
            // overlay.
            val isOverlay = frameLabel?.lowercase() == "overlay"
            // An existing PlayerSurfaceView is reused as it is, so the overlay flag only takes
            // effect when a new surface view is created.
            val view = maybeReplaceMediaView({ PlayerSurfaceView(context).apply {
                if(isOverlay){
                    setZOrderMediaOverlay(true)
                }
            } }, isOverlay)
            view.requestLayout()
            return view.holder
        }

        /**
         * Without a size, the surface fills the whole frame viewport.
         */
        override fun showVideo(frameLabel: String?): SurfaceHolder {
            mediaSize = null
            val isOverlay = frameLabel?.lowercase() == "overlay"
            return maybeReplaceMediaView({ PlayerSurfaceView(context).apply {
                if(isOverlay){
                    setZOrderMediaOverlay(true)
                }
            } }, isOverlay).holder
        }

        override suspend fun showImage(path: String, frameLabel: String?): Boolean {
            // A preloaded image of the same path is swapped in and made visible instead of loading
            // the file again.
            val imageView = (preloadedView as? PlayerImageView)?.takeIf { it.path == path }
                ?.let {
                    mediaSize = preloadedSize
                    (replaceMediaViewWithPreloadedView() as PlayerImageView).apply { visibility = View.VISIBLE }
                } ?: kotlin.run {
                // If the image size cannot be read, the function returns false and the current
                // media view stays unchanged.
                mediaSize = readImageFileSize(path) ?: return false
                val isOverlay = frameLabel?.lowercase() == "overlay"
                val imageView = maybeReplaceMediaView({ PlayerImageView(context) }, isOverlay)
                imageView.requestLayout()
                imageView.loadFile(path)
                imageView
                }
            // Suspends until the image view reports the file as loaded, whichever branch produced
            // it.
            imageView.awaitLoaded()
            return true
        }

        override suspend fun showWebContent(url: String, frameLabel: String?) {
            mediaSize = null
            val isOverlay = frameLabel?.lowercase() == "overlay"
            // An existing web view is reused whatever the overlay flag says; only a newly created
            // one gets a transparent background.
            val webView = (mediaView as? PlayerWebView) ?: if(isOverlay) {
                replaceMediaView(PlayerWebView(context, true), true)
            } else {
                replaceMediaView(PlayerWebView(context), false)
            }
            // The JavaScript player object is stored on the web view, whose destroy closes it.
            webView.jsplayer = webView.enablePlayerJavascriptApi()
            webView.setOnPermissionRequest(this@PlayerView.onPermissionRequest)
            webView.loadUrl(url)
            // Suspends until the page has drawn, or has failed to load, or its renderer has gone.
            webView.awaitRedraw()
        }

        override suspend fun preloadImage(path: String, frameLabel: String?) {
            // An unreadable size returns before the assignment, so the earlier preloaded view and
            // its size are kept.
            preloadedSize = readImageFileSize(path) ?: return
            val isOverlay = frameLabel?.lowercase() == "overlay"
            // The old preloaded view is destroyed. The new one stays invisible while it loads and
            // lays out, until showImage swaps it in.
            replacePreloadedView(PlayerImageView(context), isOverlay).apply {
                visibility = View.INVISIBLE
                loadFile(path)
            }
        }

        override fun setOverlayColor(color: Int) {
            fadeOverlay.color = color
        }

        override fun setLoadingSpinnerVisible(visible: Boolean) {
            // The spinner is created only once, and only when none exists yet.
            if(visible && loadingSpinner == null) {
                loadingSpinner = ProgressBar(context).apply {
                    setIndeterminateTintList(ColorStateList.valueOf(0xFFB0B0B0.toInt()))
                    // The spinner goes just above the media view; later media views are inserted
                    // below it by replaceMediaView. Its real bounds come from doLayout.
                    this@PlayerView.addViewAboveOtherView(this, mediaView, LayoutParams(0, 0))
                    overlayView?.let { bringChildToFront(it) }
                }
            } else if (!visible) {
                loadingSpinner?.apply {
                    // ProgressBar is not a ViewGroup, so this removeView is PlayerView's and
                    // detaches the spinner from it.
                    removeView(this)
                    loadingSpinner = null
                }
            }
        }

        /**
         * Loads a blank page and waits for it to draw before the view is destroyed; it does
         * nothing if the current media view is not a web view.
         */
        override suspend fun releaseWebContent() {
            (mediaView as? PlayerWebView)?.apply {
                loadUrl("about:blank")
                awaitRedraw()
                this@Frame.clear()
            }
        }

        /**
         * Removes and destroys only the current media view; the preloaded view stays.
         */
        override fun clear() {
            mediaSize = null
            replaceMediaView<View?>(null)
        }

        override fun clearPreloaded() {
            preloadedSize = null
            replacePreloadedView<View?>(null)
        }

        // Reuses the current media view if it already has the wanted type
        private inline fun <reified T: View> maybeReplaceMediaView(createView: () -> T, isOverlay: Boolean = false): T {
            // The reified type check reuses a current view of the same class; otherwise createView
            // runs and its result replaces the old view.
            return mediaView as? T ?: replaceMediaView(createView(), isOverlay)
        }

        /**
         * Removes and destroys the old media view, then adds the new one. An overlay view goes on
         * top and becomes overlayView; any other view goes just below the spinner, or on top when
         * there is no spinner.
         */
        private fun <T: View?> replaceMediaView(view: T, isOverlay: Boolean = false): T {
            mediaView?.let {
                this@PlayerView.removeView(it)
                destroyView(it)
            }
            view?.let {
                if(isOverlay){
                    overlayView = it
                    this@PlayerView.addViewAboveAllViews(it, LayoutParams(0, 0))
                } else {
                    this@PlayerView.addViewBelowOtherView(it, loadingSpinner, LayoutParams(0, 0))
                }
                overlayView?.let { ov -> bringChildToFront(ov) }
                // The fade drawable draws in the new view's own coordinates; doLayout sets its
                // bounds.
                it.overlay?.add(fadeOverlay)
            }
            mediaView = view
            return view
        }

        // Swaps the preloaded view in as media view and destroys the previous media view
        private fun replaceMediaViewWithPreloadedView(): View? {
            // The old media view is parked in preloadedView so that replacePreloadedView(null)
            // removes and destroys it; this order must be kept, or the old view would stay
            // attached.
            val newView = preloadedView
            preloadedView = mediaView
            mediaView = newView
            mediaView?.overlay?.add(fadeOverlay)
            replacePreloadedView<View?>(null)
            return mediaView
        }

        /**
         * Works like replaceMediaView, except that no fade drawable is attached to the preloaded
         * view.
         */
        private fun <T: View?> replacePreloadedView(view: T, isOverlay: Boolean = false): T {
            preloadedView?.let {
                this@PlayerView.removeView(it)
                destroyView(it)
            }
            view?.let {
                if(isOverlay){
                    overlayView = it
                    this@PlayerView.addViewAboveAllViews(it, LayoutParams(0, 0))
                } else {
                    this@PlayerView.addViewBelowOtherView(it, loadingSpinner, LayoutParams(0, 0))
                }
                overlayView?.let { ov -> bringChildToFront(ov) }
            }
            preloadedView = view
            return view
        }

        private fun destroyView(view: View) {
            // Only image and web views have a destroy step here; a surface view is just removed.
            when (view) {
                is PlayerImageView -> {
                    view.destroy()
                }
                is PlayerWebView -> {
                    view.destroy()
                }
            }
        }

        fun doMeasure(width: Int, height: Int) {
            val parentRect = Rect(0, 0, width, height)

            mediaView?.let {
                // Children are measured EXACTLY to the same fitted rectangle that doLayout later
                // places them in.
                val rect = childRect(parentRect, mediaSize)
                it.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY))
            }
            preloadedView?.let {
                val rect = childRect(parentRect, preloadedSize)
                it.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY))
            }
        }

        fun doLayout(parentRect: Rect) {
            mediaView?.let {
                val rect = childRect(parentRect, mediaSize)
                it.layout(rect.left, rect.top, rect.right, rect.bottom)
                // Bounds start at 0,0 because a view's overlay uses that view's local coordinates.
                fadeOverlay.setBounds(0, 0, rect.width(), rect.height())
            }

            preloadedView?.let {
                val rect = childRect(parentRect, preloadedSize)
                it.layout(rect.left, rect.top, rect.right, rect.bottom)
            }

            loadingSpinner?.let {
                val rect = loadingSpinnerRect(parentRect)
                it.layout(rect.left, rect.top, rect.right, rect.bottom)
            }
        }

        /**
         * Example: channel 1920x1080, frame (0,0,960,1080), parent 1000x500 and media 1920x1080.
         * The viewport is 500x500, the fit is 500x281, and centering gives Rect(0,109,500,390).
         */
        private fun childRect(parentRect: Rect, mediaSize: Size?): Rect {
            val viewRect = viewportRect(parentRect)
            val viewSize = Size(viewRect.width(), viewRect.height())
            val childSize = scaleToFit(viewSize, mediaSize ?: viewSize)
            return centerView(viewRect, childSize)
        }

        private fun loadingSpinnerRect(parentRect: Rect): Rect {
            val viewRect = viewportRect(parentRect)
            // The spinner is a fixed 48 dp square, centered in the frame viewport.
            val size = this@PlayerView.context.dpToPixels(48F)
            // An empty rect hides the spinner when the viewport is smaller than the spinner in
            // either direction.
            if(viewRect.width() < size || viewRect.height() < size) { return Rect(0, 0, 0, 0)}
            val childSize = Size(size, size)
            return centerView(viewRect, childSize)
        }

        // Maps the frame rect from channel coordinates into the parent rect
        private fun viewportRect(parent: Rect): Rect {
            val left = (parent.left + frameRect.left * parent.width() / channelSize!!.width)
            val top = (parent.top + frameRect.top * parent.height() / channelSize!!.height)
            val right = (parent.left + frameRect.right * parent.width() / channelSize!!.width)
            val bottom = (parent.top + frameRect.bottom * parent.height() / channelSize!!.height)
            return Rect(left, top, right, bottom)
        }

        /**
         * Chooses the limiting side by comparing aspect ratios. Media wider than the viewport is
         * fit to the viewport's width, otherwise to its height. A zero-sized viewport gives 0x0.
         */
        private fun scaleToFit(viewport: Size, media: Size): Size =
            if (viewport.width > 0 && viewport.height > 0) {
                val vAR = viewport.width.toFloat() / viewport.height
                val mAR = media.width.toFloat() / media.height
                if (vAR < mAR) {
                    val w = viewport.width
                    // Example: a 500x500 viewport with 1920x1080 media gives h = 500 / 1.778 =
                    // 281.25, rounded to 281.
                    val h = (w / mAR)
                    Size(w, h.roundToInt())
                } else {
                    val h = viewport.height
                    val w = (h * mAR)
                    Size((w.roundToInt()), h)
                }
            } else {
                Size(0, 0)
            }

        private fun centerView(parent: Rect, child: Size): Rect {
            // Integer division gives any odd leftover pixel to the right or bottom side.
            val left = parent.left + (parent.width() - child.width) / 2
            val top = parent.top + (parent.height() - child.height) / 2
            val right = left + child.width
            val bottom = top + child.height
            return Rect(left, top, right, bottom)
        }
    }

    /**
     * Entry point for the caller: every old frame's media view is cleared, then one new Frame is
     * made per rectangle in the given order and returned as MediaDisplay.
     */
    val channelDisplay = object : ChannelDisplay {
        override fun reset(size: Size?, rects: List<Rect>): List<MediaDisplay> {
            channelSize = size
            frames.forEach { it.clear() }
            frames = rects.map { Frame(it) }
            return frames
        }
    }
}
