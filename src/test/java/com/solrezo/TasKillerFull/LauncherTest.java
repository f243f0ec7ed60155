/*
 * Robolectric tests for TasKillerLauncher, a service commanded by intents whose data is a path
 * such as /killall/ or /show/<id>. The Host shadow stands in for ActivityManager: it records
 * killed packages and the task moved to front, and Host.run sets the running processes. Every
 * command goes through send, which delivers it with a new start id and drains the main looper, so
 * getStopSelfId can be compared with the latest startId. The tests cover auto-kill on screen-off,
 * a delayed kill after boot, and bringing a task or app to the front.
 */
package com.solrezo.TasKillerFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class LauncherTest {
	/**
	 * Created once per test instance. Every send reaches this same service, so its receivers and
	 * stop state persist from one command to the next.
	 */
	private ServiceController<TasKillerLauncher> launcher = Robolectric.buildService(TasKillerLauncher.class).create();
	/**
	 * Incremented per send. A getStopSelfId equal to it means the latest command stopped the
	 * service.
	 */
	private int startId;

	private void send(Intent i) {
		launcher.withIntent(i).startCommand(0, ++startId);
		// Runs work the command posted to the main thread before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String path) {
		send(new Intent().setData(Uri.parse(path)));
	}

	/**
	 * Makes topPackage the top task, then broadcasts screen-off. Returns the service started in
	 * response, or null when the screen-off handling chose not to kill.
	 */
	private Intent screenOff(String topPackage) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(topPackage, topPackage + ".Main");
		shadowOf(Host.am()).setTasks(Arrays.asList(top));
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(Host.app()).getNextStartedService();
	}

	private NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void autoKillOnSleep() {
		Host.run("com.ex.alpha");
		Host.prefs("sleepkill", true);
		// With sleepkill on, runAutoKill starts the launcher with /enableautokill/, which
		// nextService waits for.
		TasKiller.runAutoKill(Host.app());
		Intent enable = Host.nextService();
		assertEquals("/enableautokill/", enable.getData().toString());
		// Notification 667 stays posted while auto-kill is on.
		assertNotNull(shadowOf(notifications()).getNotification(667));
		send(enable);
		// A non-launcher app in front, so going to sleep kills nothing.
		assertNull(screenOff("com.ex.game"));
		// The home launcher in front, so sleep starts a silent killall.
		Intent kill = screenOff("com.android.launcher");
		assertEquals("/killall/noToast", kill.getData().toString());
		send(kill);
		assertEquals(Arrays.asList("com.ex.alpha"), Host.killed);
		// noToast suppresses the toast. A stopSelf id of 0 means the service kept running to
		// listen for screen-off.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, shadowOf(launcher.get()).getStopSelfId());
		send("/disableautokill/");
		assertNull(shadowOf(notifications()).getNotification(667));
		assertNull(screenOff("com.android.launcher"));
		// Disabling removes the notification, stops reacting to screen-off, and stops the service
		// at the latest start id.
		assertEquals(startId, shadowOf(launcher.get()).getStopSelfId());
	}

	@Test
	public void killAtBoot() {
		Host.run("com.ex.alpha");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Without killboot, the boot receiver schedules nothing.
		assertNull(alarms.getNextScheduledAlarm());
		Host.prefs("killboot", true);
		new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is expected about 15 s after boot. The bounds allow for the time the test
		// itself takes.
		long delay = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(delay > 14000 && delay <= 15000);
		assertTrue(shadowOf(alarm.operation).isService());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The alarm starts the launcher with a boot-sourced killall, which kills the running
		// package and shows the allKilled toast.
		assertEquals("/killall/?source=boot", fired.getData().toString());
		send(fired);
		assertEquals(Arrays.asList("com.ex.alpha"), Host.killed);
		assertEquals(Host.app().getString(R.string.allKilled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showBringsTaskOrAppToFront() throws Exception {
		Host.run("com.ex.alpha");
		ComponentName main = new ComponentName("com.ex.alpha", "com.ex.alpha.Main");
		// Registers a launcher activity for com.ex.alpha so /show/<package> can resolve it.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
		launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(main, launcherFilter);
		// A numeric path moves that task id to the front.
		send("/show/7");
		assertEquals(7, Host.front);
		send("/show/com.ex.alpha");
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		// The launch comes from a service, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// An unknown package starts nothing.
		send("/show/com.ex.missing");
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// /runWidget/ stops the service without killing anything.
		send("/runWidget/");
		assertEquals(startId, shadowOf(launcher.get()).getStopSelfId());
		assertEquals(Collections.emptyList(), Host.killed);
	}
}
