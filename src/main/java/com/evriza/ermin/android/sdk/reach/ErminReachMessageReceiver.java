package com.evriza.ermin.android.sdk.reach;

import android.content.Context;

import com.evriza.ermin.android.sdk.ErminMessageReceiver;

/**
 * Reach component broadcast receiver.
 * 
 * <p>
 * You should not instantiate this class by yourself, but simply declare it in your
 * AndroidManifest.xml file.
 * </p>
 * 
 */
public class ErminReachMessageReceiver extends ErminMessageReceiver {

	@Override
	protected void onMessageReceived(Context context, String from, String message, String sender) {
		ErminReachAgent agent = ErminReachAgent.getInstance(context);
		// Start agent if agent is not started
		agent.start();
		agent.receiveMessage(message, sender);
	}

}
