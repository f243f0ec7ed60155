package com.evriza.ermin.android.sdk;

import android.content.Context;

/**
 * Posted by {@link ErminAgent} 30 s after a call made while no activity is current, and removed
 * whenever the agent binds again: if still no activity is current, releases the service binding
 * so that the service can stop when idle. The next call binds again.
 */
final class RetryTask implements Runnable {
	private ErminAgent agent;

	RetryTask(ErminAgent agent) {
		this.agent = agent;
	}

	public void run() {
		if (ErminActivityManager.getInstance().getCurrentActivityAlias() == null) {
			Context context = agent.context;
			context.unbindService(agent.serviceConnection);
			agent.service = null;
			agent.boundComponent = null;
		}
	}
}
