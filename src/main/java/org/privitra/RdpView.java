/*
 * A remote-desktop view. startRemoting fills RdpSettings either from intent extras or from a saved
 * connection, loads a keyboard layout, builds a bitmap-backed LocalSurface, and then starts a
 * RemoteWorker, either at once or after onCredentials supplies missing login data. The mouse,
 * wheel and key methods turn input into InputEvents posted to eventSink. Each of them returns
 * early until eventSink is set and the session reports it is connected. The fields settings,
 * worker, localSurface, swapButtons and panPending are shared across these calls. stopRemoting
 * shuts the worker down and clears it, so a later changeSize does nothing.
 */
package org.privitra;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.common.util.DelayedTask;
import app.common.util.ResUtil;
import client.protocol.rdp.RdpSession;
import client.protocol.rdp.config.RdpSettings;

import java.io.InputStream;

public class RdpView extends RdpViewBase {
    LocalSurface localSurface = null;
    EventSink eventSink;
    RdpSession session = null;
    RdpSettings settings;
    /**
     * Set by mouseDown and cleared by mouseMove. mouseUp reads it to decide whether to try
     * panIfNearEdge.
     */
    private boolean panPending;
    private RemoteWorker worker = null;
    KeyboardLayout keyboardLayout;
    TouchHandler touchHandler;
    private boolean touchEnabled;

