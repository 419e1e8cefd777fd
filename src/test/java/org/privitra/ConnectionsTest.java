/*
 * Robolectric tests that write connection rows straight into the database. They check that a
 * session started from a row uses its settings and keys, and that search suggestions, the settings
 * screen, the session preferences and the close-all broadcast behave as expected. Each test uses
 * one Sessions helper, which is closed after every test.
 */
package org.privitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored connections, search suggestions, the settings screen and close-all. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final Sessions sessions = new Sessions();

    public ConnectionsTest() throws Exception {
    }

    @After public void close() throws Exception {
        // Runs after each test, including one whose assertions failed.
        sessions.close();
    }

    /**
     * Inserts the key names, then one connection row whose options go into the sound column, and
     * returns the new row id from insert. Keys stored by earlier calls in the same test stay in
     * the table.
     */
    private long store(String host, String port, String user, int color, int options, int orientation, String... keys) {
        ConnectionStore store = ConnectionStore.getInstance(RuntimeEnvironment.getApplication());
        store.open();
        for (String key : keys) {
            ContentValues row = new ContentValues();
            row.put("name", key);
            store.db.insert("keys", null, row);
        }
        ContentValues row = new ContentValues();
        row.put("host", host);
        row.put("port", port);
        row.put("user", user);
        row.put("password", Sessions.PASSWORD);
        row.put("color", color);
        row.put("sound", options);
        row.put("orientation", orientation);
        return store.db.insert("connections", null, row);
    }

    @Test public void storedConnectionConnectsWithItsSettingsAndKeys() {
        // The port is the test server's, so the session really connects. Color 24 shows up as
        // depth=24, and orientation 4 is expected to give sensor landscape.
        long id = store("127.0.0.1", String.valueOf(sessions.server.getPort()), "carol", 24, 0x1001, 4, "F5", "CONTROL+C");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("id", id);
        RemoteActivity activity = sessions.start(intent);
        sessions.waitForLine("logon user=carol domain= size=320x470 depth=24 layout=1033 sound=true accepted");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Stored keys come back in insertion order.
        assertArrayEquals(new String[] { "F5", "CONTROL+C" }, activity.keyNames);
    }

    @Test public void keysFromTheExtraWinOverTheStoredOnes() {
        // The stored row is never opened; only its key F5 should reach the activity.
        store("elsewhere", "3389", "dave", 16, 0, 2, "F5");
        RemoteActivity activity = sessions.start(sessions.quickConnect("admin", Sessions.PASSWORD));
        // The quick-connect keys come first, and the stored key follows.
        assertArrayEquals(new String[] { "CONTROL+ALT+DELETE", "F5" }, activity.keyNames);
    }

    @Test public void searchSuggestsTheConnectionsWhoseHostMatches() {
        long id = store("office.example", "3390", "bob", 16, 0, 1);
        store("home.example", "3389", "amy", 16, 0, 1);
        Robolectric.setupContentProvider(RdpSearchProvider.class, "org.privitra.search");
        // The query text OFFICE differs in case from the stored host, so the match must ignore
        // case.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://org.privitra.search/search_suggest_query/OFFICE"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // The suggestion columns are: id, host, a port and user line, then the id again.
        assertEquals(id, cursor.getLong(0));
        assertEquals("office.example", cursor.getString(1));
        assertEquals("Port:3390 user:bob", cursor.getString(2));
        assertEquals(id, cursor.getLong(3));
        Cursor none = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://org.privitra.search/search_suggest_query/nowhere"), null, null, null, null);
        // A text that matches nothing gives an empty cursor rather than null.
        assertEquals(0, none.getCount());
    }

    @Test public void settingsScreenShowsThePreferencesTheSessionReads() {
        RemotePreferenceActivity settings = Robolectric.setupActivity(RemotePreferenceActivity.class);
        PreferenceCategory category = (PreferenceCategory) settings.getPreferenceScreen().findPreference("other_cat");
        // These two preferences must be absent from other_cat, while the five keys below must
        // exist somewhere on the screen.
        assertNull(category.findPreference("id_pref"));
        assertNull(category.findPreference("ac_pref"));
        for (String key : new String[] { "statusbar_pref", "keyboard_pref", "show_ctrl_pref", "screen_on", "buffer_size_pref" }) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test public void preferencesTakeEffectInTheSession() {
        // The preferences are committed before connecting, so the session reads them at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("statusbar_pref", true).putBoolean("screen_on", false)
                .putBoolean("show_ctrl_pref", false).putBoolean("keyboard_pref", true)
                .putString("buffer_size_pref", "4").commit();
        RemoteActivity activity = sessions.connect();
        int flags = activity.getWindow().getAttributes().flags;
        // With the status bar shown and screen_on off, neither flag may be set.
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(6, sessions.view.settings.bufferSize);
        long now = SystemClock.uptimeMillis();
        // A tap near the view's corner, with keyboard_pref on, must leave the soft keyboard
        // showing.
        sessions.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 310, 312, 0));
        sessions.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 310, 312, 0));
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // With show_ctrl_pref off, the PC key row is hidden.
        assertEquals(View.GONE, sessions.find("pckeyLayout").getVisibility());
    }

    @Test public void anyBroadcastToTheReceiverClosesEveryOpenSession() {
        RemoteActivity activity = sessions.connect();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("org.privitra.CLOSE_ALL"));
        // Idling the main looper delivers the broadcast before the activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The activity is torn down by hand and the field cleared. The test then checks that the
        // activity has left the open-session list and that the server saw a disconnect.
        sessions.controller.pause().stop().destroy();
        sessions.controller = null;
        assertFalse(ActionReceiver.openSessions.contains(activity));
        sessions.waitForLine("disconnect");
    }
}
