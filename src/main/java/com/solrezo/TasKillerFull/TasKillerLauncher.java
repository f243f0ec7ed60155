package com.solrezo.TasKillerFull;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

/**
 * Runs what the app, its receivers and its alarms ask for, named by the data path of the intent:
 * /killall/[noToast], /show/&lt;task id or package&gt;, /enableautokill/, /disableautokill/,
 * /runWidget/ and /stopWidget/. It stays started only while the screen-off receiver is registered.
 */
public class TasKillerLauncher extends Service {
	private ScreenOffReceiver _screenOff;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String path = intent.getData().getPath();
		if (path.startsWith("/killall")) {
			TasKiller.KillAll(this);
			if (!path.contains("noToast")) Toast.makeText(this, R.string.allKilled, Toast.LENGTH_SHORT).show();
		} else if (path.startsWith("/show/")) {
			show(path.substring("/show/".length()));
		} else if (path.startsWith("/enableautokill")) {
			// SCREEN_OFF reaches only receivers registered at run time.
			if (_screenOff == null) {
				_screenOff = new ScreenOffReceiver();
				registerReceiver(_screenOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			}
		} else if (path.startsWith("/disableautokill")) {
			unregister();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(667);
		}
		// /runWidget/ and /stopWidget/: there is no app widget to update or stop.
		if (_screenOff == null) stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregister();
		super.onDestroy();
	}

	private void unregister() {
		if (_screenOff != null) {
			unregisterReceiver(_screenOff);
			_screenOff = null;
		}
	}

	/** Brings the task with this id to the front, or opens the application with this package. */
	private void show(String what) {
		try {
			((ActivityManager) getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(Integer.parseInt(what), 0);
		} catch (NumberFormatException e) {
			Intent i = getPackageManager().getLaunchIntentForPackage(what);
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
	}
}
