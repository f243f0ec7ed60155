package com.solrezo.TasKillerFull;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

/** The device's part in the tests: running apps, kills, task switches and the storage. */
@Implements(ActivityManager.class)
public class Host extends ShadowActivityManager {
	static final List<String> killed = new ArrayList<String>();
	static int front;

	@Implementation
	protected void killBackgroundProcesses(String pkg) {
		killed.add(pkg);
	}

	@Implementation
	protected void moveTaskToFront(int taskId, int flags) {
		front = taskId;
	}


	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ActivityManager am() {
		return (ActivityManager) app().getSystemService(Application.ACTIVITY_SERVICE);
	}

	/** Runs this app and the given packages, each installed and in its own process; no SDK service runs. */
	static void run(String... pkgs) {
		shadowOf(app()).declareActionUnbindable("com.evriza.ermin.IErminService");
		killed.clear();
		front = 0;
		ReflectionHelpers.setStaticField(TasKiller.class, "autokill", false); // a new process
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		list.add(new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, new String[] { app().getPackageName() }));
		for (String p : pkgs) {
			if (!p.contains(":")) install(p); // a secondary process is no package
			list.add(new ActivityManager.RunningAppProcessInfo(p, list.size() + 1, new String[] { p }));
		}
		shadowOf(am()).setProcesses(list);
	}

	/** The next service the app started, waiting a little for one started from another thread. */
	static Intent nextService() {
		Intent i = shadowOf(app()).getNextStartedService();
		for (int n = 0; i == null && n < 100; n++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			i = shadowOf(app()).getNextStartedService();
		}
		return i;
	}

	static void install(String pkg) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		shadowOf(app().getPackageManager()).installPackage(pi);
	}

	static void prefs(String key, Object value) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) ed.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) ed.putInt(key, (Integer) value);
		else ed.putString(key, (String) value);
		ed.commit();
	}

	static String ignore() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("ignore", null);
	}

	/** The device storage (/sdcard) that the skin screens write to; returns whether it was made here. */
	static boolean sdcard() {
		return new File("/sdcard").mkdir();
	}

	static void cleanSdcard(boolean made) {
		File dir = new File("/sdcard/taskiller");
		for (String f : new String[] { "theme", "widget.png", "widget1.png", "widget2.png", "widget3.png", "widget4.png",
				"widget5.png", "widgetX.png", "taskbar.png" })
			new File(dir, f).delete();
		dir.delete();
		if (made) new File("/sdcard").delete();
	}
}
