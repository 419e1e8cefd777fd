/*
 * Paints the session's fill rectangles into the current bitmap. recreate swaps in a new bitmap and
 * hands it to the view; release drops it, so later fills do nothing. The methods are synchronized,
 * so a fill never runs during a swap.
 */
package org.privitra;

import android.graphics.Bitmap;

import client.protocol.rdp.RdpSession;
import client.protocol.rdp.config.RdpSettings;

import java.util.Arrays;

/** The session's drawing target: the server's screen updates are painted into the view's bitmap. */
class LocalSurface implements RdpSession.UpdateListener {
    private final RdpView view;
    private Bitmap bitmap;

    LocalSurface(Bitmap bitmap, int width, int height, RdpView view, RdpSettings settings) {
        this.bitmap = bitmap;
        this.view = view;
    }

    @Override public synchronized void fillRect(int x, int y, int width, int height, int rgb) {
        if (bitmap == null) {
            return;
        }
        int left = Math.max(0, x), top = Math.max(0, y);
        // Clips to the bitmap: x = -10 and width = 30 on a bitmap 100 wide give left 0 and right
        // 20, so 20 columns.
        int right = Math.min(x + width, bitmap.getWidth()), bottom = Math.min(y + height, bitmap.getHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int[] pixels = new int[(right - left) * (bottom - top)];
        // Forces full alpha, so the filled area is opaque.
        Arrays.fill(pixels, 0xFF000000 | rgb);
        bitmap.setPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
    }

    /** Follows a new desktop size with a new bitmap, which the server then fills. */
    void setSize(int width, int height) {
        recreate(width, height);
    }

    synchronized void recreate(int width, int height) {
        bitmap = view.createBitmap(width, height, Bitmap.Config.RGB_565, view.getContext());
        // The view's field is set too, so onDraw draws the new bitmap.
        view.bitmap = bitmap;
    }

    synchronized void release() {
        bitmap = null;
    }
}
