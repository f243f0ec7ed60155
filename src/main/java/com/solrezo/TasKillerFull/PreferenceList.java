/*
 * Shows the preference screen built from R.xml.prefs and acts on clicks of four keyed entries.
 * These open the IgnoreList screen, show a notice for the sleepkill option, reset the stored
 * ignore list after a confirmation dialog, and open SkinSelector. Returning false tells the
 * framework the click was not consumed here, so its own handling of the preference still runs.
 */
package com.solrezo.TasKillerFull;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;
import com.android.vending.licensing.R;

public class PreferenceList extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		addPreferencesFromResource(R.xml.prefs);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.getKey().equals("btIgnoreList")) {
			Intent i = new Intent();
			ComponentName comp = new ComponentName(this.getPackageName(), this.getPackageName() + ".IgnoreList");
			i.setComponent(comp);
			i.setAction("android.intent.action.MAIN");
			startActivityForResult(i, 0);
		}

		if (preference.getKey().equals("sleepkill")) {
			// Only a notice is shown. No setting is changed by this method for sleepkill.
			Toast.makeText(this, R.string.resetforoption, Toast.LENGTH_LONG).show();
		}

		if (preference.getKey().equals("btResetIgnore")) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("Ignore List");
			b.setIcon(android.R.drawable.ic_delete);
			b.setMessage("Warning !\n ignore list will be deleted."); // à
																		// mettre
																		// en
																		// ressources
			b.setNegativeButton("Cancel", null);
			// The reset runs only from the Ok button. Cancel has no listener and just closes the
			// dialog.
			b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PreferenceList.this);
					SharedPreferences.Editor ed = settings.edit();
					// The reset overwrites the "ignore" string with a single fixed entry rather
					// than removing the key.
					ed.putString("ignore", "com.popol.reset");
					// commit writes synchronously, so the new value is stored before the
					// confirmation toast appears.
					ed.commit();
					Toast.makeText(PreferenceList.this, R.string.settingsMsgIgnoreClear, Toast.LENGTH_SHORT).show();
				}
			});
			b.show();

		}

		if (preference.getKey().equals("btExportSkin")) {
			Intent i = new Intent();
			i.setComponent(new ComponentName(this.getPackageName(), SkinSelector.class.getCanonicalName()));
			startActivityForResult(i, 23);
		}
		return false;
	}

}
