package com.evriza.ermin.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.evriza.ermin.IErminService;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Acts as an app-side frontend for the Ermin Android service. This class
 * binds to the service whenever possible and forwards any method call.
 * Calls made while the service is not bound are queued until the service
 * connection is established.
 * 
 * @see ErminUtils
 */
public class ErminAgent {
	private static ErminAgent instance;

	private final static Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	private boolean reportCrash;

	private final class CrashReporter implements Thread.UncaughtExceptionHandler {
		public void uncaughtException(Thread thread, Throwable throwable) {
			// Crash context: type and location
			String crashType = null;
			String crashLocation = null;
			// First, determine whether it's an out of memory error
			boolean outOfMemory = false;
			Throwable currentThrowable = throwable;
			while (currentThrowable != null) {
				if (currentThrowable instanceof OutOfMemoryError) {
					outOfMemory = true;
					break;
				}
				currentThrowable = currentThrowable.getCause();
			}
			String crashStackTrace = Log.getStackTraceString(throwable);
			if (!outOfMemory) {
				crashType = throwable.getClass().getName();
				// Get first (latest) stack frame
				crashLocation = throwable.getStackTrace()[0].toString();
			} else {
				// OutOfMemoryError crash
				crashType = OutOfMemoryError.class.getName();
			}

			// Send crash report to the Ermin service
			Intent crashReportIntent = ErminUtils.resolveErminService(context, 1, 1);
			if (crashReportIntent != null) {
				crashReportIntent.putExtra("com.evriza.ermin.intent.extra.CRASH_TYPE", crashType);
				crashReportIntent.putExtra("com.evriza.ermin.intent.extra.CRASH_LOCATION", crashLocation);
				crashReportIntent.putExtra("com.evriza.ermin.intent.extra.CRASH_STACK_TRACE", crashStackTrace);
				context.startService(crashReportIntent);
			}

			// Delegate to default exception handler
			defaultExceptionHandler.uncaughtException(thread, throwable);
		}
	}

	private CrashReporter crashReporter = new CrashReporter();

	Queue pendingTasks = new LinkedList();

	Runnable retryTask = new RetryTask(this);

	Handler handler;

	IErminService service;

	Context context;
	
	ServiceConnection serviceConnection = new AgentServiceConnection(this);
	
	ComponentName boundComponent;
	
	public interface DeviceIdListener {
		
		void onDeviceIdGot(String deviceId);
		
	}
	
	private ErminAgent(Context context) {
		this.context = context.getApplicationContext();
		this.handler = new Handler();

		// Auto-report crashes only if configured to do so
		// Or by default, if no ermin:reportCrash in application meta-data
		try {
			Bundle appMetaData = this.context.getPackageManager().getApplicationInfo(
					this.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (appMetaData == null)
				this.reportCrash = true;
			else
				this.reportCrash = appMetaData.getBoolean("ermin:reportCrash", true);
		} catch (PackageManager.NameNotFoundException e) {
			this.reportCrash = false;
		}
		if (this.reportCrash)
			Thread.setDefaultUncaughtExceptionHandler(crashReporter);

		// Start listening for new package events
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");

		final ErminAgent agent = this;
		this.context.registerReceiver(new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// Nothing to do when already bound
				if (agent.service != null) {
					return;
				}

				// Re-bind only when pending commands to execute
				// or when an activity was alive
				if (agent.pendingTasks.size() <= 0
						&& ErminActivityManager.getInstance().getCurrentActivityAlias() == null) {
					return;
				}

				// Forget the pending binding if the added package is the one being bound
				String packageName = intent.getData().getSchemeSpecificPart();
				if (agent.boundComponent != null
						&& packageName.equals(agent.boundComponent.getPackageName())) {
					agent.boundComponent = null;
				}
				agent.bindErminService();
			}
		}, filter);

		// Notify this application's receivers that the agent was created
		Intent intent = new Intent("com.evriza.ermin.intent.action.AGENT_CREATED");
		String callerPackageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		for (ResolveInfo receiver : pm.queryBroadcastReceivers(intent, 0)) {
			ActivityInfo activityInfo = receiver.activityInfo;

			// Only receivers of this package
			if (!activityInfo.packageName.equals(callerPackageName))
				continue;

			// Send explicitly per registered component
			intent.setComponent(new ComponentName(callerPackageName, activityInfo.name));
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Gets the agent singleton.
	 */
	public static ErminAgent getInstance(Context context) {
		context = context.getApplicationContext();
		if (instance == null)
			instance = new ErminAgent(context);
		return instance;
	}

	/**
	 * Resolve service explicitly to bind to it.
	 * When a component name is set to be bound, do nothing (already doing it).
	 */
	private void bindErminService() {
		handler.removeCallbacks(retryTask);
		if (this.service == null && boundComponent == null) {
			Intent service = ErminUtils.resolveErminService(context, 1, 1);
			if (service != null) {
				boundComponent = service.getComponent();
				context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Run task only when service is bound, otherwise enqueue.
	 * Enqueueing keeps the 200 latest events.
	 * 
	 * @param task
	 *            Task to be run using the current bound service {@link #service}.
	 */
	private void runOrQueue(Runnable task) {
		bindErminService(); // request early, in case not already running

		if (this.service == null) {
			pendingTasks.offer(task);
			if (pendingTasks.size() > 200) {
				pendingTasks.remove();
			}
		} else {
			task.run();

			// When no activity is running, schedule the delayed task
			if (ErminActivityManager.getInstance().getCurrentActivityAlias() == null) {
				handler.postDelayed(retryTask, 30000);
			}
		}
	}

	/**
	 * Sends a <code>startActivity</code> command to service. If service is not bound yet,
	 * enqueues the command till the service connection to be established.
	 * 
	 * @param activityBase The current activity.
	 * @param alias An activity alias.
	 * @param params Activity parameters.
	 */
	public void startActivity(Activity activityBase, final String alias, final Bundle params) {
		ErminActivityManager.getInstance().setCurrentActivity(activityBase, alias);

		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.startActivity(alias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends an <code>endActivity</code> command to service. If service is not bound yet,
	 * enqueues the command till the service connection to be established.
	 * 
	 * @see #startActivity(Activity, String, Bundle)
	 */
	public void endActivity() {
		ErminActivityManager.getInstance().removeCurrentActivity();

		// Send to service
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.endActivity();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void startJob(final String jobAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.startJob(jobAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void endJob(final String jobAlias) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.endJob(jobAlias);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendEvent(final String eventAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendEvent(eventAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendSessionEvent(final String eventAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendSessionEvent(eventAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendJobEvent(final String jobAlias, final String eventAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendJobEvent(eventAlias, jobAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendError(final String errorAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendError(errorAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendSessionError(final String errorAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendSessionError(errorAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendJobError(final String jobAlias, final String errorAlias, final Bundle params) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendJobError(errorAlias, jobAlias, params);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends a message through the service.
	 * 
	 * @param message
	 *            The message to send.
	 */
	public void sendMessage(final Bundle message) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					service.sendMessage(message);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Enqueues a request for the current device identifier and
	 * gives it to the provided {@link DeviceIdListener}, when
	 * service reached.
	 * 
	 * @param listener The listener receiving the device identifier.
	 */
	public void getDeviceId(final DeviceIdListener listener) {
		runOrQueue(new Runnable() {
			public void run() {
				try {
					String id = service.getDeviceId();
					listener.onDeviceIdGot(id);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void checkIncomingMessages() {
		bindErminService();
	}
}
