package org.privitra;

/** The screen as the key handler sees it. */
public interface KeyboardController {
    /** Shows or hides the soft keyboard; with wipe set, the view's own requests are ignored after. */
    void toggleKeyboard(boolean wipe);

    void finish();
}
