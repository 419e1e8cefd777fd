/*
 * Runs a remote desktop session inside an Android view. The constructor creates the connection
 * settings and takes the buffer size from preferences. startRemoting fills in the rest of the
 * settings from intent extras or a saved server record, loads a key map, builds a bitmap-backed
 * SurfaceRenderer and, only if that succeeds, starts a ReceiverThread. Key, text, pointer and
 * wheel input becomes InputAction objects posted to inputQueue, and only while the connection
 * reports it is connected. stopRemoting and releaseSurface take down the receiver thread and the
 * renderer.
 */
package com.privitra;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.privitra.task.DelayedTask;
import com.privitra.util.resource.ResourceUtils;

import java.io.InputStream;

public class RdpView extends AbstractRemoteView {
	/**
	 * Created by createSurface and set back to null by releaseSurface, so resizeDesktop and
	 * refresh check it for null first.
	 */
	SurfaceRenderer surfaceRenderer = null;

	rdp.client.core.cache.FileCache fileCache = null;

	/**
	 * Holds the buffer size from the constructor; startRemoting fills in every other value before
	 * the surface and receiver thread exist.
	 */
	rdp.client.core.settings.ConnectionSettings settings;

	private Context context;

	/**
	 * A null connection counts as not connected in isConnected, so input sent before one exists is
	 * dropped.
	 */
	rdp.client.core.RdpConnection connection = null;
	
	SessionHandler sessionHandler;

	private ReceiverThread receiverThread = null;
	
	TouchHandler touchHandler;
	
	InputQueue inputQueue;
	
	private boolean touchEnabled;
	
	public RdpView(Context context) {
		this(context, null);
	}

