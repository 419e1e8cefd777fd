/*
 * Hosts one remote-screen session: onCreate reads preferences and intent extras, picks a screen
 * orientation and a list of key names (from the extras or from ConnectionStore), builds the
 * RdpViewBase view, attaches a PcKeyController and a KeyHandler, and registers the activity in
 * ActionReceiver.openSessions. A cancelable progress dialog stays up until the view calls
 * hideProgress. The popup menu routes numeric item ids through handleOptionsItem. Key names such
 * as "CONTROL+ALT+DELETE" are turned into codes by keyCodeFor and pressed on the view. Layouts,
 * ids, strings and drawables are all looked up by name at run time with getIdentifier. cleanup,
 * run from onDestroy, shuts the view down and nulls it.
 */
package org.privitra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.Toast;

import java.util.ArrayList;

import common.util.text.Tokenizer;
import org.privitra.input.handler.KeyHandler;

/**
 * Shared state lives in the fields below. remoteView is set in onCreate and nulled in cleanup, and
 * most methods here dereference it directly, so they rely on being called between those two
 * points.
 */
public class RemoteActivity extends Activity implements RemoteCallbacks, KeyboardController {
	
	/**
	 * Assigned from the layout in onCreate and set to null by cleanup. setControlsVisible checks
	 * for null; most other uses do not.
	 */
	RdpViewBase remoteView = null;
	
	/**
	 * Non-empty entries of the tab-separated key list, kept in their original order. They become
	 * the items of dialog 3.
	 */
	String keyNames[];
	
	/**
	 * Created by onCreateDialog case 1. hideProgress and cleanup dismiss it, and only cleanup
	 * clears the reference.
	 */
	ProgressDialog progressDialog = null;
	
	private KeyHandler keyHandler;
	
	/**
	 * Comes from the "orientation" extra or from the stored connection. Only the values 4 and 2
	 * change the requested orientation in onCreate.
	 */
	public int orientation;
	
	/**
	 * True when the keyboard_pref preference is false, and also after toggleKeyboard(true). Only
	 * onCreate and toggleKeyboard assign it, and while it is true onKeyboardRequest does nothing.
	 */
	private boolean keyboardDisabled = false;
	
	/**
	 * When false, setControlsVisible never changes the PC key bar's visibility.
	 */
	private boolean showControls;

	/**
	 * Last hard-keyboard state seen. onConfigurationChanged compares the incoming state with it so
	 * it can react only to real changes.
	 */
	private int hardKeyboardHidden;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("REMOTE", "*** starting remote view");

        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fullscreen       = prefs.getBoolean("statusbar_pref", false);
        // The stored value is negated: keyboard_pref true means keyboard requests are honored.
        keyboardDisabled         = !prefs.getBoolean("keyboard_pref", false);
        showControls             = prefs.getBoolean("show_ctrl_pref", true);
        hardKeyboardHidden       = getResources().getConfiguration().hardKeyboardHidden;

