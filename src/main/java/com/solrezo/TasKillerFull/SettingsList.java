/*
 * Settings screen that binds three checkboxes to integer flags in the private TasKiller
 * preferences, opens the IgnoreList activity, resets the ignore entry in the default preferences,
 * and exports the built-in skin images. Export writes a theme marker file and eight PNGs under
 * /sdcard/taskiller, the same names SkinSelector copies from its assets. The theme checkbox is
 * enabled only once that marker file exists, so a theme becomes selectable after an export or a
 * skin selection followed by a return to this screen.
 */
package com.solrezo.TasKillerFull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsList extends Activity {

	/**
	 * Private preferences file holding the icons, show_ignored and theme flags, each stored as 1
	 * or 0.
	 */
	private static final String PREFS_NAME = "TasKiller";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Button bt = (Button) findViewById(R.id.settingsIgnoreList);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				ComponentName comp = new ComponentName(getPackageName(), getPackageName() + ".IgnoreList");
				i.setComponent(comp);
				i.setAction(Intent.ACTION_MAIN);
				// The target is named explicitly as <package>.IgnoreList, so it resolves only
				// inside this app; request code 0.
				startActivityForResult(i, 0);
			}
		});

		// On charge les sp
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		CheckBox ck = (CheckBox) findViewById(R.id.settingsBigIcons);
		// Flags are ints rather than booleans; any value above 0 counts as checked, and an absent
		// key defaults to unchecked.
		ck.setChecked(settings.getInt("icons", 0) > 0);
		ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor ed = settings.edit();
				ed.putInt("icons", isChecked ? 1 : 0);
				// commit writes synchronously, so the flag is on disk before the listener returns.
				ed.commit();
			}

		});

		ck = (CheckBox) findViewById(R.id.settingsShowIgnore);
		ck.setChecked(settings.getInt("show_ignored", 0) > 0);
		ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor ed = settings.edit();
				ed.putInt("show_ignored", isChecked ? 1 : 0);
				ed.commit();
			}
		});

		ImageButton ib = (ImageButton) findViewById(R.id.settingsResetIgnore);
		ib.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The ignore list lives in the default preferences, where TasKiller reads it.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsList.this);
				SharedPreferences.Editor ed = settings.edit();
				// Replaces the whole ignore entry with a fixed value instead of removing the key,
				// and does so in the default preferences, not in PREFS_NAME.
				ed.putString("ignore", "com.popol.reset");
				ed.commit();
				Toast.makeText(view.getContext(), R.string.settingsMsgIgnoreClear, Toast.LENGTH_SHORT).show();
			}
		});

		ck = (CheckBox) findViewById(R.id.settingsEnableTheme);
		Button bexport = (Button) findViewById(R.id.btExportSkin);
		bexport.setEnabled(true);
		// The theme checkbox starts disabled and is enabled only when /sdcard/taskiller/theme
		// exists as a regular file; a directory at that path keeps it off.
		ck.setEnabled(false);
		File f = new File("/sdcard/taskiller/theme");
		if (f.isFile()) ck.setEnabled(true);
		// The stored theme flag is shown even while the box is disabled, so it can read as checked
		// but be locked.
		ck.setChecked(settings.getInt("theme", 0) > 0);
		ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor ed = settings.edit();
				ed.putInt("theme", isChecked ? 1 : 0);
				ed.commit();
			}

		});
		bexport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap bmp;
				File f = new File("/sdcard/taskiller");
				FileOutputStream fos = null;
				try {
					// mkdir returns false when the folder already exists; that result is ignored
					// and writing continues.
					f.mkdir();
					// Creer le fichier theme
					f = new File("/sdcard/taskiller/theme");
					// createNewFile leaves an existing marker untouched; the file stays empty and
					// only its presence matters to onCreate.
					f.createNewFile();
					// Transformer les bitmap de base en png externe
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bmp);
					fos = new FileOutputStream("/sdcard/taskiller/widget.png");
					Drawable dr = getResources().getDrawable(R.drawable.skull_icon3);
					dr.setBounds(0, 0, 48, 48);
					dr.draw(c);
					// PNG is lossless, so the quality argument 75 has no effect on the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier taskbar
					fos = new FileOutputStream("/sdcard/taskiller/taskbar.png");
					dr = getResources().getDrawable(R.drawable.taskbar_back_lava);
					dr.setBounds(0, 0, 292, 84);
					bmp = Bitmap.createBitmap(292, 84, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier count 1
					fos = new FileOutputStream("/sdcard/taskiller/widget1.png");
					dr = getResources().getDrawable(R.drawable.ct_1);
					dr.setBounds(0, 0, 48, 48);
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier count 2
					fos = new FileOutputStream("/sdcard/taskiller/widget2.png");
					dr = getResources().getDrawable(R.drawable.ct_2);
					dr.setBounds(0, 0, 48, 48);
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier count 3
					fos = new FileOutputStream("/sdcard/taskiller/widget3.png");
					dr = getResources().getDrawable(R.drawable.ct_3);
					dr.setBounds(0, 0, 48, 48);
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier count 4
					fos = new FileOutputStream("/sdcard/taskiller/widget4.png");
					dr = getResources().getDrawable(R.drawable.ct_4);
					dr.setBounds(0, 0, 48, 48);
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier count 5
					fos = new FileOutputStream("/sdcard/taskiller/widget5.png");
					dr = getResources().getDrawable(R.drawable.ct_5);
					dr.setBounds(0, 0, 48, 48);
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();

					// Fichier count X
					fos = new FileOutputStream("/sdcard/taskiller/widgetX.png");
					dr = getResources().getDrawable(R.drawable.ct_x);
					dr.setBounds(0, 0, 48, 48);
					bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
					c = new Canvas(bmp);
					dr.draw(c);
					bmp.compress(Bitmap.CompressFormat.PNG, 75, fos);
					fos.flush();
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					// Closes the stream left open by a failed write; a closed one is closed again harmlessly.
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e2) {
					}
				}
			}
		});
	}
}
