/*
 * Reacts to foreground activity changes on behalf of the reach agent. When a named activity
 * becomes current, it makes sure that activity holds a notification view, inflating and attaching
 * the layout only once, then hides it. With no name, a notification that the agent is still
 * showing but whose notifier is inactive is dismissed, and the agent returns to idle.
 */
package com.evriza.ermin.android.sdk.reach;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evriza.ermin.android.sdk.ErminActivityManager;

import java.lang.ref.WeakReference;

final class CurrentActivityListener implements ErminActivityManager.Listener
{
    private ErminReachAgent agent;

    CurrentActivityListener(final ErminReachAgent agent)
    {
        this.agent = agent;
    }

    @Override
    public final void onCurrentActivityChanged(final WeakReference activity, final String activityName)
    {
        if (activityName != null)
        {
            Activity currentActivity = (Activity) activity.get();
            // View and layout IDs are looked up by name in the host app's package, so the app's
            // resources supply them.
            View view = currentActivity.findViewById(agent.context.getResources().getIdentifier(
                    "ermin_notification_view",
                    "id",
                    agent.context.getPackageName()));
            if (view == null)
            {
                // Inflate the notification layout and add it to the activity if it does not contain it yet.
                final int ID = agent.context.getResources().getIdentifier(
                        "ermin_notification_layout",
                        "layout",
                        agent.context.getPackageName());
                view = LayoutInflater.from(agent.context).inflate(ID, null);
                currentActivity.addContentView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Hidden whether just added or already present, so a newly current activity starts
            // with no visible notification.
            view.setVisibility(View.GONE);
        }
        else
        {
            // Both checks must pass: only a notification in progress whose notifier is no longer
            // active is dismissed.
            if (agent.state == ErminReachAgent.AgentState.NOTIFYING && !agent.notifier.isActive())
            {
                agent.state = ErminReachAgent.AgentState.IDLE;
                agent.dismiss(agent.currentContent);
            }
        }
    }
}
