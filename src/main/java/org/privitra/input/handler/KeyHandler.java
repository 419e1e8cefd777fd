package org.privitra.input.handler;

import org.privitra.KeyboardController;

/** Carries the session's status to the screen that it is attached to: 1 ends the screen. */
public class KeyHandler {
    private KeyboardController controller;

    public void attach(KeyboardController controller) {
        this.controller = controller;
    }

    public void handle(int status) {
        if (status == 1) {
            controller.finish();
        }
    }
}
