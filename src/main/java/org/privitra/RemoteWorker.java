package org.privitra;

import android.util.Log;

import client.protocol.rdp.RdpSession;

/**
 * Runs one session: connects with the view's settings, hands the view its session and event sink,
 * then paints the server's screen updates until the session ends. An error or the server's end
 * closes the screen.
 */
class RemoteWorker extends Thread {
    private final RdpView view;
    private final RdpSession session;
    private volatile boolean running = true;

    RemoteWorker(RdpView view, ThreadGroup group) {
        super(group, "RemoteWorker");
        this.view = view;
        session = new RdpSession(view.settings);
    }

    @Override public void run() {
        String error = null;
        try {
            session.connect();
            view.eventSink = new EventSink(session);
            view.session = session;
            view.post(() -> view.activity.hideProgress());
            while (running && session.readUpdate(view.localSurface)) {
                view.refresh();
            }
        } catch (Exception e) {
            Log.w("RDP", "session ended: " + e);
            error = view.errorMessage(e);
        } finally {
            session.disconnect();
            if (view.eventSink != null) view.eventSink.close();
        }
        if (running) {
            final String message = error;
            view.post(() -> {
                if (message != null) view.activity.showToast(message);
                view.finishActivity();
            });
        }
    }

    void resize(int width, int height) {
        if (view.eventSink != null) {
            InputEvent event = new InputEvent(view, 3, null);
            event.x = width;
            event.y = height;
            view.eventSink.post(event);
        }
    }

    void shutdown() {
        running = false;
        session.disconnect();
    }
}