    /**
     * Decoded from bit 0x1000 of the options word in startRemoting. It decides which flag values
     * the left and right mouse methods send.
     */
    private boolean swapButtons;


    
    @Override protected final void startRemoting() {
        Log.i("REMOTE", "RDP start remoting...");
        Bundle bundle = activity.getIntent().getExtras();
        RdpSettings s = settings;
        // The default -999 means the extras carry no saved connection id, so server, port, user,
        // password, colour and options are read straight from the extras.
        long connId = bundle.getLong("id", -999L);
        int options;
        // The view's current size is copied before either branch, so both sources connect at the
        // same size.
        s.width = width;
        s.height = height;
        if (connId == -999L) {
            s.server = bundle.getString("server");
            String port = bundle.getString("port");
            if (port != null) {
                // A missing port extra leaves s.port at whatever RdpSettings already holds. User
                // and password follow the same rule below.
                s.port = Integer.parseInt(port);
            }
            String userName = bundle.getString("user");
            if (userName != null) {
                s.user = userName;
            }
            String password = bundle.getString("password");
            if (password != null) {
                s.password = password;
            }
            // The colour depth defaults to 16 when the extra is absent.
            s.setColorDepth(bundle.getInt("color", 16));
            // Bit 0x01 of the options turns sound on and bit 0x1000 selects swapButtons; both
            // branches decode the same bits.
            options = bundle.getInt("options", 0);
            s.soundEnabled = ((options & 0x01) != 0);
        } else {
            Context context = activity.getApplicationContext();
            ConnectionStore store = ConnectionStore.getInstance(context);
            store.open();
            // The saved row is looked up by id. Port and sound are read by column name, and the
            // other fields are read through ConnectionStore helpers.
            Cursor cursor = store.getConnection(connId);
            s.server = ConnectionStore.getHost(cursor);
            String port = cursor.getString(cursor.getColumnIndex("port"));
            if (port != null) {
                s.port = Integer.parseInt(port);
            }
            String userName = ConnectionStore.getUser(cursor);
            if (userName != null) {
                s.user = userName;
            }
            String password = ConnectionStore.getPassword(cursor);
            if (password != null) {
                s.password = password;
            }
            s.setColorDepth(ConnectionStore.getColor(cursor));
            // The "sound" column holds the whole options word. For example, 0x1001 turns sound on
            // here and also sets swapButtons below.
            options = cursor.getInt(cursor.getColumnIndex("sound"));
            s.soundEnabled = ((options & 0x01) != 0);
            cursor.close();
        }
        // This is evaluated after both branches, so either source can set swapButtons.
        swapButtons = ((options & 0x1000) != 0);

        // A shell starting with "||" names a RemoteApp program: the value moves to remoteAppProgram,
        // the working directory is saved in remoteAppWorkingDir, and shell and workingDir are cleared.
        if (s.shell!=null&&s.shell.startsWith("||")){
        	s.remoteApp=true;
        	s.remoteAppProgram=s.shell;
        	s.remoteAppWorkingDir=s.workingDir;
        	s.workingDir="";
        	s.shell="";
        }else{
        	s.remoteApp=false;
        }
        Log.w("RDP","width = " + s.width + " height " + s.height + " leagacyMode ="+s.legacyMode);
        // load keyboard layout
        int layoutId = (int) s.keyboardLayoutId;
        // The layout is a raw resource named "k" plus the id, so id 1031 looks up k1031. A result
        // of 0 means there is no such resource, which marks the default layout and falls back to
        // k1033.
        int resId = ResUtil.getIdentifier(activity, "raw", "k" + layoutId);
        KeyLayout.useDefaultLayout = (resId == 0);
        if (resId == 0) {
            resId = ResUtil.getIdentifier(activity, "raw", "k1033");
        }
        Log.i("REMOTE", "kdb layout:" + layoutId + " resId:" + resId + " hasFile:" + !KeyLayout.useDefaultLayout);
        InputStream ins = getContext().getResources().openRawResource(resId);
        KeyLayout.load(ins);
        // For these three ids the layout file has already been loaded. The id is then reset to 0
        // and raw key input is switched on.
        if (layoutId == 99997 || layoutId == 99998 || layoutId == 99999) {
            settings.keyboardLayoutId = 0L;
            rawKeyInput = true;
        }
        try {
            Bitmap bitmap;
            // A square bitmap takes the larger side, so an 800x480 view gets an 800x800 bitmap.
            if (squareBitmap) {
                bitmap = createBitmap(Math.max(width, height), Math.max(width, height),
                        Bitmap.Config.RGB_565, activity);
            } else {
                bitmap = createBitmap(width, height,
                        Bitmap.Config.RGB_565, activity);
            }
            this.bitmap = bitmap;
            localSurface = new LocalSurface(bitmap, width, height, this, settings);
            // prepare connection

            Log.i("RDP", "init local surface.... server=" +
                    settings.server +
                    " port" + settings.port +
                    " width=" +
                    width +
                    " height=" +
                    height +
                    " cache enabled=" + isDrawingCacheEnabled());

        } catch (Throwable t) {
            // Any Throwable, including an OutOfMemoryError from the bitmap, releases the surface,
            // shows the error and finishes the activity. The return means no worker is started.
            t.printStackTrace();
            releaseSurface();
            activity.showToast(errorMessage(t));
            activity.finish();
            return;
        }
        Log.i("REMOTE", "credSSP:" + settings.credSspMode);
        boolean askUserCred = false;
        // A prompt is needed only in credSSP mode 1 when the user or the password is null or
        // empty. Every other case connects with the credentials it already has.
        if (settings.credSspMode == 1 && ((settings.user == null) || (settings.user.length() == 0)
                || ((settings.password == null) || (settings.password.length() == 0)))) {
            askUserCred = true;
        }
        if (askUserCred) {
            // The array order (user, password, domain) is the order onCredentials reads it back.
            activity.showKeyList(new String[] { settings.user, settings.password, settings.domain });
        } else {
            // The worker starts here only when no prompt was needed. Otherwise onCredentials
            // starts it.
            worker = new RemoteWorker(this, null);
            worker.start();
        }

    }
    
    public RdpView(Context context) {
        this(context, null);
    }