	public RdpView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The preference is stored as a string with a default of "6" and is raised to at least 6; "4"
	 * gives 6 and "10" gives 10. A value that is not a number makes parseInt throw here.
	 */
	public RdpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		logger.info("start rdp view...");
		settings = new rdp.client.core.settings.ConnectionSettings();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int bufSize = Integer.parseInt(preferences.getString("buffer_size_pref", "6"));
		settings.bufferSize = (bufSize < 6) ? 6 : bufSize;
	}
	public void setFileCache(rdp.client.core.cache.FileCache fileCache) {
		this.fileCache = fileCache;
	}


	@Override
	public final void prepare() { }
	/**
	 * Returns false on any Throwable, after cleaning up, showing the error and finishing the
	 * activity, so startRemoting then starts no receiver thread.
	 */
	private boolean createSurface() {
		try {
			// a square bitmap lets the view rotate without reallocating
			if (rotatable) {
				int max = (screenWidth > screenHeight) ? screenWidth : screenHeight;
				bitmap = Bitmap.createBitmap(max, max, Bitmap.Config.RGB_565);
			} else {
				bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			}
			surfaceRenderer = new SurfaceRenderer(bitmap, screenWidth, screenHeight, this, settings);
			
			logger.info("init local surface.... server=" + settings.server 
					+ " port" + settings.port 
					+ " width=" + screenWidth + " height=" + screenHeight
					+ " cache enabled=" + isDrawingCacheEnabled());
			
			return true;
		} catch (Throwable ex) {
			ex.printStackTrace();
			cleanUp();
			activity.showError(getErrorMessage(ex));
			activity.finish();
		}
		return false;
	}
	
	@Override
	protected final void startRemoting() {
		Log.i("REMOTE", "RDP start remoting...");
		
		// Keeps the option bits so wideCursorMode can be read after either branch below.
		int options = 0;
		settings.width = screenWidth;
		settings.height = screenHeight;

		// An id of -999 means no saved server was chosen, so connection details come from the
		// intent extras; any other id is looked up in ServerDatabase.
		long id = activity.getIntent().getExtras().getLong("id", -999);
		if (id == -999) {
			settings.server = activity.getIntent().getExtras().getString("server");
			String port = activity.getIntent().getExtras().getString("port");
			// Port, user and password are set only when present, so the settings' existing values
			// stay as they are otherwise.
			if (port != null) settings.port = Integer.parseInt(port);
			String user = activity.getIntent().getExtras().getString("user");
			if (user != null) settings.user = user;
			String password = activity.getIntent().getExtras().getString("password");
			if (password != null)settings.password = password;

			int color = activity.getIntent().getExtras().getInt("color", 16);
			settings.setColorDepth(color);

			options = activity.getIntent().getExtras().getInt("options", 0);
			// Bit 1 of the options turns on consoleSession in both branches.
			settings.consoleSession = (options & 1) != 0;
		} else {
			ServerDatabase servers = ServerDatabase.getInstance(activity.getApplicationContext());
			servers.open();
			Cursor c = servers.getServer(id);
			settings.server = ServerDatabase.getHost(c);
			String port = ServerDatabase.getPort(c);
			if (port != null) settings.port = Integer.parseInt(port);

			String user = ServerDatabase.getUser(c);
			if (user != null) settings.user = user;

			String password = ServerDatabase.getPassword(c);
			if (password != null) settings.password = password;

			// The cursor is closed only after every column has been read, because each getter
			// reads from it.
			settings.setColorDepth(ServerDatabase.getColor(c));

			options = ServerDatabase.getOptions(c);
			settings.consoleSession = (options & 1) != 0;

			c.close();

		}
		// Bit 0x1000 swaps which button flag the left and right button methods send.
		wideCursorMode = (options & 0x1000) != 0;
		// a shell starting with "||" names a RemoteApp program
		if (settings.shell != null && settings.shell.startsWith("||")) {
			settings.remoteApp = true;
			settings.remoteAppProgram = settings.shell;
			settings.remoteAppWorkingDir = settings.workingDir;
			settings.workingDir = "";
			settings.shell = "";
		} else {
			settings.remoteApp = false;
		}
		logger.debug("width = " + settings.width + " height " + settings.height + " leagacyMode =" + settings.legacyMode);
		 // Looks up the raw resource named "k" plus the layout number, for example "k1040" for
		 // layout 1040, and falls back to "k1033" when it does not exist, recording the miss in
		 // KeyMap.missingLayout.
		 int layout = (int) settings.keyboardLayout;
		 int kResId = ResourceUtils.getIdentifier(activity, "raw", "k" + layout);
		 if(kResId == 0)  KeyMap.missingLayout = true;
		 else KeyMap.missingLayout = false;
		 if(kResId == 0)     
		    {         
		     kResId = ResourceUtils.getIdentifier(activity, "raw", "k1033");     
		    }
		 Log.i("REMOTE", "kdb layout:" + layout + " resId:" +kResId + " hasFile:" + !KeyMap.missingLayout) ;
		 InputStream inputStream = getContext().getResources().openRawResource(kResId);
		 KeyMap.load(inputStream);
		 // These three layout numbers are not sent as a layout: keyboardLayout becomes 0 and
		 // KEYBOARD_SWITCH_ON is turned on instead.
		 if(layout == 99999 || layout == 99998 || layout == 99997) {
		     settings.keyboardLayout = 0;
		     KEYBOARD_SWITCH_ON = true;
		 }
		 rdp.client.core.settings.ConnectionSettings.logger = logger;
		 
		// The receiver thread is started only after the renderer exists.
		if (createSurface()) {
			receiverThread = new ReceiverThread(this, (byte) 0);
			receiverThread.start();
		}
	}
	
	private final boolean isConnected() {
		return connection != null && connection.isConnected();
	}
	
	
	@Override
	public final void sendKeyDown(int scanCode) {
		// Modifier presses go out before the key itself, so the server sees, for example, ctrl
		// held and then C pressed.
		if (isConnected()) {
			// 29 = left control, 56 = left alt
			if (ctrlPressed) sendKeyEvent(0, 29);
			if (altPressed) sendKeyEvent(0, 56);
			sendKeyEvent(0, scanCode);
			
		}
	}
	
	@Override
	public final void sendKeyUp(int scanCode) {
		// Releases go out in the reverse order of sendKeyDown: the key first, then alt, then ctrl.
		if (isConnected()) {
			// 49152 marks a key release
			sendKeyEvent(49152, scanCode);
			if (altPressed) sendKeyEvent(49152, 56);
			if (ctrlPressed) sendKeyEvent(49152, 29);
			
		}
	}
	
	/**
	 * Key actions use the second InputAction argument 0, pointer actions use 1 and Unicode actions
	 * use 2.
	 */
	private void sendKeyEvent(int flags, int scanCode) {
		InputAction action = new InputAction(this, 0, (byte) 0); 
		action.flags = flags;
		action.param1 = scanCode;
		inputQueue.post(action);
	}
	

	@Override
	protected final void stopRemoting() {
		setConnected(false);
		if (receiverThread != null){
			receiverThread.shutdown();
			receiverThread = null;
		}
	}
	
	@Override
	public final int toScanCode(final int keycode) {
		// Key codes that are not listed return 0. Several keys share a scan code, such as volume
		// up and page up, which both give 201.
		int scanCode = 0;
		switch (keycode) {
			
			case KeyEvent.KEYCODE_ESCAPE:		scanCode = 1;	break;
			case KeyEvent.KEYCODE_CLEAR:		scanCode = 1;	break;
			case KeyEvent.KEYCODE_FORWARD_DEL:	scanCode = 211;	break;
			case KeyEvent.KEYCODE_CTRL_LEFT:	scanCode = 29;	break;
			case KeyEvent.KEYCODE_CTRL_RIGHT:	scanCode = 29;	break;
			case KeyEvent.KEYCODE_SCROLL_LOCK:	scanCode = 70;	break;
			case KeyEvent.KEYCODE_META_LEFT:	scanCode = 219;	break;
			case KeyEvent.KEYCODE_META_RIGHT:	scanCode = 220;	break;
			case KeyEvent.KEYCODE_MOVE_HOME:	scanCode = 199;	break;
			case KeyEvent.KEYCODE_MOVE_END:		scanCode = 207;	break;
			case KeyEvent.KEYCODE_INSERT:		scanCode = 210;	break;
			case KeyEvent.KEYCODE_F1:			scanCode = 59;	break;
			case KeyEvent.KEYCODE_F2:			scanCode = 60;	break;
			case KeyEvent.KEYCODE_F3:			scanCode = 61;	break;
			case KeyEvent.KEYCODE_F4:			scanCode = 62;	break;
			case KeyEvent.KEYCODE_F5:			scanCode = 63;	break;
			case KeyEvent.KEYCODE_F6:			scanCode = 64;	break;
			case KeyEvent.KEYCODE_F7:			scanCode = 65;	break;
			case KeyEvent.KEYCODE_F8:			scanCode = 66;	break;
			case KeyEvent.KEYCODE_F9:			scanCode = 67;	break;
			case KeyEvent.KEYCODE_F10:			scanCode = 68;	break;
			case KeyEvent.KEYCODE_F11:			scanCode = 87;	break;
			case KeyEvent.KEYCODE_F12:			scanCode = 88;	break;
			// key codes above the platform range come from the app's own keyboard
			case 10000:							scanCode = 41;	break;
			case 10018:							scanCode = 183;	break;
			case KeyEvent.KEYCODE_DPAD_UP:		scanCode = 200;	break;
			case KeyEvent.KEYCODE_DPAD_DOWN:	scanCode = 208;	break;
			case KeyEvent.KEYCODE_DPAD_LEFT:	scanCode = 203;	break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	scanCode = 205;	break;
			case KeyEvent.KEYCODE_DPAD_CENTER:	scanCode = 28;	break;
			case KeyEvent.KEYCODE_ENTER:		scanCode = 28;	break;
			case KeyEvent.KEYCODE_VOLUME_UP:	scanCode = 201;	break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:	scanCode = 209;	break;
			case KeyEvent.KEYCODE_ALT_LEFT:		scanCode = 56;	break;
			case KeyEvent.KEYCODE_ALT_RIGHT:	scanCode = 56;	break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:	scanCode = 42;	break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:	scanCode = 42;	break;
			case KeyEvent.KEYCODE_TAB:			scanCode = 15;	break;
			case KeyEvent.KEYCODE_SPACE:		scanCode = 57;	break;
			case KeyEvent.KEYCODE_DEL:			scanCode = 14;	break;
			case KeyEvent.KEYCODE_MENU:			scanCode = 221;	break;
			case KeyEvent.KEYCODE_PAGE_UP:		scanCode = 201;	break;
			case KeyEvent.KEYCODE_PAGE_DOWN:	scanCode = 209;	break;
			case KeyEvent.KEYCODE_CAPS_LOCK:	scanCode = 58;	break;
			case KeyEvent.KEYCODE_BREAK:		scanCode = 157;	break;
			case KeyEvent.KEYCODE_NUM_LOCK:		scanCode = 69;	break;
			case KeyEvent.KEYCODE_NUMPAD_0:		scanCode = 82;	break;
			case KeyEvent.KEYCODE_NUMPAD_1:		scanCode = 79;	break;
			case KeyEvent.KEYCODE_NUMPAD_2:		scanCode = 80;	break;
			case KeyEvent.KEYCODE_NUMPAD_3:		scanCode = 81;	break;
			case KeyEvent.KEYCODE_NUMPAD_4:		scanCode = 75;	break;
			case KeyEvent.KEYCODE_NUMPAD_5:		scanCode = 76;	break;
			case KeyEvent.KEYCODE_NUMPAD_6:		scanCode = 77;	break;
			case KeyEvent.KEYCODE_NUMPAD_7:		scanCode = 71;	break;
			case KeyEvent.KEYCODE_NUMPAD_8:		scanCode = 72;	break;
			case KeyEvent.KEYCODE_NUMPAD_9:		scanCode = 73;	break;

			case KeyEvent.KEYCODE_NUMPAD_DIVIDE:	scanCode = 53;	break;
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:	scanCode = 55;	break;
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:	scanCode = 74;	break;
			case KeyEvent.KEYCODE_NUMPAD_ADD:		scanCode = 78;	break;
			case KeyEvent.KEYCODE_NUMPAD_DOT:		scanCode = 83;	break;
			case KeyEvent.KEYCODE_NUMPAD_COMMA:		scanCode = 51;	break;
			case KeyEvent.KEYCODE_NUMPAD_ENTER:		scanCode = 28;	break;
			case KeyEvent.KEYCODE_NUMPAD_EQUALS:	scanCode = 13;	break;
				
		}
		
		return scanCode;
	}
	
	@Override
	public final int translateKey(final int keyCode) {
		return keyCode;
	}
	
	// pointer flags: 0x8000 = down, 4096 = button 1, 8192 = button 2
	@Override
	public final void leftButtonDown(int x, int y) {
		// Moves the pointer to the press point first so the press happens there. mouseMove clears
		// cursorMoved, so it is set to true after the move.
		if (inputQueue != null && isConnected()) {
			mouseMove(x, y, 0);
			InputAction action = new InputAction(this, 1, (byte) 0);
        	
			action.eventType = 32769;
			// In wideCursorMode the two button flags trade places, so this press is sent as button
			// 2.
			action.flags = ((wideCursorMode ? 8192 : 4096) | 0x8000);
			action.param1 = x;
			action.param2 = y;
			
			inputQueue.post(action);
			cursorMoved = true;
		}
	}

	private boolean cursorMoved;
	private boolean wideCursorMode;
	@Override
	public final void leftButtonUp(int x, int y) {
		if (inputQueue != null && isConnected()) {
			InputAction action = new InputAction(this, 1, (byte) 0);
			action.eventType = 32769;
			// No pressed bit here, which makes this a release of the same button that
			// leftButtonDown pressed.
			action.flags = wideCursorMode ? 8192 : 4096;
			action.param1 = x;
			action.param2 = y;
			
			inputQueue.post(action);
			
			
			// cursorMoved stays true only when no mouseMove came between the press and this
			// release.
			if (cursorMoved) moveCursorOrScroll(x, y, true);
			
		}
	}

	/**
	 * Does nothing when both axes are within 15 pixels of lastTouch. Otherwise, if checkForDrag is
	 * set, it starts a DelayedMoveTask after 999 ms; with lastTouch 100, x 110 and y 120, dy is
	 * 20, so the task starts.
	 */
	private void moveCursorOrScroll(int x, int y, boolean checkForDrag) {
		
		int dx = Math.abs(lastTouch - x);
		int dy = Math.abs(lastTouch - y);
		
		if (dx < 15 && dy < 15) {
			// too close to the touch-down point
		} else if (checkForDrag) 
			new DelayedTask(999L, new DelayedMoveTask(this, x, y), false).start();
	}

	@Override
	public final void rightButtonDown(int x, int y) {
		if (inputQueue != null && isConnected()) {
			// Like leftButtonDown, but with the button flags the other way round and without
			// setting cursorMoved.
			mouseMove(x, y, 0);
			InputAction action = new InputAction(this, 1, (byte) 0);
			action.eventType = 32769;
			action.flags = ((wideCursorMode ? 4096 : 8192) | 0x8000);
			action.param1 = x;
			action.param2 = y;
			inputQueue.post(action);
		}
	}

	@Override
	public final void rightButtonUp(int x, int y) {
		if (inputQueue != null && isConnected()) {
			InputAction action = new InputAction(this, 1, (byte) 0);
			action.eventType = 32769;
			action.flags = wideCursorMode ? 4096 : 8192;
			action.param1 = x;
			action.param2 = y;
			inputQueue.post(action);
		}
		
	}
	@Override
	public final void mouseMove(int x, int y, int button) {
		if (isConnected() && inputQueue != null) {
			// 2048 = move, 10240 = move with button 2
			int buttonF = button == 2 ? 10240 : 2048;
			InputAction action = new InputAction(this, 1, (byte) 0); 
			action.eventType = 32769;
			action.flags = buttonF;
			action.param1 = x;
			action.param2 = y;
			inputQueue.post(action);
			// Clears the flag so that a release after a drag does not start a delayed move.
			cursorMoved = false;
		}
	}
	@Override
	protected final void releaseSurface() {
		if (surfaceRenderer != null) surfaceRenderer.release();
		surfaceRenderer = null;
	}
	@Override
	public final void mouseWheel(boolean pressed, int x, int y) {
		if (inputQueue != null && isConnected()) {
			
			InputAction action = new InputAction(this, 1, (byte) 0);
			action.eventType = 32769;
			action.param1 = x;
			action.param2 = y;
			// A pressed wheel sends 33664 and any other call sends 33408.
			if(pressed) action.flags = 33664;
			else action.flags = 33408;
			
			inputQueue.post(action);
		}
	}
	
	@Override
	protected final boolean sendUnicode(int unicode) {
		boolean handled = false;
		
		// Returns false in legacy mode or when not connected, so the caller can handle the
		// character another way.
		if (!settings.legacyMode && isConnected() && inputQueue != null) {
			InputAction action = new InputAction(this, 2, (byte) 0);
			action.unicode = unicode;
			inputQueue.post(action);
			handled = true;
		}
		return handled;
	}
	
	public final void notifyHost() {
		if (activity != null) {
			activity.notifyStatus(1);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		// Touch goes to touchHandler only when touch is enabled and a handler exists; otherwise
		// the base view handles it.
		if (touchEnabled && touchHandler != null) {
			touchHandler.onTouch(event);
			handled = true;
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}
	
	@Override
	public final void onStatus(final int status) {
		// Status 3 is the only one handled, and it makes the view controller inactive.
		if (status == 3) {
			viewController.setActive(false);
		}
	}

	@Override
	protected final void setControlsVisible(boolean isVisible) {
		// Hides the controls in RemoteApp mode or when a non-empty shell is set; with no settings,
		// isVisible is passed on as it is.
		super.setControlsVisible(settings == null ? isVisible : !(settings.remoteApp||settings.shell != null && settings.shell.length() > 0)&&isVisible);
	}
	
	@Override
	public final void resizeDesktop(int width, int height) {
		// Skipped in RemoteApp mode and before the surface and thread exist. The receiver thread
		// is resized before the renderer.
		if (receiverThread != null && surfaceRenderer != null && !settings.remoteApp) {
			receiverThread.resize(width, height);
			surfaceRenderer.resize(width, height);
		}
	}

	@Override
	public final void refresh() {
		// In RemoteApp mode the whole screen is redrawn first; an error there is printed and
		// super.refresh still runs.
		if (settings.remoteApp && surfaceRenderer!=null) {
			try {
				surfaceRenderer.redraw(screenWidth, screenHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.refresh();
	}
}
