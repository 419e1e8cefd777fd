/*
 * Sets the row's click handling. ctrl, alt, ctrled and alted are background drawable ids for the
 * released and pressed looks. attach must run before any click, since onClick reads the view it
 * stores.
 */
package org.privitra;

import android.view.KeyEvent;
import android.view.View;

/**
 * The PC key row: Ctrl and Alt toggle the view's modifiers and show their pressed drawables, Esc,
 * Tab and Del send their keys.
 */
class PcKeyController implements View.OnClickListener {
    private final int ctrl, alt, ctrled, alted;
    private final View ctrlKey, altKey, escKey, tabKey, delKey;
    private RdpViewBase view;

    PcKeyController(int ctrl, int alt, int ctrled, int alted, View ctrlKey, View altKey, View escKey, View tabKey, View delKey) {
        this.ctrl = ctrl;
        this.alt = alt;
        this.ctrled = ctrled;
        this.alted = alted;
        this.ctrlKey = ctrlKey;
        this.altKey = altKey;
        this.escKey = escKey;
        this.tabKey = tabKey;
        this.delKey = delKey;
    }

    void attach(RdpViewBase view) {
        this.view = view;
        for (View key : new View[] { ctrlKey, altKey, escKey, tabKey, delKey }) {
            // Only these five keys get this listener, so onClick treats any key other than Ctrl,
            // Alt, Esc or Tab as Del.
            key.setOnClickListener(this);
        }
    }

    @Override public void onClick(View key) {
        if (key == ctrlKey) {
            // Only the flag and the drawable change here; no key is sent to the session.
            view.ctrlDown = !view.ctrlDown;
            key.setBackgroundResource(view.ctrlDown ? ctrled : ctrl);
        } else if (key == altKey) {
            view.altDown = !view.altDown;
            key.setBackgroundResource(view.altDown ? alted : alt);
        } else {
            int code = view.mapKeyCode(key == escKey ? KeyEvent.KEYCODE_ESCAPE
                    : key == tabKey ? KeyEvent.KEYCODE_TAB : KeyEvent.KEYCODE_FORWARD_DEL);
            // A press and an immediate release give one keystroke.
            view.pressKey(code);
            view.releaseKey(code);
        }
    }
}