    public RdpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the buffer size from a string preference that defaults to "6" and raises it to at
     * least 6. "3" gives 6, while "10" stays 10.
     */
    public RdpView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        Log.i("RDP", "start rdp view...");
        settings = new RdpSettings();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        settings.bufferSize = Integer.parseInt(prefs.getString("buffer_size_pref", "6"));
        if (settings.bufferSize < 6) {
            settings.bufferSize = 6;
        }
    }

    /**
     * Hands the position to the on-screen keyboard when it is close to the view size,
     * otherwise pans the picture after a delay.
     * 
     * @param lastX last x position
     * @param lastY last y position
     * @param moved whether a delayed pan should be started
     */
    final void panIfNearEdge(int lastX, int lastY, boolean moved) {
        // Both coordinates are measured against viewSize. With viewSize 480, a point at (470, 475)
        // gives dX 10 and dY 5, both under 15, so the keyboard takes the touch. Otherwise a pan
        // starts after 999 ms, but only when moved is true.
        int dX = Math.abs(viewSize - lastX), dY = Math.abs(viewSize - lastY);
        if (dX < 15 && dY < 15) {
            KeyboardLayout.handleTouch(lastX, lastY);
        } else if (moved) {
            new DelayedTask(999L, new PanAction(this, lastX, lastY), false).start();
        }
    }

    /**
     * Builds a type-0 event that carries the key in x. pressKey uses flags 0 and releaseKey uses
     * 49152.
     */
    private void sendKey(int flags, int key) {
        InputEvent event = new InputEvent(this, 0, null);
        event.flags = flags;
        event.x = key;
        eventSink.post(event);
    }

    /** @return true if connected, else false */
    private final boolean isConnected() {
        // A null session counts as disconnected.
        return session != null && session.isConnected();
    }



    @Override
    public final int adjustScale(int rdpResult, int lastResult, int scaleFactor) {
        // rdpResult and scaleFactor are ignored, so the scale stays at lastResult.
        return lastResult;
    }

    @Override
    public void onMenuAction(int action) {
        // Only action 3 is handled, and it calls KeyboardLayout.show with false.
        if (action == 3) {
            KeyboardLayout.show(false);
        }
    }

    @Override
    public final void mouseUp(int x, int y) {
        if (eventSink == null) {
            // The event sink is not connected
            return;
        }
        if (!isConnected()) {
            return;
        }
        // Posts the button-release event, which is the mouseDown flag value without 0x8000.
        InputEvent event = new InputEvent(this, 1, null);
        event.type = 32769;
        // With swapButtons set, the left and right buttons swap flag values; rightMouseDown and
        // rightMouseUp use the opposite pair.
        event.flags = swapButtons ? 8192 : 4096;
        event.x = x;
        event.y = y;
        eventSink.post(event);
        // panPending survives only when no mouseMove came between the press and this release.
        if (panPending) {
            panIfNearEdge(x, y, true);
        }
    }

    @Override
    public final void mouseMove(int x, int y, boolean drag, int button) {
        if (!isConnected()) {
            return;
        }
        if (eventSink == null) {
            // The event sink is not connected
            return;
        }
        // The secondary button selects 10240 and any other button selects 2048. drag is not used.
        int rightClick = (button == MotionEvent.BUTTON_SECONDARY) ? 10240 : 2048;
        InputEvent event = new InputEvent(this, 1, null);
        event.type = 32769;
        event.flags = rightClick;
        event.x = x;
        event.y = y;
        eventSink.post(event);
        // Any move clears panPending, so a release after a drag does not call panIfNearEdge.
        panPending = false;
    }

    @Override
    public void mouseWheel(boolean down, int x, int y) {
        if (eventSink == null) {
            // The event sink is not connected
            return;
        }
        if (!isConnected()) {
            return;
        }
        InputEvent event = new InputEvent(this, 1, null);
        event.type = 32769;
        event.x = x;
        event.y = y;
        // Wheel down posts 904 and wheel up posts 632, both at the given position.
        event.flags = down ? 904 : 632;
        eventSink.post(event);
    }

    /**
     * The deferred second half of startRemoting. It takes user, password and domain from indexes
     * 0, 1 and 2 and starts the worker.
     */
    @Override void onCredentials(String[] credentials) {
        settings.user = credentials[0];
        settings.password = credentials[1];
        settings.domain = credentials[2];
        worker = new RemoteWorker(this, null);
        worker.start();
    }

    @Override
    public final void mouseDown(int x, int y) {
        if (eventSink == null) {
            // The event sink is not connected
            return;
        }
        if (!isConnected()) {
            return;
        }
        // Moves the pointer to the press point first, and this also clears panPending before it is
        // set below.
        mouseMove(x, y, false, 0);
        InputEvent event = new InputEvent(this, 1, null);
        event.type = 32769;
        // 0x8000 marks the press. With swapButtons false the flags are 4096 | 0x8000 = 36864.
        event.flags = (swapButtons ? 8192 : 4096) | 0x8000;
        event.x = x;
        event.y = y;
        eventSink.post(event);
        // mouseUp pans only when no move clears this before the release.
        panPending = true;
    }

    /** Maps an Android key code to a keyboard scan code, 0 if there is none. */
    @Override
    public final int mapKeyCode(int keycode) {
        // Returns the code from the first matching case. Both keys in a pair, such as left and
        // right Ctrl, give the same value.
        int scanCode = 0;
        switch (keycode) {
        case KeyEvent.KEYCODE_UNKNOWN:
        case KeyEvent.KEYCODE_SEARCH:
        case KeyEvent.KEYCODE_META_LEFT:
            scanCode = 219;
            break;
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_CLEAR:
        case KeyEvent.KEYCODE_ESCAPE:
            scanCode = 1;
            break;
        case 10000:
            scanCode = 41;
            break;
        case 10018:
            scanCode = 183;
            break;
        case KeyEvent.KEYCODE_SCROLL_LOCK:
            scanCode = 70;
            break;
        case KeyEvent.KEYCODE_FORWARD_DEL:
            scanCode = 211;
            break;
        case KeyEvent.KEYCODE_CTRL_LEFT:
        case KeyEvent.KEYCODE_CTRL_RIGHT:
            scanCode = 29;
            break;
        case KeyEvent.KEYCODE_MOVE_HOME:
            scanCode = 199;
            break;
        case KeyEvent.KEYCODE_MOVE_END:
            scanCode = 207;
            break;
        case KeyEvent.KEYCODE_INSERT:
            scanCode = 210;
            break;
        case KeyEvent.KEYCODE_F1:
            scanCode = 59;
            break;
        case KeyEvent.KEYCODE_F2:
            scanCode = 60;
            break;
        case KeyEvent.KEYCODE_F3:
            scanCode = 61;
            break;
        case KeyEvent.KEYCODE_F4:
            scanCode = 62;
            break;
        case KeyEvent.KEYCODE_F5:
            scanCode = 63;
            break;
        case KeyEvent.KEYCODE_F6:
            scanCode = 64;
            break;
        case KeyEvent.KEYCODE_F7:
            scanCode = 65;
            break;
        case KeyEvent.KEYCODE_F8:
            scanCode = 66;
            break;
        case KeyEvent.KEYCODE_F9:
            scanCode = 67;
            break;
        case KeyEvent.KEYCODE_F10:
            scanCode = 68;
            break;
        case KeyEvent.KEYCODE_F11:
            scanCode = 87;
            break;
        case KeyEvent.KEYCODE_F12:
            scanCode = 88;
            break;
        case KeyEvent.KEYCODE_MENU:
            scanCode = 221;
            break;
        case KeyEvent.KEYCODE_BREAK:
            scanCode = 157;
            break;
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
            scanCode = 28;
            break;
        case KeyEvent.KEYCODE_DEL:
            scanCode = 14;
            break;
        case KeyEvent.KEYCODE_PAGE_UP:
        // The volume keys give the same codes as Page Up and Page Down.
        case KeyEvent.KEYCODE_VOLUME_UP:
            scanCode = 201;
            break;
        case KeyEvent.KEYCODE_PAGE_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            scanCode = 209;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            scanCode = 200;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            scanCode = 208;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            scanCode = 203;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            scanCode = 205;
            break;
        case KeyEvent.KEYCODE_ALT_LEFT:
        case KeyEvent.KEYCODE_ALT_RIGHT:
            scanCode = 56;
            break;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            scanCode = 42;
            break;
        case KeyEvent.KEYCODE_TAB:
            scanCode = 15;
            break;
        case KeyEvent.KEYCODE_SPACE:
            scanCode = 57;
            break;
        case KeyEvent.KEYCODE_CAPS_LOCK:
            scanCode = 58;
            break;
        case KeyEvent.KEYCODE_META_RIGHT:
            scanCode = 220;
            break;
        case KeyEvent.KEYCODE_NUM_LOCK:
            scanCode = 69;
            break;
        case KeyEvent.KEYCODE_NUMPAD_0:
            scanCode = 82;
            break;
        case KeyEvent.KEYCODE_NUMPAD_1:
            scanCode = 79;
            break;
        case KeyEvent.KEYCODE_NUMPAD_2:
            scanCode = 80;
            break;
        case KeyEvent.KEYCODE_NUMPAD_3:
            scanCode = 81;
            break;
        case KeyEvent.KEYCODE_NUMPAD_4:
            scanCode = 75;
            break;
        case KeyEvent.KEYCODE_NUMPAD_5:
            scanCode = 76;
            break;
        case KeyEvent.KEYCODE_NUMPAD_6:
            scanCode = 77;
            break;
        case KeyEvent.KEYCODE_NUMPAD_7:
            scanCode = 71;
            break;
        case KeyEvent.KEYCODE_NUMPAD_8:
            scanCode = 72;
            break;
        case KeyEvent.KEYCODE_NUMPAD_9:
            scanCode = 73;
            break;
        case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
            scanCode = 53;
            break;
        case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
            scanCode = 55;
            break;
        case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            scanCode = 74;
            break;
        case KeyEvent.KEYCODE_NUMPAD_ADD:
            scanCode = 78;
            break;
        case KeyEvent.KEYCODE_NUMPAD_DOT:
            scanCode = 83;
            break;
        case KeyEvent.KEYCODE_NUMPAD_COMMA:
            scanCode = 51;
            break;
        case KeyEvent.KEYCODE_NUMPAD_EQUALS:
            scanCode = 13;
            break;
        }

        // Any key code not listed, such as a letter key, returns 0.
        return scanCode;
    }

    @Override
    protected void stopRemoting() {
        // Drawing stops even when no worker is running.
        setDrawing(false);
        if (worker == null) {
            // worker is already stopped
            return;
        }
        // Clearing worker after shutdown makes a second stopRemoting return at the null check.
        worker.shutdown();
        worker = null;
    }

    @Override protected boolean sendKeyUp(int keycode) {
        // In legacy mode key-up events are never sent, and false is returned to the caller.
        if (settings.legacyMode) {
            return false;
        }
        if (!isConnected() || eventSink == null) {
            return false;
        }
        // A type-2 event carries the code in keyCode, unlike sendKey, which uses x.
        InputEvent event = new InputEvent(this, 2, null);
        event.keyCode = keycode;
        eventSink.post(event);
        return true;
    }

    @Override
    public void changeSize(int width, int height) {
        // Resizing needs both a running worker and a surface, so it is ignored before
        // startRemoting and after stopRemoting.
        if (worker != null) {
            // Resizing is skipped for a RemoteApp; the remote side is resized before the local
            // surface.
            if (localSurface != null && !settings.remoteApp) {
                worker.resize(width, height);
                localSurface.setSize(width, height);
            }
        }
    }

    @Override
    public void pressKey(int key) {
        if (!isConnected()) {
            return;
        }
        // 29 and 56 are the codes mapKeyCode gives for Ctrl and Alt, sent before the key itself.
        if (ctrlDown) {
            sendKey(0, 29);
        }
        if (altDown) {
            sendKey(0, 56);
        }
        sendKey(0, key);
    }

    @Override
    public final void rightMouseDown(int x, int y) {
        if (eventSink == null) {
            // The event sink is not connected
            return;
        }
        if (!isConnected()) {
            return;
        }
        // Works like mouseDown with the opposite flag pair, but it does not set panPending.
        mouseMove(x, y, false, 0);
        InputEvent event = new InputEvent(this, 1, null);
        event.type = 32769;
        event.flags = (swapButtons ? 4096 : 8192) | 0x8000;
        event.x = x;
        event.y = y;
        eventSink.post(event);
    }

    @Override
    public void releaseKey(int keyCode) {
        if (!isConnected()) {
            return;
        }
        // Releases happen in the reverse order of pressKey: the key, then Alt, then Ctrl.
        sendKey(49152, keyCode);
        if (altDown) {
            sendKey(49152, 56);
        }
        if (ctrlDown) {
            sendKey(49152, 29);
        }
    }

    @Override
    public final void rightMouseUp(int x, int y) {
        if (eventSink == null) {
            // The event sink is not connected
            return;
        }
        if (!isConnected()) {
            return;
        }
        InputEvent event = new InputEvent(this, 1, null);
        event.type = 32769;
        // This is the rightMouseDown flag value without 0x8000.
        event.flags = swapButtons ? 4096 : 8192;
        event.x = x;
        event.y = y;
        eventSink.post(event);
    }

    @Override
    protected void disposeSurface() {
        // The field is nulled even after a release, so a second call does nothing.
        if (localSurface != null) {
            localSurface.release();
        }
        localSurface = null;
    }

    public void onReady() {
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // When enabled with a handler, every touch event is consumed here and never reaches the
        // base class.
        if (touchEnabled && touchHandler != null) {
            touchHandler.handle(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void finishActivity() {
        // Once activity is null nothing is reported. Otherwise status 1 is passed to notifyStatus.
        if (activity == null) {
            //activity already finished
            return;
        }
        activity.notifyStatus(1);
    }


    @Override
    public void refresh() {
        // Only RemoteApp sessions rebuild the surface; a failed rebuild is logged and the refresh
        // still runs.
        if (settings.remoteApp) {
            if (localSurface != null) {
                try {
                    // The surface is rebuilt at the view's current width and height.
                    localSurface.recreate(width, height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.refresh();
    }

    
}
