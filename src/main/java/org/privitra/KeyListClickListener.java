package org.privitra;

import android.content.DialogInterface;

/** Sends the key combination picked from the key list (dialog 3). */
class KeyListClickListener implements DialogInterface.OnClickListener {
    private final RemoteActivity activity;

    KeyListClickListener(RemoteActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        activity.sendKeyCombo(activity.keyNames[which]);
    }
}
