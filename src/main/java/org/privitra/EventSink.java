/*
 * Queues input events on one worker thread, so each reaches the session in posting order without
 * blocking the caller.
 */
package org.privitra;

import android.util.Log;

import client.protocol.rdp.RdpSession;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Carries the view's input events to the session in the order posted, off the view's thread. */
class EventSink {
    private final RdpSession session;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    EventSink(RdpSession session) {
        this.session = session;
    }

    void post(final InputEvent event) {
        sender.execute(() -> {
            try {
                // Any kind other than 0, 1 or 2 is sent as a resize.
                if (event.kind == 0) session.sendKey(event.flags, event.x);
                else if (event.kind == 1) session.sendMouse(event.type, event.flags, event.x, event.y);
                else if (event.kind == 2) session.sendUnicode(event.keyCode);
                else session.resize(event.x, event.y);
            } catch (IOException e) {
                // The event is logged and dropped, not retried.
                Log.w("RDP", "input not sent: " + e);
            }
        });
    }

    void close() {
        // Events already queued still run; a post after this is rejected by the executor.
        sender.shutdown();
    }
}
