/*
 * On each screen-off broadcast, reads the package name of the top running task and, if it matches
 * any of a fixed list of substrings, starts this app's TasKillerLauncher component as a service
 * with the data path /killall/noToast.
 */
package com.solrezo.TasKillerFull;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ScreenOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			String activity = am.getRunningTasks(1).get(0).topActivity.getPackageName();

			// Case-sensitive substring tests ORed together; one hit anywhere in the package name
			// is enough to set kill.
			boolean kill = activity.contains("launcher");
			kill |= activity.contains("panda");
			kill |= activity.contains("gde");
			kill |= activity.contains("home");
			kill |= activity.contains("kusthome");
			kill |= activity.contains("ahome");
			kill |= activity.contains("settings");
			kill |= activity.contains("zeam");

			if (kill) {
				Intent i = new Intent();
				i.setData(Uri.parse("/killall/noToast"));
				ComponentName comp = new ComponentName(context.getPackageName(), context.getPackageName() + ".TasKillerLauncher");
				i.setComponent(comp);
				context.startService(i);
			}
		}
	}

}
