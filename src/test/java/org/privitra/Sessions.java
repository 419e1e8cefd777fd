package org.privitra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import client.protocol.rdp.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: a stand-in server on this machine and session screens connected to it. */
class Sessions {
    /**
     * The only password the server accepts; any other is refused.
     */
    static final String PASSWORD = "secret";
    /**
     * Every line the server prints, in arrival order; printed and waitForLine search it.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final StandInServer server;
    ActivityController<RemoteActivity> controller;
    RemoteActivity activity;
    RdpView view;

    Sessions() throws IOException {
        // Port 0 lets the system pick a free port, which server.getPort() reads back.
        server = new StandInServer(0, PASSWORD, new PrintStream(log, true));
        server.start();
        // Clears the static store instance so a test does not start with one left over from an
        // earlier test.
        ConnectionStore.instance = null;
    }

    Intent quickConnect(String user, String password) {
        return new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
                .putExtra("server", "127.0.0.1").putExtra("port", String.valueOf(server.getPort()))
                .putExtra("user", user).putExtra("password", password)
                .putExtra("keys", "CONTROL+ALT+DELETE\t\tF5");
    }

    RemoteActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
        activity = controller.get();
        view = (RdpView) activity.remoteView;
        return activity;
    }

    /** Starts a quick-connect session and waits until the server's fill has been drawn. */
    RemoteActivity connect() {
        start(quickConnect("admin", PASSWORD));
        waitForDesktop();
        return activity;
    }

    /** Waits until the server's desktop fill shows in the view's bitmap. */
    void waitForDesktop() {
        // The bitmap holds opaque ARGB pixels, so the server's 24-bit DESKTOP colour reads back
        // with alpha 0xFF.
        waitFor(() -> view.bitmap != null && view.bitmap.getPixel(1, 1) == (0xFF000000 | StandInServer.DESKTOP));
    }

    View find(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", "org.privitra"));
    }

    void waitFor(BooleanSupplier condition) {
        // Gives up after 5 seconds and puts the server log in the failure message; between checks
        // it runs pending main-looper work and sleeps 10 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; server printed:\n" + log);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    boolean printed(String line) {
        // Matches anywhere in the log, so a multi-line expectation needs those lines to be
        // consecutive.
        return log.toString().contains(line);
    }

    void waitForLine(String line) {
        waitFor(() -> printed(line));
    }

    void close() throws IOException {
        // controller is null when a test has already destroyed the activity itself.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }
}
