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
	protected void onMessageReceived(Context context, String messageId, String payload, String replyTo) {
		ErminReachAgent agent = ErminReachAgent.getInstance(context);
		// Start agent if agent is not started
		agent.start();
		agent.receiveMessage(payload, replyTo);
	}

}
