package org.privitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The session menu and the session's life. */
@RunWith(RobolectricTestRunner.class)
public class SessionMenuTest {
    private final Sessions sessions = new Sessions();
    /**
     * The popup from the latest pick, kept so a test can read its items after the click.
     */
    private PopupMenu popup;

    /**
     * Declared because the Sessions field initializer can throw IOException.
     */
    public SessionMenuTest() throws Exception {
    }

    @After public void close() throws Exception {
        sessions.close();
    }

    /** Opens the menu with its button and picks an item. */
    private MenuItem pick(int itemId) {
        // Clicking the button creates the popup, so this must come before the latest popup menu is
        // read.
        sessions.find("menuButton").performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // Calls the registered click listener directly with the found item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    @Test public void disconnectClosesTheScreenAndEndsTheSessionOnce() {
        RemoteActivity activity = sessions.connect();
        // Item 25 finishes the activity and leaves item 21 disabled.
        pick(25);
        assertTrue(activity.isFinishing());
        assertFalse(popup.getMenu().findItem(21).isEnabled());
        // The test tears the activity down itself and clears the controller, so the shared close
        // does not destroy it a second time.
        sessions.controller.pause().stop().destroy();
        sessions.controller = null;
        assertNull(activity.remoteView);
        // Another cleanup after destroy must not throw, and the server must still log the end of
        // the session.
        activity.cleanup();
        sessions.waitForLine("disconnect");
    }

    @Test public void keyboardItemTogglesTheSoftKeyboardAndStopsTheViewsRequests() {
        RemoteActivity activity = sessions.connect();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        pick(20);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(View.VISIBLE, sessions.find("pckeyLayout").getVisibility());
        // A request from the view after the keyboard item must leave the soft keyboard shown.
        activity.onKeyboardRequest();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test public void lockScreenIgnoresTouchesAndFlipsItsTitle() {
        sessions.connect();
        MenuItem item = pick(103);
        assertEquals("Unlock screen", item.getTitle().toString());
        long now = SystemClock.uptimeMillis();
        // This touch comes while the screen is locked and must never reach the server.
        sessions.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
        // Handing the same item back unlocks the screen and restores the title.
        sessions.activity.handleOptionsItem(item);
        assertEquals("Lock screen", item.getTitle().toString());
        sessions.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 7, 8, 0));
        // Lines arrive in send order over the single connection, so once the later touch is
        // logged, the locked touch would already be there had it been sent.
        sessions.waitForLine("flags=36864 x=7 y=8");
        assertFalse(sessions.printed("x=5 y=6"));
    }

    @Test public void zoomItemShowsAndHidesTheZoomControls() {
        sessions.connect();
        pick(16);
        assertEquals(View.VISIBLE, sessions.find("zoomControlLayout").getVisibility());
        pick(16);
        assertEquals(View.GONE, sessions.find("zoomControlLayout").getVisibility());
    }

    @Test public void saveScreenWritesAPngAndToastsItsName() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sessions.connect();
        // Item 18 saves the screen; the toast gives the file path after a fixed prefix.
        pick(18);
        String text = ShadowToast.getTextOfLatestToast();
        assertTrue(text, text.startsWith("Screen saved: "));
        File file = new File(text.substring("Screen saved: ".length()));
        // 0x89 is the first byte of the PNG file signature.
        assertEquals((byte) 0x89, Files.readAllBytes(file.toPath())[0]);
    }

    @Test public void saveScreenWithoutStorageToastsTheFailure() {
        // With storage removed, saving fails with a toast and no file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sessions.connect();
        pick(18);
        assertEquals("Screen not saved. No storage is ready.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void helpShowsTheAppNameAndVersion() {
        sessions.connect();
        pick(19);
        // Item 19 opens a dialog whose title is the app name and version followed by a newline.
        assertEquals("Privitra Remote Lite 1.0\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void theRemoteDesktopFollowsTheViewsSize() {
        sessions.connect();
        sessions.view.getLayoutParams().width = 200;
        sessions.view.getLayoutParams().height = 300;
        // The new layout size goes to the server as a resize, and the server answers with a
        // desktop fill of that size.
        sessions.view.requestLayout();
        sessions.waitForLine("resize 200x300");
        // The bitmap must be rebuilt 200 wide, with its far corner at 199,299 painted by that
        // fill.
        sessions.waitFor(() -> sessions.view.bitmap.getWidth() == 200 && sessions.view.bitmap.getPixel(199, 299) != 0);
    }

    @Test public void aSessionTheServerEndsClosesTheScreen() throws Exception {
        RemoteActivity activity = sessions.connect();
        // Closing the server closes the session socket, so the screen's update reading reaches end
        // of stream and the screen must finish.
        sessions.server.close();
        sessions.waitFor(activity::isFinishing);
    }

    @Test public void aHardwareKeyboardShowsAndHidesThePcKeyRow() {
        sessions.connect();
        Configuration config = new Configuration(sessions.activity.getResources().getConfiguration());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // Reports an attached hardware keyboard, which shows the PC key row; reporting it hidden
        // hides the row again.
        sessions.controller.configurationChange(config);
        assertEquals(View.VISIBLE, sessions.find("pckeyLayout").getVisibility());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        sessions.controller.configurationChange(config);
        assertEquals(View.GONE, sessions.find("pckeyLayout").getVisibility());
    }

    @Test public void lowMemoryShowsAToast() {
        sessions.connect().onLowMemory();
        assertEquals("Memory is low", ShadowToast.getTextOfLatestToast());
    }
}
