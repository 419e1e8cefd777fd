package org.privitra;

/** What the remote view tells the screen that holds it. */
public interface RemoteCallbacks {
    void hideProgress();

    void onKeyboardRequest();

    void onViewportChanged(int width, int height);
}