        Window window = getWindow();
        // Keeps the screen on unless the screen_on preference is false; the default is true.
        // requestWindowFeature has to run before setContentView, which is why it comes this early.
        boolean nolock = prefs.getBoolean("screen_on", true);
        if(nolock) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!fullscreen) requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        // A missing id reads as -999. In that case the orientation comes from the extras,
        // defaulting to portrait; otherwise it is read from the stored connection row. getExtras()
        // is dereferenced without a check, so the starting intent has to carry extras.
        long id = extras.getLong("id", -999);
        if (id == -999) {
        orientation = extras.getInt("orientation", Configuration.ORIENTATION_PORTRAIT);
        } else {
            ConnectionStore dbHelper = ConnectionStore.getInstance(getApplicationContext());
            dbHelper.open();
            Cursor cursor = dbHelper.getConnection(id);
            orientation = ConnectionStore.getOrientation(cursor);
            cursor.close();
        }
        // Example: 4 requests sensor landscape, 2 requests sensor portrait, and any other value
        // such as 1 leaves the requested orientation untouched.
        if (orientation == 4) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == 2) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Shows the progress dialog built by onCreateDialog case 1. It stays up until the view
        // calls hideProgress; cancelling it finishes the activity.
        showDialog(1);
        
        // Here is the code to setup the RemoteView object.

        setContentView(getResources().getIdentifier("remotelayout", "layout", getPackageName()));
 
        // getIdentifier returns 0 when a name is not found. Each name looked up here must
        // therefore exist in the app's resources.
        remoteView = (RdpViewBase) findViewById(getResources().getIdentifier("remoteView", "id", getPackageName()));
        // Uses the same condition as the no-title request above, so title removal and the
        // fullscreen flag are always applied together.
        if (!fullscreen) window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The view reports back through this activity's RemoteCallbacks methods, such as
        // hideProgress and onKeyboardRequest.
        remoteView.setListener(this);
        
        remoteView.setZoomControls(findViewById(getResources().getIdentifier("zoomControlLayout", "id", getPackageName())));
        
        // Must be found before the PcKeyController is built, because the controller's buttons are
        // child views of this layout. setControlsVisible also toggles it later.
        pcKeyLayout = findViewById(getResources().getIdentifier("pckeyLayout", "id", getPackageName()));
        
        // The controller receives four drawable ids and five buttons from pcKeyLayout and binds
        // them to remoteView. No reference to it is kept in this class.
        new PcKeyController(getResources().getIdentifier("ctrl", "drawable", getPackageName()), getResources().getIdentifier("alt", "drawable", getPackageName()), getResources().getIdentifier("ctrled", "drawable", getPackageName()), getResources().getIdentifier("alted", "drawable", getPackageName()), pcKeyLayout.findViewById(getResources().getIdentifier("pcCtrl", "id", getPackageName())), pcKeyLayout.findViewById(getResources().getIdentifier("pcAlt", "id", getPackageName())), pcKeyLayout.findViewById(getResources().getIdentifier("pcEsc", "id", getPackageName())), pcKeyLayout.findViewById(getResources().getIdentifier("pcTab", "id", getPackageName())), pcKeyLayout.findViewById(getResources().getIdentifier("pcDel", "id", getPackageName()))).attach(remoteView);
        
        // Load keys 
        String keylist = extras.getString("keys");
        // A "keys" extra takes priority. Without it, the key list stored in ConnectionStore is
        // used.
        if (keylist == null) {
            ConnectionStore dbHelper = ConnectionStore.getInstance(getApplicationContext());
            dbHelper.open();
            keylist = dbHelper.getKeys();
            dbHelper.close();        	
        }

     // Process keylist
     		ArrayList<String> strings = new ArrayList<String>();
     		// Splits on tabs and skips any null or empty token. For example,
     		// "F1\t\tCONTROL+ALT+DELETE" yields two entries, "F1" and "CONTROL+ALT+DELETE".
     		Tokenizer tok = new Tokenizer(keylist, '\t');
     		while (tok.hasMoreTokens()) {
     			String s = tok.nextToken();
     			if (s == null || s.length() == 0)
     				continue;
     			strings.add(s);
     		}
     		// The array is sized exactly to the list, so toArray fills it in place.
     		keyNames = new String[strings.size()];
     		keyNames = strings.toArray(keyNames);
        
        // The handler is attached to this activity and later receives every status passed to
        // notifyStatus. It has to exist before the view can report a status.
        keyHandler = new KeyHandler();
    
        keyHandler.attach(this);
        
        // Registers this session. onDestroy removes it again.
        ActionReceiver.openSessions.add(this);

    }
    
    
    /**
     * Builds the dialogs for ids 1, 2 and 3; any other id yields null. Through showDialog, Android
     * builds each id once and reuses it, so the key list and the title are fixed the first time
     * each dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
    	Dialog dialog = null;
    	Resources res = getResources();
        
    	switch (id) {

    	case 1:
    		// Indeterminate and cancelable. Cancelling finishes the activity, which leads to
    		// onDestroy and cleanup.
    		String waitMessage = res.getString(getResources().getIdentifier("connecting", "string", this.getPackageName()));
    		progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(waitMessage);
    		progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
				public void onCancel(DialogInterface dialog) {
    	    		finish();
    			}
    			
    		});
    		dialog = progressDialog;
    		break;

    	case 2:
    		// The title is the app name, a space, the result of getVersionLabel and a trailing
    		// newline.
    		String title = res.getString(getResources().getIdentifier("app_name", "string", this.getPackageName()));
    		title = title + " " + getVersionLabel(this);
    		title = title + "\n";
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(title)
    			.setMessage(getResources().getIdentifier("key_map_msg", "string", this.getPackageName()))
    			.setPositiveButton(getResources().getIdentifier("confirm", "string", this.getPackageName()) ,
    				new DialogInterface.OnClickListener() {
    					// The confirm button only closes the dialog.
    					public void onClick(DialogInterface dialog, int whichButton) {}
    				}
    			).create();
    		break;

    	case 3:
    		// Lists keyNames in order. Each click is handled by KeyListClickListener, which is
    		// given this activity.
    		dialog = new AlertDialog.Builder(this)
	        	.setTitle(getResources().getIdentifier("keys_title", "string", this.getPackageName()))
	            .setItems(keyNames, new KeyListClickListener(this)).create();
    		break;

    	}
    	return dialog;
    }

    @Override
    public void onLowMemory () {
        // Only shows a long toast; nothing is released here before the super call.
        showToast(getResources().getIdentifier("low_memory", "string", this.getPackageName()));
        super.onLowMemory();
    }
    
    /**
     * The PC key bar found in onCreate. It is shown or hidden by setControlsVisible.
     */
    private View pcKeyLayout;
    
    /**
     * Rebuilds the nine-item menu on every call, so titles changed by handleOptionsItem (lock,
     * scroll mode) last only for that popup. Item ids match the hex cases in handleOptionsItem:
     * 25=0x19, 102=0x66, 20=0x14, 21=0x15, 101=0x65, 103=0x67, 16=0x10, 18=0x12, 19=0x13. Always
     * returns true.
     */
    public boolean showPopupMenu(View v) {
    	android.util.Log.d("REMOTE", "menu creating...");
    	
    	Menu m;
    	PopupMenu p;

    	p = new PopupMenu(this, v, Gravity.TOP);
    	m = p.getMenu();
    	
    	m.add(0, 25, 0, getResources().getIdentifier("menu_disconnect", "string", this.getPackageName())).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	m.add(0, 102, 1, getResources().getIdentifier("menu_mouse", "string", this.getPackageName())).setIcon(getResources().getIdentifier("menu_mouse", "drawable", this.getPackageName()));
    	m.add(0, 20, 2, getResources().getIdentifier("menu_keyboard", "string", this.getPackageName())).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
    	// Added disabled, with the mouse-scroll title and icon that case 0x15 treats as its
    	// starting state.
    	m.add(0, 21, 3, getResources().getIdentifier("menu_scroll_mouse", "string", this.getPackageName())).setIcon(getResources().getIdentifier("ic_menu_mouse", "drawable", this.getPackageName())).setEnabled(false);
    	m.add(0, 101, 4, getResources().getIdentifier("menu_keys", "string", this.getPackageName())).setIcon(android.R.drawable.ic_menu_send);
    	m.add(0, 103, 5, getResources().getIdentifier("lockscr", "string", this.getPackageName())).setIcon(getResources().getIdentifier("menu_lock", "drawable", this.getPackageName()));
    	m.add(0, 16, 6, getResources().getIdentifier("menu_zoom", "string", this.getPackageName())).setIcon(getResources().getIdentifier("zoom_in", "drawable", this.getPackageName()));
    	m.add(0, 18, 7, getResources().getIdentifier("menu_save", "string", this.getPackageName())).setIcon(android.R.drawable.ic_menu_save);
    	m.add(0, 19, 8, getResources().getIdentifier("menu_help", "string", this.getPackageName())).setIcon(android.R.drawable.ic_menu_help);
    	
    	p.setOnMenuItemClickListener(new OnMenuItemClickListener () {
    		@Override
    		public boolean onMenuItemClick(MenuItem item) {
    			return handleOptionsItem(item);
    		}

    	});
    	
    	p.show();
    	return true;
    }
    
    
    /**
     * Returns the installed version code, or 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
    PackageManager pm = context.getPackageManager();
    PackageInfo pi;
    try {
    pi = pm.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
    return 0;
    }
    return pi.versionCode;
    }
    
    /**
     * Prefixes the version name with "Lite ". A failed lookup gives "Lite " followed by an empty
     * string, and a null versionName would be concatenated as "null".
     */
    public static String getVersionLabel(Context context) {
    PackageManager pm = context.getPackageManager();
    String version;
    try {
    version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    version = "";
    }
    return "Lite " + version;
    }
    
    /**
     * Returns true for the ids listed below and false for any other. The super call runs first and
     * its result is ignored.
     */
    public boolean handleOptionsItem(MenuItem item) {
    	
    	super.onOptionsItemSelected(item);
    	int itemId = item.getItemId();
    	switch (itemId) {
    	// 0x14 (20) is the keyboard item. Passing true also sets keyboardDisabled, so later
    	// onKeyboardRequest calls from the view are ignored.
    	case 0x14:
            toggleKeyboard(true);
    		break;
    		
	   	case 0x10:
		    remoteView.toggleZoom();
		    break;
		    
	   	// 0x12 (18) saves the screen. A file name gives the success text plus the name. A null
	   	// result gives the failure text, with the not-ready text appended when no storage path is
	   	// available. An exception gives the failure text plus its message. A toast always shows
	   	// the result.
	   	case 0x12:
		    String msg;
		    	try {
				String fileName = remoteView.saveScreen();
				if(fileName!=null) {
					msg = getResources().getString(getResources().getIdentifier("save_screen_ok", "string", getPackageName()));
					msg += fileName;
				} else {
					msg = getResources().getString(getResources().getIdentifier("save_screen_failed", "string", getPackageName()));
	                if(RdpViewBase.getStoragePath() == null) {
	                	msg += getResources().getString(getResources().getIdentifier("sdcard_not_ready", "string", getPackageName()));	
	                }
				}
			} catch(Exception e) {
				e.printStackTrace();
				msg = getResources().getString(getResources().getIdentifier("save_screen_failed", "string", getPackageName()));
				msg += e.getMessage();
			}
		    showToast(msg);
	        break;
	        
	   	// 0x13 (19) shows the dialog with the app name and version.
	   	case 0x13:
	    	showDialog(2);
	        break;
		        
		// 0x67 (103) toggles the lock, then retitles the item for the next action: when locked it
		// offers unlock, otherwise lock.
		case 0x67:
		    remoteView.toggleScreenLock();
			    if (remoteView.isScreenLocked())
			    	item.setTitle(getResources().getIdentifier("unlockscr", "string", this.getPackageName()));
			    else
			    	item.setTitle(getResources().getIdentifier("lockscr", "string", this.getPackageName()));
		        break;
		        
		// 0x15 (21) compares the current title with menu_scroll_mouse. On a match it switches to
		// the arrow title and icon and sends mode 2. Otherwise it switches back to the mouse title
		// and icon and sends mode 1.
		case 0x15:
				byte mode;
				String str = getResources().getString(getResources().getIdentifier("menu_scroll_mouse", "string", this.getPackageName()));
		    	if (item.getTitle().equals(str)) {
		    		item.setTitle(getResources().getIdentifier("menu_scroll_arrow", "string", this.getPackageName()));
				    item.setIcon(getResources().getIdentifier("ic_menu_arrow", "drawable", this.getPackageName()));
				    mode = 2;
		    	} else {
				    item.setIcon(getResources().getIdentifier("ic_menu_mouse", "drawable", this.getPackageName()));
		    		item.setTitle(getResources().getIdentifier("menu_scroll_mouse", "string", this.getPackageName()));
				    mode = 1;
		    	}
		        remoteView.setScrollMode(mode);
		        break;
		        
		// 0x65 (101) shows the key-list dialog built from keyNames.
		case 0x65:
		    showDialog(3);
		    
		    break;
		    
		// 0x66 (102) toggles the view's mouse mode.
		case 0x66:
		    remoteView.toggleMouse();
		    break;
		// 0x19 (25) finishes the activity; the view is shut down in onDestroy through cleanup.
		case 0x19:
		    finish();
		    break;
		default:
		    return false;
    	}
    	
    	return true;
    }
  
    /**
     * Maps a key name to the view's code. Matching is exact and case-sensitive, so "a" gives 0
     * while "A" does not. Modifiers and non-character keys go through mapKeyCode with an Android
     * KeyEvent code. Letters, digits and punctuation go through mapKey, together with the mapped
     * char and the char itself. DIVIDE and SLASH share a mapping, as do SUBTRACT and MINUS.
     * PAGE_DOWN and PAGE_UP use the volume key codes, and PRINTSCREEN passes 10018 to mapKeyCode.
     */
    private int keyCodeFor(String name) {
        int keyCode = 0;
        if (name.equals("CONTROL"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_CTRL_LEFT);
        else if (name.equals("SHIFT"))     keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT);
        else if (name.equals("ALT"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ALT_LEFT);
        else if (name.equals("ALTGR"))     keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ALT_RIGHT);
        else if (name.equals("WIN"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_META_LEFT);
        else if (name.equals("A"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_A, remoteView.mapChar('a'), 'a');
        else if (name.equals("B"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_B, remoteView.mapChar('b'), 'b');
        else if (name.equals("C"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_C, remoteView.mapChar('c'), 'c');
        else if (name.equals("D"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_D, remoteView.mapChar('d'), 'd');
        else if (name.equals("E"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_E, remoteView.mapChar('e'), 'e');
        else if (name.equals("F"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_F, remoteView.mapChar('f'), 'f');
        else if (name.equals("G"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_G, remoteView.mapChar('g'), 'g');
        else if (name.equals("H"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_H, remoteView.mapChar('h'), 'h');
        else if (name.equals("I"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_I, remoteView.mapChar('i'), 'i');
        else if (name.equals("J"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_J, remoteView.mapChar('j'), 'j');
        else if (name.equals("K"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_K, remoteView.mapChar('k'), 'k');
        else if (name.equals("L"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_L, remoteView.mapChar('l'), 'l');
        else if (name.equals("M"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_M, remoteView.mapChar('m'), 'm');
        else if (name.equals("N"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_N, remoteView.mapChar('n'), 'n');
        else if (name.equals("O"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_O, remoteView.mapChar('o'), 'o');
        else if (name.equals("P"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_P, remoteView.mapChar('p'), 'p');
        else if (name.equals("Q"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_Q, remoteView.mapChar('q'), 'q');
        else if (name.equals("R"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_R, remoteView.mapChar('r'), 'r');
        else if (name.equals("S"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_S, remoteView.mapChar('s'), 's');
        else if (name.equals("T"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_T, remoteView.mapChar('t'), 't');
        else if (name.equals("U"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_U, remoteView.mapChar('u'), 'u');
        else if (name.equals("V"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_V, remoteView.mapChar('v'), 'v');
        else if (name.equals("W"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_W, remoteView.mapChar('w'), 'w');
        else if (name.equals("X"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_X, remoteView.mapChar('x'), 'x');
        else if (name.equals("Y"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_Y, remoteView.mapChar('y'), 'y');
        else if (name.equals("Z"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_Z, remoteView.mapChar('z'), 'z');
        else if (name.equals("0"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_0, remoteView.mapChar('0'), '0');
        else if (name.equals("1"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_1, remoteView.mapChar('1'), '1');
        else if (name.equals("2"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_2, remoteView.mapChar('2'), '2');
        else if (name.equals("3"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_3, remoteView.mapChar('3'), '3');
        else if (name.equals("4"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_4, remoteView.mapChar('4'), '4');
        else if (name.equals("5"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_5, remoteView.mapChar('5'), '5');
        else if (name.equals("6"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_6, remoteView.mapChar('6'), '6');
        else if (name.equals("7"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_7, remoteView.mapChar('7'), '7');
        else if (name.equals("8"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_8, remoteView.mapChar('8'), '8');
        else if (name.equals("9"))         keyCode = remoteView.mapKey(KeyEvent.KEYCODE_9, remoteView.mapChar('9'), '9');
        else if (name.equals("ADD"))       keyCode = remoteView.mapKey(KeyEvent.KEYCODE_PLUS, remoteView.mapChar('+'), '+');
        else if (name.equals("BACK_SLASH"))keyCode = remoteView.mapKey(KeyEvent.KEYCODE_BACKSLASH, remoteView.mapChar('\\'), '\\');
        else if (name.equals("BACK_SPACE"))keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DEL);
        else if (name.equals("CLOSE_BRACKET")) keyCode = remoteView.mapKey(KeyEvent.KEYCODE_RIGHT_BRACKET, remoteView.mapChar(']'), ']');
        else if (name.equals("COMMA"))     keyCode = remoteView.mapKey(KeyEvent.KEYCODE_COMMA, remoteView.mapChar(','), ',');
        else if (name.equals("DELETE"))    keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
        else if (name.equals("DIVIDE"))    keyCode = remoteView.mapKey(KeyEvent.KEYCODE_SLASH, remoteView.mapChar('/'), '/');
        else if (name.equals("DOWN"))      keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_DOWN);
        else if (name.equals("EQUALS"))    keyCode = remoteView.mapKey(KeyEvent.KEYCODE_EQUALS, remoteView.mapChar('='), '=');
        else if (name.equals("END"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_MOVE_END);
        else if (name.equals("ENTER"))     keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ENTER);
        else if (name.equals("ESCAPE"))    keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_ESCAPE);
        else if (name.equals("F1"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F1);
        else if (name.equals("F2"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F2);
        else if (name.equals("F3"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F3);
        else if (name.equals("F4"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F4);
        else if (name.equals("F5"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F5);
        else if (name.equals("F6"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F6);
        else if (name.equals("F7"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F7);
        else if (name.equals("F8"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F8);
        else if (name.equals("F9"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F9);
        else if (name.equals("F10"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F10);
        else if (name.equals("F11"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F11);
        else if (name.equals("F12"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_F12);
        else if (name.equals("HOME"))      keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_MOVE_HOME);
        else if (name.equals("INSERT"))	   keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_INSERT);
        else if (name.equals("LEFT"))      keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
        else if (name.equals("MINUS"))     keyCode = remoteView.mapKey(KeyEvent.KEYCODE_MINUS, remoteView.mapChar('-'), '-');
        else if (name.equals("MULTIPLY"))  keyCode = remoteView.mapKey(KeyEvent.KEYCODE_STAR, remoteView.mapChar('*'), '*');
        else if (name.equals("OPEN_BRACKET")) keyCode = remoteView.mapKey(KeyEvent.KEYCODE_LEFT_BRACKET, remoteView.mapChar('['), '[');
        else if (name.equals("PAGE_DOWN")) keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN);
        else if (name.equals("PAGE_UP"))   keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_VOLUME_UP);
        else if (name.equals("PERIOD"))    keyCode = remoteView.mapKey(KeyEvent.KEYCODE_PERIOD, remoteView.mapChar('.'), '.');
        else if (name.equals("PAUSE"))     keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_BREAK);
        else if (name.equals("PRINTSCREEN"))    keyCode = remoteView.mapKeyCode(10018);
        else if (name.equals("RIGHT"))     keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
        else if (name.equals("SCROLL_LOCK"))keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_SCROLL_LOCK);
        else if (name.equals("SEMICOLON")) keyCode = remoteView.mapKey(KeyEvent.KEYCODE_SEMICOLON, remoteView.mapChar(';'), ';');
        else if (name.equals("SLASH"))     keyCode = remoteView.mapKey(KeyEvent.KEYCODE_SLASH, remoteView.mapChar('/'), '/');
        else if (name.equals("SPACE"))     keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_SPACE);
        else if (name.equals("SUBTRACT"))  keyCode = remoteView.mapKey(KeyEvent.KEYCODE_MINUS, remoteView.mapChar('-'), '-');
        else if (name.equals("TAB"))       keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_TAB);
        else if (name.equals("UP"))        keyCode = remoteView.mapKeyCode(KeyEvent.KEYCODE_DPAD_UP);
        // Stays 0 when no name matched. sendKey then sends nothing, but sendKeyCombo still presses
        // and releases code 0.
        return keyCode;
    }
    
    private InputMethodManager inputMethodManager;
    
    /**
     * Looks the service up lazily on first use and caches it. The method is synchronized, so
     * concurrent first calls store a single instance.
     */
    private synchronized InputMethodManager getInputMethodManager(){
    	if(this.inputMethodManager == null){
    		this.inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
    	}
    	return this.inputMethodManager;
    }
    
    /**
     * Splits on '+', so a literal plus key has to be named "ADD". Example: "CONTROL+ALT+DELETE"
     * presses CONTROL, ALT, DELETE and then releases DELETE, ALT, CONTROL. An empty string sends
     * nothing, and each name is mapped once for the press and again for the release.
     */
    final void sendKeyCombo(String s) {
        int idx;
        Tokenizer tok = new Tokenizer(s, '+');
        ArrayList<String> strings = new ArrayList<String>();
        while (tok.hasMoreTokens()) {
            String s2 = tok.nextToken();
            if (s2 == null || s2.length() == 0)
                continue;
            strings.add(s2);
        }
        int len = strings.size();
        String keys[] = new String[len];
        strings.toArray(keys);

        // Press all keys in order
        for (idx = 0; idx < len; idx++) {
            int keyCode = keyCodeFor(keys[idx]);
            remoteView.keyDown(keyCode);
        }

        // Release them in reverse order
        for (idx = len - 1; idx >= 0; idx--) {
            int keyCode = keyCodeFor(keys[idx]);
            remoteView.keyUp(keyCode);
        }

    }
    
    @Override
    public void onKeyboardRequest() {
        // Ignores the view's request when keyboard_pref is off or after the keyboard menu item was
        // used. Otherwise it toggles without disabling later requests.
        if (keyboardDisabled) return;
        toggleKeyboard(false);
    }
    
    /**
     * The status is handed straight to the key handler.
     */
    public void notifyStatus(int status) {
        // keyHandler is created in onCreate, so a status delivered earlier would reach a null
        // handler.
        keyHandler.handle(status);
    }

	/**
	 * Viewport size changes are accepted but cause no action here.
	 */
	@Override 
	public void onViewportChanged(int width, int height) {
	}
	
    /**
     * Unknown names map to 0 and are skipped. Any other code is pressed and released immediately.
     */
    public void sendKey(String key) {
        int code = keyCodeFor(key);
        if (code == 0) return;
        remoteView.keyDown(code);
        remoteView.keyUp(code);
    }

	@Override
	public void toggleKeyboard(boolean wipe) {
		// Shows the PC key bar before flipping the soft keyboard, subject to showControls. A true
		// argument also sets keyboardDisabled, which nothing here sets back to false.
		setControlsVisible(true);
	    if(wipe) keyboardDisabled = true;
        getInputMethodManager().toggleSoftInput(0, 0);
	}
	
    protected void showKeyList(String keys[]) {
        // Opens a KeyListDialog over the given names; this activity is passed as both of the first
        // two arguments.
        new KeyListDialog(this, this, keys).show();
    }

	@Override
	public void hideProgress() {
		// Only dismisses the dialog. The reference stays until cleanup clears it.
		if(progressDialog != null) progressDialog.dismiss();
	}
	
	/**
	 * Takes a string resource id and shows the text for the long duration.
	 */
	public void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
	}
	
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
    
	public void setControlsVisible(boolean on) {
	    // Does nothing when the show_ctrl_pref preference is off or after cleanup has nulled the
	    // view.
	    if (!showControls || remoteView == null) return;
        if (pcKeyLayout != null) pcKeyLayout.setVisibility(on ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Dismisses the progress dialog, shuts the view down and nulls it, so setControlsVisible
     * returns early afterwards. It then reports RESULT_OK and requests a garbage collection,
     * ignoring any exception from that request.
     */
    public void cleanup() {
    	if(progressDialog != null) progressDialog.dismiss();
    	progressDialog = null;
    	if(remoteView != null) {
    		remoteView.shutdown(); 
    		remoteView = null;
    	}
        setResult(Activity.RESULT_OK);
        try {
            Runtime.getRuntime().gc();
        } catch(Exception e) {}
    }
    
    /**
     * Compares the hardware keyboard state last seen with the incoming one. The PC
     * keys are shown only when a hardware keyboard changes to not hidden, and hidden when it
     * changes back.
     */
    @Override
    public void onConfigurationChanged(Configuration cfg) {
        // Example: stored HARDKEYBOARDHIDDEN_YES and incoming NO store NO and show the bar. A
        // second NO changes nothing.
        if (hardKeyboardHidden != cfg.hardKeyboardHidden) {
            hardKeyboardHidden = cfg.hardKeyboardHidden;
            boolean keyboardOpen = (cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
            setControlsVisible(keyboardOpen);
        }
        // Redraws on every configuration change, not only on keyboard changes.
        remoteView.invalidate();
        super.onConfigurationChanged(cfg);
    }
    
    @Override
    protected void onDestroy() {
        Log.i("RDP", "--- RemoteActivity destroy");
        // cleanup runs before the session is removed from openSessions and before the super call.
        cleanup();
        if(remoteView != null) {
        	remoteView = null;
        }
        ActionReceiver.openSessions.remove(this);
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onPause () {
        // Only logs; the view is not paused here.
        Log.i("REMOTE", "RDP Activity pause");
        super.onPause();
    }

    @Override
    protected void onResume () {
        super.onResume();
        Log.i("REMOTE", "RDP Activity resume");
        // Redraws the view when the activity comes back to the foreground.
        remoteView.invalidate();
    }


    @Override
    protected void onSaveInstanceState (Bundle outState) {
        // Nothing beyond the framework's default state is saved.
        super.onSaveInstanceState(outState);
        Log.d("REMOTE", "--- begining onFreeze");
    }
}
