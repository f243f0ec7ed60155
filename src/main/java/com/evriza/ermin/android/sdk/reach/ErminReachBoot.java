package com.evriza.ermin.android.sdk.reach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evriza.ermin.android.sdk.ErminAgent;

/**
 * Reach component broadcast receiver.
 * 
 * <p>
 * You should not instantiate this class by yourself, but simply declare it in your
 * AndroidManifest.xml file.
 * </p>
 * 
 */
public class ErminReachBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ErminReachAgent.getInstance(context).start();
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Fetch pending messages after the device boots.
			ErminAgent.getInstance(context).checkIncomingMessages();
		}
	}

}
