/*
 * Maps a touch from view coordinates to desktop coordinates by dividing by the zoom and adding the
 * pan. With scale 2, pan (100, 50) and a touch at (40, 60), the point is (120, 80). Down and up go
 * to the left or right button depending on rightMouse, and moves are drags with the matching
 * button. Scrolls go to the wheel, or to the arrow keys in mode 2.
 */
package org.privitra;

import android.view.KeyEvent;
import android.view.MotionEvent;

/** Turns touches and scrolls on the view into mouse calls at the desktop point under them. */
class TouchHandler {
    private final RdpViewBase view;

    TouchHandler(RdpViewBase view) {
        this.view = view;
    }

    boolean handle(MotionEvent event) {
        int x = (int) (event.getX() / view.scale) + view.panX;
        int y = (int) (event.getY() / view.scale) + view.panY;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (view.rightMouse) view.rightMouseDown(x, y);
            else view.mouseDown(x, y);
            return true;
        case MotionEvent.ACTION_MOVE:
            view.mouseMove(x, y, true, view.rightMouse ? MotionEvent.BUTTON_SECONDARY : MotionEvent.BUTTON_PRIMARY);
            return true;
        case MotionEvent.ACTION_UP:
            if (view.rightMouse) view.rightMouseUp(x, y);
            else view.mouseUp(x, y);
            return true;
        case MotionEvent.ACTION_SCROLL:
            // A negative vertical axis value counts as scrolling down.
            boolean down = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0;
            if (view.scrollMode == 2) {
                int key = view.mapKeyCode(down ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
                view.pressKey(key);
                view.releaseKey(key);
            } else {
                view.mouseWheel(down, x, y);
            }
            return true;
        }
        // Returning false for other actions lets the caller fall back to default handling.
        return false;
    }
}
