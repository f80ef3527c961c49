package com.solvino.hue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the hourly alarm of DataManager.scheduleUpdating: fetches the stale places on
 * DataManager's worker thread and stops.
 */
public class UpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DataManager.getInstance(this).updatePlaces();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
