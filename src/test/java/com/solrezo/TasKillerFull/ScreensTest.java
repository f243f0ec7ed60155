/*
 * Robolectric tests for TasKiller's settings screens: the preference list, the ignore list, the
 * skin selector and the settings screen. Host.run resets the shadowed device, and Host.prefs and
 * Host.ignore write and read the default shared preferences. Tests that write skins create /sdcard
 * when it is missing and remove what they wrote in a finally block. click, ok and started stand in
 * for a preference tap, confirming the latest dialog, and reading the next launched activity's
 * class.
 */
package com.solrezo.TasKillerFull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ScreensTest {
	/**
	 * Files that make up a skin. Both the selector copy and the settings export must produce each
	 * of them under /sdcard/taskiller.
	 */
	static final String[] SKIN = { "widget.png", "widget1.png", "widget2.png", "widget3.png", "widget4.png", "widget5.png",
			"widgetX.png", "taskbar.png" };

	/**
	 * Taps each row whose Preference has the given key. The adapter index doubles as the child
	 * index, which holds while the rows are laid out from the top.
	 */
	private void click(PreferenceActivity p, String key) {
		ListView lv = p.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey()))
				lv.performItemClick(lv.getChildAt(i), i, ad.getItemId(i));
		}
		// Drains the looper so the click handlers' posted work and toasts happen before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void ok() {
		// Presses the positive button of the most recently shown dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String started(android.app.Activity a) {
		// Class name of the next activity that a started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void preferencesPersistAndOpenTheirScreens() {
		Host.run();
		PreferenceList p = Robolectric.buildActivity(PreferenceList.class).setup().get();
		click(p, "sleepkill");
		assertTrue(p.getPreferenceManager().getSharedPreferences().getBoolean("sleepkill", false));
		// Turning sleepkill on shows the resetforoption toast.
		assertEquals(p.getString(R.string.resetforoption), ShadowToast.getTextOfLatestToast());
		click(p, "btIgnoreList");
		assertEquals(IgnoreList.class.getName(), started(p));
		click(p, "btExportSkin");
		assertEquals(SkinSelector.class.getName(), started(p));
		// Reset first asks for confirmation. After OK, the ignore preference holds the reset
		// value.
		click(p, "btResetIgnore");
		ok();
		assertEquals("com.popol.reset", Host.ignore());
	}

	@Test
	public void ignoreListDeletes() {
		Host.run("com.ex.alpha");
		// Ignore entries are separated by @. alpha is installed, so its row shows the app label
		// Host gives it. com.ex.gone is not installed, so its row shows the raw package.
		Host.prefs("ignore", "com.ex.alpha@com.ex.gone");
		IgnoreList l = Robolectric.buildActivity(IgnoreList.class).setup().get();
		ListView lv = l.getListView();
		assertEquals("alpha", ((TextView) lv.getChildAt(0).findViewById(R.id.txtTask)).getText().toString());
		assertEquals("com.ex.gone", ((TextView) lv.getChildAt(1).findViewById(R.id.txtTask)).getText().toString());
		// Menu info for row 0, handed to the handler through the overridden getMenuInfo as a
		// long-press would.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getChildAt(0), 0, 0);
		l.onContextItemSelected(new RoboMenuItem(0) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Deleting row 0 rewrites the preference to the one remaining entry and leaves one row in
		// the adapter.
		assertEquals("com.ex.gone", Host.ignore());
		assertEquals(1, l.getListAdapter().getCount());
	}

	@Test
	public void skinSelectorCopiesTheChosenSkin() throws Exception {
		Host.run();
		boolean made = Host.sdcard();
		try {
			SkinSelector s = Robolectric.buildActivity(SkinSelector.class).setup().get();
			ListView lv = s.getListView();
			// Three skins are listed. The second, eclair, must show its name and a preview.
			assertEquals(3, lv.getCount());
			View eclair = lv.getChildAt(1);
			assertEquals("eclair", ((TextView) eclair.findViewById(R.id.SkinName)).getText().toString());
			assertNotNull(((ImageView) eclair.findViewById(R.id.SkinImage)).getDrawable());
			lv.performItemClick(eclair, 1, 1);
			ok();
			// Each copied file must equal its asset byte for byte. available() is taken as the
			// full asset length.
			for (String f : SKIN) {
				InputStream in = s.getAssets().open("skins/eclair/" + f);
				byte[] asset = new byte[in.available()];
				in.read(asset);
				assertArrayEquals(f, asset, Files.readAllBytes(new File("/sdcard/taskiller/" + f).toPath()));
			}
			// A theme marker file is written and the selector closes.
			assertTrue(new File("/sdcard/taskiller/theme").isFile());
			assertTrue(s.isFinishing());
		} finally {
			Host.cleanSdcard(made);
		}
	}

	@Test
	public void settingsScreenStoresExportsAndResets() {
		Host.run();
		boolean made = Host.sdcard();
		try {
			SettingsList s = Robolectric.buildActivity(SettingsList.class).setup().get();
			s.findViewById(R.id.settingsBigIcons).performClick();
			s.findViewById(R.id.settingsShowIgnore).performClick();
			// Each checkbox stores 1 in the private TasKiller preferences.
			assertEquals(1, s.getSharedPreferences("TasKiller", Context.MODE_PRIVATE).getInt("icons", 0));
			assertEquals(1, s.getSharedPreferences("TasKiller", Context.MODE_PRIVATE).getInt("show_ignored", 0));
			// The theme option stays disabled until a skin has been exported.
			assertFalse(s.findViewById(R.id.settingsEnableTheme).isEnabled());
			s.findViewById(R.id.btExportSkin).performClick();
			for (String f : SKIN) {
				Bitmap b = BitmapFactory.decodeFile("/sdcard/taskiller/" + f);
				// Exported images are 48 px wide, except the taskbar at 292 px.
				assertEquals(f, f.equals("taskbar.png") ? 292 : 48, b.getWidth());
			}
			s.findViewById(R.id.settingsResetIgnore).performClick();
			assertEquals("com.popol.reset", Host.ignore());
			s.findViewById(R.id.settingsIgnoreList).performClick();
			assertEquals(IgnoreList.class.getName(), started(s));
			// A fresh screen sees the exported skin and enables the theme option.
			s = Robolectric.buildActivity(SettingsList.class).setup().get();
			assertTrue(s.findViewById(R.id.settingsEnableTheme).isEnabled());
		} finally {
			Host.cleanSdcard(made);
		}
	}
}
