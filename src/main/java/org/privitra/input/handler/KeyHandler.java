package org.privitra.input.handler;

import org.privitra.KeyboardController;

/** Carries the session's meta actions to the screen that it is attached to: 1 ends the screen. */
public class KeyHandler {
    private KeyboardController controller;

    public void attach(KeyboardController controller) {
        this.controller = controller;
    }

    public void handle(int meta) {
        if (meta == 1) {
            controller.finish();
        }
    }
}
