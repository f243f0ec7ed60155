package com.evriza.ermin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

public class MessageBroadcaster {

    /**
     * Broadcasts a message to the broadcast receivers of the given package.
     * @param packageName package whose receivers get the message
     * @param message message as received
     */
    public void broadcast(String packageName, PushMessage message) {
        Bundle payload = new Bundle();
        // The message fields go into a bundle under fixed keys, carried as one extra.
        payload.putString("id", message.getId());
        payload.putString("payload", message.getPayload());
        payload.putString("signature", message.getSignature());
        payload.putString("replyto", message.getReplyTo());

        Intent messageIntent = new Intent("com.evriza.ermin.intent.action.MESSAGE");
        messageIntent.putExtra("com.evriza.ermin.intent.extra.MESSAGE", payload);

        Context context = com.evriza.ermin.android.service.AppContext.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        // Resolves every receiver for the action, then sends only to those in the packageName
        // package. If none match, nothing is sent.
        List broadcastReceivers = packageManager.queryBroadcastReceivers(messageIntent, 0);
        for (Iterator i = broadcastReceivers.iterator(); i.hasNext();) {
            ResolveInfo receiverInfo = (ResolveInfo) i.next();
            ActivityInfo activityInfo = receiverInfo.activityInfo;
            if (activityInfo.packageName.equals(packageName)) {
                // The same intent is reused. Its component is overwritten for each matching
                // receiver just before each send.
                messageIntent.setComponent(new ComponentName(packageName, activityInfo.name));
                context.sendBroadcast(messageIntent);
            }
        }
    }
}
