package org.privitra;

/**
 * One input event for the session. Kind 0 is a key (flags, x the scan code), 1 the mouse (type,
 * flags, x, y), 2 a Unicode character (keyCode), 3 a new desktop size (x, y).
 */
class InputEvent {
    final int kind;
    int type, flags, x, y, keyCode;

    InputEvent(RdpViewBase view, int kind, Object tag) {
        this.kind = kind;
    }
}
