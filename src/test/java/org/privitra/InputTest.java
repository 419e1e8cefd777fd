package org.privitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Credentials, mouse, keyboard and key list, as the stand-in server receives them. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private final Sessions sessions = new Sessions();

    /**
     * Declared only because the field initializer above can throw IOException, which Java makes
     * the constructor declare.
     */
    public InputTest() throws Exception {
    }

    /**
     * Destroys the activity and closes the server after each test, so no session outlives its
     * test.
     */
    @After public void close() throws Exception {
        sessions.close();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0; the event goes through the
        // view's normal dispatch.
        sessions.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void key(int keyCode) {
        // A press followed by a release; in the expected logs each pair shows as flags 0 and then
        // flags 49152 with the same code.
        sessions.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        sessions.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Turns flag and code pairs into the server's expected key lines; for example, keys(0, 63,
     * 49152, 63) gives two lines, each ended by a line separator.
     */
    private static String keys(int... flagsAndCodes) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < flagsAndCodes.length; i += 2) {
            // Uses the platform separator because the server writes its log with
            // PrintStream.println.
            lines.append("key flags=").append(flagsAndCodes[i]).append(" code=").append(flagsAndCodes[i + 1]).append(System.lineSeparator());
        }
        return lines.toString();
    }

    @Test public void emptyPasswordAsksForCredentialsAndOkConnectsWithThem() {
        // An empty password makes the screen ask for credentials in a KeyListDialog whose first
        // field is prefilled with the user.
        sessions.start(sessions.quickConnect("admin", ""));
        KeyListDialog dialog = (KeyListDialog) ShadowDialog.getLatestDialog();
        assertEquals("admin", dialog.fields[0].getText().toString());
        dialog.fields[1].setText(Sessions.PASSWORD);
        dialog.fields[2].setText("CORP");
        // Depth 16 and layout 1033 are the RdpSettings defaults, and the domain typed into the
        // third field reaches the logon line.
        dialog.getButton(KeyListDialog.BUTTON_POSITIVE).performClick();
        sessions.waitForLine("logon user=admin domain=CORP size=320x470 depth=16 layout=1033 sound=false accepted");
    }

    @Test public void refusedPasswordShowsTheErrorAndClosesTheScreen() {
        RemoteActivity activity = sessions.start(sessions.quickConnect("admin", "wrong"));
        // The server refuses any password other than Sessions.PASSWORD, and RdpSession.connect
        // then throws with the server's reason, which the screen shows as a toast before
        // finishing.
        sessions.waitFor(activity::isFinishing);
        assertEquals("Logon refused for user admin", ShadowToast.getTextOfLatestToast());
    }

    @Test public void touchesClickDragAndScrollAtTheDesktopPoint() {
        sessions.connect();
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 30, 40);
        touch(MotionEvent.ACTION_UP, 30, 40);
        // 36864 is 0x9000 and carries the 0x8000 bit, so the server fills an 8x8 white square
        // around 10,20, which the next wait then finds in the view's bitmap.
        sessions.waitForLine("mouse type=32769 flags=36864 x=10 y=20" + System.lineSeparator()
                + "mouse type=32769 flags=2048 x=30 y=40" + System.lineSeparator()
                + "mouse type=32769 flags=4096 x=30 y=40");
        sessions.waitFor(() -> sessions.view.bitmap.getPixel(10, 20) == 0xFFFFFFFF);
        // After menu item 0x66, a tap is reported with flags 40960 and 8192 instead of 36864 and
        // 4096.
        sessions.activity.handleOptionsItem(new RoboMenuItem(0x66));
        touch(MotionEvent.ACTION_DOWN, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        // Starts mid-line so it matches whatever type precedes the flags; the second line must
        // follow it directly.
        sessions.waitForLine("flags=40960 x=50 y=60" + System.lineSeparator() + "mouse type=32769 flags=8192 x=50 y=60");
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 70;
        coords.y = 80;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        long now = SystemClock.uptimeMillis();
        // A mouse-source scroll with vertical axis -1 goes through onGenericMotionEvent rather
        // than the touch path, and arrives as one mouse line with flags 904 at the pointer
        // position.
        sessions.view.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] { pointer }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        sessions.waitForLine("mouse type=32769 flags=904 x=70 y=80");
    }

    @Test public void optionBit0x1000SwapsTheButtons() {
        // Option bit 0x1000, passed as an intent extra, yields the same press and release flags as
        // menu item 0x66 does in the touch test.
        sessions.start(sessions.quickConnect("admin", Sessions.PASSWORD).putExtra("options", 0x1000));
        sessions.waitFor(() -> sessions.view.session != null);
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_UP, 10, 20);
        sessions.waitForLine("flags=40960 x=10 y=20" + System.lineSeparator() + "mouse type=32769 flags=8192 x=10 y=20");
    }

    @Test public void aTapWithNoMovePansTheZoomedPictureAfterADelay() {
        sessions.connect();
        // Item 0x10 shows the zoom controls; the zoom-in button is child 1 of their first child.
        sessions.activity.handleOptionsItem(new RoboMenuItem(0x10));
        View zoomIn = ((ViewGroup) ((ViewGroup) sessions.find("zoomControlLayout")).getChildAt(0)).getChildAt(1);
        zoomIn.performClick();
        // One click on zoom-in leaves the scale at 1.25.
        assertEquals(1.25f, sessions.view.scale, 0.001f);
        int panX = sessions.view.panX, panY = sessions.view.panY;
        touch(MotionEvent.ACTION_DOWN, 250, 300);
        touch(MotionEvent.ACTION_UP, 250, 300);
        // Right after the tap the pan has not moved; it moves only on a later pass of the main
        // looper, and both offsets must grow.
        assertEquals(panX, sessions.view.panX);
        sessions.waitFor(() -> sessions.view.panX > panX && sessions.view.panY > panY);
    }

    @Test public void keysGoAsScanCodesAndCharactersAsUnicode() {
        sessions.connect();
        key(KeyEvent.KEYCODE_F5);
        key(KeyEvent.KEYCODE_A);
        // Text committed through the input connection also goes as unicode, so "b" arrives as
        // unicode 98.
        sessions.view.onCreateInputConnection(new EditorInfo()).commitText("b", 1);
        // F5 arrives as code 63, pressed and then released, while A arrives as a single unicode 97
        // line.
        sessions.waitForLine(keys(0, 63, 49152, 63) + "unicode 97" + System.lineSeparator() + "unicode 98");
        // With legacy mode on, one shifted A key-up event is sent as codes 42 and 30 pressed, then
        // released in reverse order.
        sessions.view.settings.legacyMode = true;
        sessions.view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        sessions.waitForLine(keys(0, 42, 0, 30, 49152, 30, 49152, 42));
    }

    @Test public void pcKeyRowTogglesCtrlAndAltAndSendsItsKeys() {
        sessions.connect();
        View ctrl = sessions.find("pcCtrl");
        ctrl.performClick();
        // The first Ctrl click latches Ctrl, shown by the ctrled drawable, and sends only code 29
        // down.
        assertEquals(sessions.activity.getResources().getIdentifier("ctrled", "drawable", "org.privitra"),
                shadowOf(ctrl.getBackground()).getCreatedFromResId());
        sessions.find("pcEsc").performClick();
        ctrl.performClick();
        sessions.find("pcAlt").performClick();
        sessions.find("pcTab").performClick();
        sessions.find("pcAlt").performClick();
        sessions.find("pcDel").performClick();
        // Esc goes between the Ctrl press and release, Tab inside the Alt latch and Del on its
        // own, giving this one ordered block.
        sessions.waitForLine(keys(0, 29, 0, 1, 49152, 1, 49152, 29, 0, 56, 0, 15, 49152, 15, 49152, 56, 0, 211, 49152, 211));
    }

    @Test public void keyListSendsTheCombinationDownInOrderAndUpInReverse() {
        sessions.connect();
        // Item 0x65 lists the key combinations; item 0 is CONTROL+ALT+DELETE, pressed in order and
        // released in reverse.
        sessions.activity.handleOptionsItem(new RoboMenuItem(0x65));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        sessions.waitForLine(keys(0, 29, 0, 56, 0, 211, 49152, 211, 49152, 56, 49152, 29));
    }

    @Test public void keyNamesMapToScanCodesAndEmptyOrUnknownNamesSendNothing() {
        sessions.connect();
        // The doubled plus holds an empty name that sends nothing, so CONTROL+A becomes 29 and 30
        // pressed, then released in reverse.
        sessions.activity.sendKeyCombo("CONTROL++A");
        sessions.activity.sendKey("NO_SUCH_KEY");
        sessions.activity.sendKey("PLUS_SIGN");
        sessions.activity.sendKey("ADD");
        sessions.activity.sendKey("OPEN_BRACKET");
        sessions.activity.sendKey("CLOSE_BRACKET");
        // The block runs straight from the plus sign's shifted 13 to the brackets' 26 and 27, so
        // NO_SUCH_KEY and ADD must add no line.
        sessions.waitForLine(keys(0, 29, 0, 30, 49152, 30, 49152, 29, 0, 42, 0, 13, 49152, 13, 49152, 42,
                0, 26, 49152, 26, 0, 27, 49152, 27));
    }
}
