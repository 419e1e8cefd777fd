package org.privitra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher (not part of the test run): Robolectric plays the host and starts RemoteActivity
 * with quick-connect extras from the command line (-Dsession.port, -Dsession.user,
 * -Dsession.password), lets it connect, taps the desktop once, prints what the screen did and
 * writes target/session.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchSession {
    @Test public void launch() throws Exception {
        // The port goes as a string extra, the same form Sessions.quickConnect uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
                .putExtra("server", "127.0.0.1").putExtra("port", System.getProperty("session.port", "3390"))
                .putExtra("user", System.getProperty("session.user", "admin"))
                .putExtra("password", System.getProperty("session.password", "secret"));
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
        System.out.println("screen: progress dialog shown: " + ShadowDialog.getShownDialogs().contains(activity.progressDialog));
        RdpView view = (RdpView) activity.remoteView;
        // Polls for up to 5 seconds, idling the main looper so posted work runs, and stops early
        // once a session exists or the screen is finishing, as it does after a refused logon.
        long end = System.currentTimeMillis() + 5000;
        while (view.session == null && !activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("screen: connected: " + (view.session != null) + ", desktop " + view.width + "x" + view.height
                + ", finishing: " + activity.isFinishing() + ", toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        if (view.session != null) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
            // The pause and the second idle give the server's answer to the tap time to arrive and
            // be handled before the dialog state is printed.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen: progress dialog showing: " + activity.progressDialog.isShowing()
                    + ", tapped the desktop at 100,100");
        }
        // GraphicsMode NATIVE makes this draw real pixels; the file path is relative to the
        // working directory, so a target directory must exist there.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/session.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: picture written to target/session.png");
    }
}
