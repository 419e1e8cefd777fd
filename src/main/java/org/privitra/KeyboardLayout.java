package org.privitra;

/** The on-screen keyboard of the session's view: the soft keyboard and the PC key row. */
class KeyboardLayout {
    static RdpViewBase view;

    /** A tap at the view's corner asks for the soft keyboard. */
    static void handleTouch(int x, int y) {
        view.activity.onKeyboardRequest();
    }

    static void show(boolean on) {
        view.activity.setControlsVisible(on);
    }
}
