package com.evriza.ermin.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives Ermin messages and passes those whose signature is verified to
 * {@link #onMessageReceived(Context, String, String, String)}.
 */
public abstract class ErminMessageReceiver extends BroadcastReceiver {

	public ErminMessageReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle messageBundle = intent.getBundleExtra("com.evriza.ermin.intent.extra.MESSAGE");
		if (messageBundle != null) {
			String payload = messageBundle.getString("payload");
			String signature = messageBundle.getString("signature");
			if (SignatureVerifier.verify(payload, signature)) {
				String messageId = messageBundle.getString("id");
				String replyTo = messageBundle.getString("replyto");
				onMessageReceived(context, messageId, payload, replyTo);
			}
		}
	}

	/**
	 * Implement to process the incoming message.
	 * 
	 * @param context
	 *            The context handed to the BroadcastReceiver itself.
	 * @param messageId
	 *            The message identifier.
	 * @param payload
	 *            The message payload.
	 * @param replyTo
	 *            The message "replyto" value.
	 */
	protected abstract void onMessageReceived(Context context, String messageId, String payload,
			String replyTo);
}
