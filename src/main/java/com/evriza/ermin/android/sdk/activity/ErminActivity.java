package com.evriza.ermin.android.sdk.activity;

import android.app.Activity;

import com.evriza.ermin.android.sdk.ErminAgent;
import com.evriza.ermin.android.sdk.ErminUtils;

/**
 * Base activity reporting itself to {@link ErminAgent}: it starts as the current activity when it
 * comes to the front and ends when it leaves, under the name
 * {@link ErminUtils#buildErminActivityName(Class)} gives for its class.
 */
public class ErminActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		ErminAgent.getInstance(this).startActivity(this,
				ErminUtils.buildErminActivityName(getClass()), null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ErminAgent.getInstance(this).endActivity();
	}

}
