package org.privitra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionReceiver extends BroadcastReceiver {
    public static List<RemoteActivity> openSessions = new ArrayList<RemoteActivity>();
    
    /**
     * Any broadcast delivered here finishes every RemoteActivity listed in openSessions, whatever
     * the intent's action or extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("REMOTE"," close all RDP instances");
        for (Iterator<RemoteActivity> i = openSessions.iterator(); i.hasNext();) {
            i.next().finish();
        }
    }

}
