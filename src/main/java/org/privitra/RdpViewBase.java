package org.privitra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the remote desktop view. It starts the session when it first gets its size and resizes it
 * after, turns touches, scroll and key events into the session calls that the subclass makes, and
 * draws the session's bitmap with the zoom and pan applied.
 */
public abstract class RdpViewBase extends View {
    static final int SHIFT = 0x100;

    RemoteActivity activity;
    /** The desktop size, which follows the view's size. */
    int width, height;
    int viewSize;
    boolean squareBitmap;
    volatile Bitmap bitmap;
    boolean rawKeyInput, ctrlDown, altDown;

    boolean rightMouse;
    byte scrollMode = 1;
    /** The zoom, and the desktop point shown at the view's top left corner. */
    float scale = 1f;
    int panX, panY;
    private boolean started, drawing = true, screenLocked;
    private View zoomControls;
    private final TouchHandler touches = new TouchHandler(this);

    public RdpViewBase(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setFocusableInTouchMode(true);
    }

    protected abstract void startRemoting();

    protected abstract void stopRemoting();

    public abstract int adjustScale(int rdpResult, int lastResult, int scaleFactor);

    public abstract void onMenuAction(int action);

    public abstract void mouseDown(int x, int y);

    public abstract void mouseUp(int x, int y);

    public abstract void mouseMove(int x, int y, boolean drag, int button);

    public abstract void mouseWheel(boolean down, int x, int y);

    public abstract void rightMouseDown(int x, int y);

    public abstract void rightMouseUp(int x, int y);

    public abstract void pressKey(int key);

    public abstract void releaseKey(int key);

    /** Sends a typed character as Unicode; false when the caller must send scan codes instead. */
    protected abstract boolean sendKeyUp(int keycode);

    public abstract int mapKeyCode(int keycode);

    public abstract void changeSize(int width, int height);

    protected abstract void disposeSurface();

    abstract void onCredentials(String[] values);

    public void refresh() {
        postInvalidate();
    }

    public void setListener(RemoteActivity listener) {
        activity = listener;
        KeyboardLayout.view = this;
    }

    Bitmap createBitmap(int w, int h, Bitmap.Config config, Context context) {
        return Bitmap.createBitmap(context.getResources().getDisplayMetrics(), w, h, config);
    }

    String errorMessage(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    protected void releaseSurface() {
        disposeSurface();
        bitmap = null;
    }

    void setDrawing(boolean on) {
        drawing = on;
        postInvalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        viewSize = Math.min(w, h);
        activity.onViewportChanged(w, h);
        if (!started) {
            started = true;
            startRemoting();
        } else {
            changeSize(w, h);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        Bitmap b = bitmap;
        if (drawing && b != null) {
            canvas.scale(scale, scale);
            canvas.translate(-panX, -panY);
            canvas.drawBitmap(b, 0, 0, null);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return screenLocked || touches.handle(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return touches.handle(event) || super.onGenericMotionEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = mapKeyCode(keyCode);
        if (code == 0) {
            return super.onKeyDown(keyCode, event);
        }
        pressKey(code);
        return true;
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = mapKeyCode(keyCode);
        if (code != 0) {
            releaseKey(code);
            return true;
        }
        if (event.getUnicodeChar() == 0) {
            return super.onKeyUp(keyCode, event);
        }
        typeChar((char) event.getUnicodeChar());
        return true;
    }

    /** Sends a character as Unicode, or as the layout file's scan codes in legacy or raw mode. */
    private void typeChar(char c) {
        if (rawKeyInput || !sendKeyUp(c)) {
            int code = mapChar(c);
            if (code != 0) {
                keyDown(code);
                keyUp(code);
            }
        }
    }

    @Override public boolean onCheckIsTextEditor() {
        return true;
    }

    /** The soft keyboard's text reaches the desktop as typed characters. */
    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new BaseInputConnection(this, false) {
            @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                for (int i = 0; i < text.length(); i++) {
                    typeChar(text.charAt(i));
                }
                return true;
            }
        };
    }

    /** @return the layout file's scan code for a character, with SHIFT set where it needs Shift */
    public int mapChar(char c) {
        return KeyLayout.scanCode(c);
    }

    public int mapKey(int keyCode, int scanCode, char c) {
        return scanCode != 0 ? scanCode : mapKeyCode(keyCode);
    }

    public void keyDown(int code) {
        if ((code & SHIFT) != 0) {
            pressKey(mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT));
        }
        pressKey(code & ~SHIFT);
    }

    public void keyUp(int code) {
        releaseKey(code & ~SHIFT);
        if ((code & SHIFT) != 0) {
            releaseKey(mapKeyCode(KeyEvent.KEYCODE_SHIFT_LEFT));
        }
    }

    public void setZoomControls(View controls) {
        zoomControls = controls;
        ZoomControls zoom = (ZoomControls) ((ViewGroup) controls).getChildAt(0);
        zoom.setOnZoomInClickListener(v -> zoom(1.25f));
        zoom.setOnZoomOutClickListener(v -> zoom(0.8f));
    }

    public void toggleZoom() {
        zoomControls.setVisibility(zoomControls.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    private void zoom(float factor) {
        int x = panX + (int) (getWidth() / scale / 2), y = panY + (int) (getHeight() / scale / 2);
        scale = Math.max(1f, Math.min(4f, scale * factor));
        centerOn(x, y);
    }

    /** Pans the picture so that a desktop point is in the middle, as far as the zoom allows. */
    void centerOn(int x, int y) {
        int shownWidth = (int) (getWidth() / scale), shownHeight = (int) (getHeight() / scale);
        panX = Math.max(0, Math.min(width - shownWidth, x - shownWidth / 2));
        panY = Math.max(0, Math.min(height - shownHeight, y - shownHeight / 2));
        invalidate();
    }

    /** @return the folder that saved screens go to, or null when there is no storage */
    public static File getStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    /** Writes the screen as a PNG file; @return its path, or null when nothing could be saved */
    public String saveScreen() throws IOException {
        File dir = getStoragePath();
        Bitmap b = bitmap;
        if (dir == null || b == null) {
            return null;
        }
        File file = new File(dir, "screen-" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            return b.compress(Bitmap.CompressFormat.PNG, 100, out) ? file.getPath() : null;
        }
    }

    public void toggleScreenLock() {
        screenLocked = !screenLocked;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    /** 1 sends the mouse wheel for a scroll, 2 the arrow keys. */
    public void setScrollMode(byte mode) {
        scrollMode = mode;
    }

    /** Switches touches between left and right clicks. */
    public void toggleMouse() {
        rightMouse = !rightMouse;
    }

    public void shutdown() {
        stopRemoting();
        releaseSurface();
    }
}
