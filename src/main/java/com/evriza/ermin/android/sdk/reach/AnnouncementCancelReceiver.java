/*
 * Broadcast receiver that reads the announcement extra from an incoming intent and cancels that
 * content using the receiving context.
 */
package com.evriza.ermin.android.sdk.reach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class AnnouncementCancelReceiver extends BroadcastReceiver
{
    /**
     * The agent argument is accepted but not stored, so the receiver holds no state.
     */
    AnnouncementCancelReceiver(final ErminReachAgent agent)
    {
        // Nothing!
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final ErminReachContent content = (ErminReachContent) intent.getParcelableExtra("com.evriza.ermin.intent.extra.ANNOUNCEMENT");
        content.cancel(context);
    }
}
