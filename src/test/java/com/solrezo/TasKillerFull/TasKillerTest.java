/*
 * Robolectric tests that drive the TasKiller activity through the Host shadow: each test first
 * sets the running processes, services and preferences with Host, then starts the activity with
 * start() and checks the grid, popup, context menu and options menu against what Host records
 * (killed packages, ignore list, launcher-service intents). Service intents are checked in order
 * through nextService(), so each test consumes them in the order the activity sends them.
 */
package com.solrezo.TasKillerFull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class TasKillerTest {
	/**
	 * The eight "@"-joined packages the ignore list is seeded with;
	 * ignoreListSeededMigratedAndReset expects a reset to restore exactly this string.
	 */
	static final String BASE = "com.solrezo.KeepScreen@com.solrezo.KeepScreenLite@com.android.launcher@com.android.launcher2"
			+ "@com.htc.launcher@com.htc.android.mail@com.solrezo.TasKiller@com.solrezo.TasKillerFull";

	/**
	 * setup() runs create, start and resume. The "/runWidget/" intent sent at launch is consumed
	 * here, so the next nextService() call in a test sees only intents caused by its own actions.
	 */
	private TasKiller start() {
		TasKiller a = Robolectric.buildActivity(TasKiller.class).setup().get();
		assertEquals("/runWidget/", nextService());
		return a;
	}

	private GridView grid(TasKiller a) {
		return (GridView) a.findViewById(R.id.Conteneur);
	}

	/**
	 * Focus makes the activity read the settings again and rebuild the list; idling the main
	 * looper runs the posted work before the cells' txtTask labels are read in grid order.
	 */
	private List<String> shown(TasKiller a) {
		a.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid(a).getChildCount(); i++)
			names.add(((TextView) grid(a).getChildAt(i).findViewById(R.id.txtTask)).getText().toString());
		return names;
	}

	/** Taps cell pos, then (with the popup) item: 0 Kill, 1 Ignore, 2 Switch. */
	private void tap(TasKiller a, int pos, int item) {
		// A negative item returns right after the click, for the onekill case where no popup is
		// expected; otherwise the three popup entries must read Kill, Ignore, Switch in that order
		// and the popup must close on the click.
		grid(a).performItemClick(grid(a).getChildAt(pos), pos, pos);
		PopupWindow w = shadowOf(Host.app()).getLatestPopupWindow();
		if (item < 0) return;
		assertTrue(w.isShowing());
		ViewGroup items = (ViewGroup) w.getContentView();
		assertEquals("Kill Ignore Switch", title(items, 0) + " " + title(items, 1) + " " + title(items, 2));
		items.getChildAt(item).performClick();
		assertTrue(!w.isShowing());
	}

	private String title(ViewGroup items, int i) {
		return ((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString();
	}

	/**
	 * The anonymous menu item returns context-menu info for cell pos, which is how
	 * onContextItemSelected learns the target cell; item 0 switches, 1 ignores and 2 force-kills,
	 * as contextMenuSwitchesIgnoresAndForceKills uses them.
	 */
	private void context(TasKiller a, int item, int pos) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(grid(a).getChildAt(pos), pos, pos);
		a.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/**
	 * Every intent the activity sends must target TasKillerLauncher; only its data URI differs,
	 * e.g. "/show/7" or "/stopWidget/".
	 */
	private String nextService() {
		Intent i = Host.nextService();
		assertEquals(TasKillerLauncher.class.getName(), i.getComponent().getClassName());
		return i.getData().toString();
	}

	/**
	 * Four process names give two rows: beta is ignored, and "com.ex.alpha:remote" adds no second
	 * alpha row. 300 * 1024 * 1024 bytes of free memory are shown as "300 M", and icon mode gives
	 * three columns.
	 */
	@Test
	public void listsRunningAppsWithTheFreeMemory() {
		Host.run("com.ex.alpha", "com.ex.beta", "com.ex.gamma", "com.ex.alpha:remote");
		Host.prefs("ignore", "com.ex.beta");
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		mem.availMem = 300L * 1024 * 1024;
		shadowOf(Host.am()).setMemoryInfo(mem);
		TasKiller a = start();
		assertEquals(Arrays.asList("alpha", "gamma"), shown(a));
		assertEquals(3, grid(a).getNumColumns());
		assertEquals("Available memory: 300 M", ((TextView) a.findViewById(R.id.txtMem)).getText().toString());
	}

	/**
	 * Icons start 48 wide. After the preference change, focus brings list mode: one column,
	 * 32-wide icons, the listcell layout as the cell tag, and the ignored beta plus the app's own
	 * entry shown first.
	 */
	@Test
	public void settingsChangeTheListOnFocus() {
		Host.run("com.ex.alpha", "com.ex.beta");
		Host.prefs("ignore", "com.ex.beta");
		TasKiller a = start();
		View icon = grid(a).getChildAt(0).findViewById(R.id.imgTask);
		assertEquals(48, icon.getLayoutParams().width);
		Host.prefs("show_ignored", true);
		Host.prefs("iconsmode", false);
		Host.prefs("icons", false);
		assertEquals(Arrays.asList("TasKiller", "alpha", "beta"), shown(a));
		assertEquals(1, grid(a).getNumColumns());
		icon = grid(a).getChildAt(1).findViewById(R.id.imgTask);
		assertEquals(32, icon.getLayoutParams().width);
		assertEquals(R.layout.listcell, grid(a).getChildAt(1).getTag());
	}

	/**
	 * The grid is not refreshed between taps, so cell 0 is still alpha for the Ignore tap; only
	 * the final shown() drops alpha.
	 */
	@Test
	public void popupKillsIgnoresAndSwitches() {
		Host.run("com.ex.alpha", "com.ex.beta");
		TasKiller a = start();
		tap(a, 0, 0);
		assertEquals(Arrays.asList("com.ex.alpha"), Host.killed);
		tap(a, 1, 2);
		assertEquals("/show/com.ex.beta", nextService());
		tap(a, 0, 1);
		assertTrue(Host.ignore().endsWith("@com.ex.alpha"));
		assertEquals(Arrays.asList("beta"), shown(a));
	}

	/**
	 * sync has a running service but is not in the processes given to Host.run, so Kill opens the
	 * system RunningServices screen and kills nothing, while alpha is killed directly. Killing the
	 * app's own entry at cell 0 stops the widget and finishes the activity.
	 */
	@Test
	public void killOpensRunningServicesForAServiceOnlyAndStopsThisApp() {
		Host.run("com.ex.alpha");
		Host.install("com.ex.sync");
		ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
		s.service = new ComponentName("com.ex.sync", "com.ex.sync.SyncService");
		ActivityManager.RunningServiceInfo s2 = new ActivityManager.RunningServiceInfo();
		s2.service = new ComponentName("com.ex.alpha", "com.ex.alpha.Player");
		shadowOf(Host.am()).setServices(Arrays.asList(s, s2));
		Host.prefs("show_ignored", true);
		TasKiller a = start();
		assertEquals(Arrays.asList("TasKiller", "alpha", "sync"), shown(a));
		tap(a, 2, 0);
		assertEquals("com.android.settings.RunningServices", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.killed.isEmpty());
		tap(a, 1, 0);
		assertEquals(Arrays.asList("com.ex.alpha"), Host.killed);
		tap(a, 0, 0);
		assertEquals("/stopWidget/", nextService());
		assertTrue(a.isFinishing());
	}

	/**
	 * With onekill, one tap kills and no popup window is ever created.
	 */
	@Test
	public void oneKillKillsOnTap() {
		Host.run("com.ex.alpha");
		Host.prefs("onekill", true);
		TasKiller a = start();
		tap(a, 0, -1);
		assertEquals(Arrays.asList("com.ex.alpha"), Host.killed);
		assertNull(shadowOf(Host.app()).getLatestPopupWindow());
	}

	@Test
	public void contextMenuSwitchesIgnoresAndForceKills() {
		Host.run("com.ex.alpha");
		List<ActivityManager.RunningAppProcessInfo> procs = Host.am().getRunningAppProcesses();
		procs.get(1).pkgList = new String[] { "com.ex.alpha", "com.ex.alpha.plugin" };
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName("com.ex.alpha", "com.ex.alpha.Main");
		task.id = 7;
		shadowOf(Host.am()).setTasks(Arrays.asList(task));
		TasKiller a = start();
		context(a, 0, 0);
		assertEquals("/show/7", nextService());
		context(a, 2, 0);
		assertEquals(Arrays.asList("com.ex.alpha", "com.ex.alpha.plugin"), Host.killed);
		context(a, 1, 0);
		assertTrue(Host.ignore().endsWith("@com.ex.alpha"));
	}

	/**
	 * Kill-all skips ignored beta and the app itself, then finishes the activity.
	 */
	@Test
	public void killAllSparesIgnoredAppsAndItself() {
		Host.run("com.ex.alpha", "com.ex.beta", "com.ex.gamma");
		Host.prefs("ignore", "com.ex.beta");
		TasKiller a = start();
		a.findViewById(R.id.btKillAll).performClick();
		assertEquals(Arrays.asList("com.ex.alpha", "com.ex.gamma"), Host.killed);
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsMenu() {
		Host.run();
		TasKiller a = start();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		menu.findMenuItem("Settings").click();
		assertEquals(PreferenceList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menu.findMenuItem("Faq").click();
		Intent faq = shadowOf(a).getNextStartedActivity();
		assertEquals(Help.class.getName(), faq.getComponent().getClassName());
		Help help = Robolectric.buildActivity(Help.class, faq).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(a.getString(R.string.helpFile), ((TextView) scroll.getChildAt(0)).getText().toString());
		menu.findMenuItem("About").click();
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Changelog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		menu.findMenuItem("Kill me").click();
		assertEquals("/disableautokill/", nextService());
	}

	@Test
	public void statusNotificationFollowsTheSetting() {
		Host.run();
		Host.prefs("disable_notification", false);
		TasKiller a = start();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(666));
		Host.prefs("disable_notification", true);
		a.onWindowFocusChanged(true);
		assertNull(shadowOf(nm).getNotification(666));
	}

	@Test
	public void ignoreListSeededMigratedAndReset() {
		Host.run();
		TasKiller a = start();
		assertEquals(8, Host.ignore().split("@").length);
		assertTrue(Arrays.asList(Host.ignore().split("@")).containsAll(Arrays.asList(BASE.split("@"))));
		Host.prefs("ignore", "com.popol.reset");
		a.onWindowFocusChanged(true);
		assertEquals(BASE, Host.ignore());
		Host.prefs("version", 30);
		Host.prefs("ignore", "com.ex.alpha");
		start();
		assertEquals("com.ex.alpha@com.android.launcher2", Host.ignore());
	}
}
