/*
 * Checks the quick-connect path: the progress dialog shows at start, the logon line carries the
 * view's own size, and the dialog is gone once the server's desktop fill has been drawn.
 */
package org.privitra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickConnectTest {
    private final Sessions sessions = new Sessions();

    /**
     * Declared because the Sessions field initializer can throw IOException.
     */
    public QuickConnectTest() throws Exception {
    }

    @After public void close() throws Exception {
        sessions.close();
    }

    @Test public void quickConnectShowsProgressLogsOnAndDrawsTheServersFill() {
        RemoteActivity activity = sessions.start(sessions.quickConnect("admin", Sessions.PASSWORD));
        ProgressDialog progress = activity.progressDialog;
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        sessions.waitForDesktop();
        RdpView view = sessions.view;
        // The domain is empty because the quick-connect intent sets none.
        assertTrue(sessions.printed("logon user=admin domain= size=" + view.getWidth() + "x" + view.getHeight()
                + " depth=16 layout=1033 sound=false accepted"));
        assertFalse(progress.isShowing());
    }
}
