package com.melnetix.androidplayer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

/**
 * A device copies the window's last frame on its render thread, whatever thread asks; Robolectric
 * draws the views instead, on the thread that asks. The drawing is moved to the main thread here,
 * so it never runs beside the main thread changing the views.
 */
@Implements(PixelCopy.class)
public class HostPixelCopy extends ShadowPixelCopy {
    @Implementation
    protected static void request(
            Surface source,
            Rect srcRect,
            Bitmap dest,
            PixelCopy.OnPixelCopyFinishedListener listener,
            Handler listenerThread) {
        // The copy is posted, not run, so it runs only when the main looper is next run; the
        // listener is called from there, not before this returns.
        new Handler(Looper.getMainLooper()).post(
                () -> ShadowPixelCopy.request(source, srcRect, dest, listener, listenerThread));
    }
}
