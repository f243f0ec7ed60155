/*
 * Receives the bind callbacks for ErminAgent and updates its shared fields. On connect, it stores
 * the service proxy and runs the tasks queued while unbound. On disconnect, it resolves the best
 * implementation again and rebinds when that is a different component.
 */
package com.evriza.ermin.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evriza.ermin.IErminService;

import java.util.Iterator;

final class AgentServiceConnection implements ServiceConnection {
	private ErminAgent agent;

	AgentServiceConnection(ErminAgent agent) { this.agent = agent; }

	public final void onServiceConnected(ComponentName className, IBinder service) {
		agent.service = IErminService.Stub.asInterface(service);
		// A null marker means no bind is in flight, so the agent's next bindErminService call may
		// bind again.
		agent.boundComponent = null;

		// Run all tasks queued while the service was not bound
		Iterator iterator = agent.pendingTasks.iterator();
		// Tasks run only after service is set, because each one calls agent.service.
		while (iterator.hasNext()) {
			Runnable task = (Runnable) iterator.next();
			task.run();
		}

		// Finished: clear all tasks
		agent.pendingTasks.clear();
	}

	public final void onServiceDisconnected(ComponentName className) {
		agent.service = null;
		
		Context context = agent.context;
		Intent service = ErminUtils.resolveErminService(context, 1, 1);
		if (service != null) {
			agent.boundComponent = service.getComponent();
			// When the same component resolves again, the existing binding is kept.
			if (!agent.boundComponent.equals(className)) {
				// Rebind to the newly resolved implementation
				agent.handler.removeCallbacks(agent.retryTask);
				context.unbindService(agent.serviceConnection);
				context.bindService(service, agent.serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
}
