/*
 * Reacts to a broadcast by reading the "killboot" flag from the default shared preferences. When
 * it is set, a wake-up alarm starts the TasKillerLauncher service 15 seconds later with a killall
 * request marked source=boot. TasKiller.runAutoKill runs whether or not the flag is set.
 */
package com.solrezo.TasKillerFull;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		System.out.println("receiving taskiller boot event");
		if (settings.getBoolean("killboot", false)) {
			System.out.println("programming taskiller boot kill");
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent();
			// Call launcher in charge of taskiller boot tasks
			ComponentName comp = new ComponentName(context.getPackageName(), context.getPackageName() + ".TasKillerLauncher");

			intent.setComponent(comp);
			intent.setData(Uri.parse("/killall/?source=boot"));
			// The same request code, component and data give the same PendingIntent on every
			// broadcast, so set replaces any alarm still pending from an earlier one.
			PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000, pending);
		}
		TasKiller.runAutoKill(context);
	}
}
