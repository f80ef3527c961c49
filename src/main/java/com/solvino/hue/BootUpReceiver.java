/*
 * Sets up the hourly update alarm again through DataManager.scheduleUpdating whenever this
 * receiver gets a broadcast.
 */
package com.solvino.hue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent){
        DataManager dm = new DataManager(context);
        dm.scheduleUpdating();

    }

}
