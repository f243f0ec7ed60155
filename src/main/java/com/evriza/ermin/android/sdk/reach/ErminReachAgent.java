/*
 * Runs one agent per process that turns incoming reach messages into notifications. A received
 * message is parsed, saved in the ContentStore, and then, on the handler thread, shown if nothing
 * else is being notified. show either posts a status bar notification or fills the
 * ermin_notification_view overlay of the current activity. state moves from IDLE to NOTIFYING in
 * show, to SHOWING in markShowing, and back to IDLE in dismiss, which also deletes the stored row.
 * Entering an activity while IDLE replays stored rows until one is shown. start must run before
 * receiveMessage or loadAll, since it creates the store.
 */
package com.evriza.ermin.android.sdk.reach;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.ermin.android.sdk.ErminActivityManager;
import com.evriza.ermin.android.sdk.ErminAgent;

import java.io.IOException;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Local Ermin agent for reach components. */
public class ErminReachAgent {

	/** Display states. */
	enum AgentState {
		/**
		 * Only in IDLE do new messages or activity changes try to show a content.
		 */
		IDLE,
		NOTIFYING,
		SHOWING
	}

	/** Callback used when iterating over messages in the store. */
	class ContentCallback {

		/** Returns true to go on with the next row. */
		public boolean onRow(long localId, String xml, String sender) {
			// Returns !shown, so the scan stops at the first content shown; contents not visible
			// in the current activity stay stored for a later scan.
			boolean shown = false;
			try {
				ErminReachContent content = parseContent(xml, sender);
				content.setLocalId(localId);
				shown = show(content);
			} catch (Exception e) {
				// Any failure deletes the row, so it is not retried; this includes a root that is
				// neither announcement nor poll, since parseContent then returns null and
				// setLocalId throws.
				store.delete(localId);
			}
			return !shown;
		}

	}

	private static final ErminActivityManager activityManager = ErminActivityManager.getInstance();

	private static ErminReachAgent instance;

	public static ErminReachAgent getInstance(Context context) {
		// The application context is kept, so an activity passed here is not held by the
		// singleton.
		context = context.getApplicationContext();
		if (instance == null) {
			instance = new ErminReachAgent(context);
		}
		return instance;
	}

	Context context;
	private Handler handler;
	private NotificationManager notificationManager;
	private int iconResId;
	private int notificationDefaults;
	private int requestCounter;
	private ErminAgent agent;
	/**
	 * Read and written from the handler's thread and from user callbacks; see the class overview
	 * for the transitions.
	 */
	AgentState state = AgentState.IDLE;
	ErminReachContent currentContent;
	ContentStore store;

	private ErminActivityManager.Listener activityListener = new ErminActivityManager.Listener() {

		@Override
		public void onEnterActivity(String alias) {
			if (state == AgentState.IDLE) {
				// The scan is posted to the handler, created on the constructing thread's looper,
				// so store access and state changes run on that thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						store.loadAll(new ContentCallback());
					}
				});
			}
		}

		@Override
		public void onLeaveActivity(String alias) {
		}

	};

	private ErminActivityManager.Listener currentActivityListener = new CurrentActivityListener(this);

	/** Tells whether the content being notified is shown in the status bar (not in the activity). */
	final class Notifier {
		boolean isActive() {
			return currentContent.showsNotification();
		}
	}

	final Notifier notifier = new Notifier();

	/**
	 * The receiver is registered under an action equal to its own toString, and show builds
	 * notification delete intents with that same action so they reach it.
	 */
	private BroadcastReceiver contentReceiver = new AnnouncementCancelReceiver(this);

	private ErminReachAgent(Context context) {
		this.context = context.getApplicationContext();
		handler = new Handler();
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			PackageManager pm = this.context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(this.context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			if (data != null) {
				// The icon name is resolved as a drawable of this package; getIdentifier returns 0
				// when it is not found.
				String iconName = data.getString("ermin:reach:notification:icon");
				if (iconName != null) {
					iconResId = this.context.getResources().getIdentifier(iconName, "drawable",
							this.context.getPackageName());
				}
				// getBoolean returns false when the key is absent, so each default is added only
				// when set to true.
				if (data.getBoolean("ermin:reach:notification:vibrate")) {
					notificationDefaults |= Notification.DEFAULT_VIBRATE;
				}
				if (data.getBoolean("ermin:reach:notification:sound")) {
					notificationDefaults |= Notification.DEFAULT_SOUND;
				}
			}
			// The application icon is used when no icon is configured or the name did not resolve.
			if (iconResId == 0) {
				iconResId = info.icon;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void start() {
		// isStarted is keyed on agent being non-null, so repeated start calls register nothing
		// twice.
		if (!isStarted()) {
			agent = ErminAgent.getInstance(context);
			context.registerReceiver(contentReceiver,
					new IntentFilter(contentReceiver.toString()));
			store = new ContentStore(context);
			activityManager.addCurrentActivityListener(activityListener);
			activityManager.addCurrentActivityListener(currentActivityListener);
		}
	}

	public void stop() {
		if (isStarted()) {
			activityManager.removeCurrentActivityListener(activityListener);
			activityManager.removeCurrentActivityListener(currentActivityListener);
			store.close();
			context.unregisterReceiver(contentReceiver);
			agent = null;
		}
	}

	public boolean isStarted() {
		return agent != null;
	}

	final void receiveMessage(String xml, String sender) {
		if (xml != null) {
			try {
				final ErminReachContent content = parseContent(xml, sender);
				// Saving first gives the content its local id, used as the notification id and by
				// dismiss, and keeps it if it cannot be shown now.
				store.save(content);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The state is checked when the runnable runs, not when the message
						// arrives.
						if (state == AgentState.IDLE) {
							show(content);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	final void markShowing() {
		state = AgentState.SHOWING;
		// The stored row is kept here; it is deleted only by dismiss.
		currentContent = null;
	}

	final void dismiss(ErminReachContent content) {
		state = AgentState.IDLE;
		currentContent = null;
		store.delete(content.getLocalId());
	}

	private static ErminReachContent parseContent(String xml, String sender) throws IOException,
			ParserConfigurationException, SAXException {
		ErminReachContent content = null;
		Element root = XmlUtils.parseXml(xml);
		String type = root.getLocalName();
		// getLocalName works because the parser is namespace aware; any other root name yields
		// null.
		if ("announcement".equals(type)) {
			content = new ErminAnnouncement(sender, xml, root);
		} else if ("poll".equals(type)) {
			content = new ErminPoll(sender, xml, root);
		}
		return content;
	}

	private boolean show(final ErminReachContent content) {
		if (!content.isVisibleIn(activityManager.getCurrentActivityAlias())) {
			return false;
		}
		final Intent launchIntent = content.getIntent();
		resolveComponent(launchIntent);
		if (launchIntent.getComponent() == null) {
			// If no activity defined in manifest can handle the intent,
			// then try again without category
			if (launchIntent.getCategories() == null) {
				return false;
			}
			// Iterates over a copy, because removeCategory changes the set returned by
			// getCategories.
			for (String category : new HashSet<String>(launchIntent.getCategories())) {
				launchIntent.removeCategory(category);
			}
			resolveComponent(launchIntent);
			if (launchIntent.getComponent() == null) {
				return false;
			}
		}
		if (content.showsNotification()) {
			// A new task flag is needed because the notification starts the activity outside any
			// activity context.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String notificationContent = content.getNotificationTitle();
			Notification notification = new Notification(iconResId, notificationContent,
					System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= notificationDefaults;
			notification.setLatestEventInfo(context, notificationContent,
					content.getNotificationMessage(), PendingIntent.getActivity(context,
							requestCounter++, launchIntent, 0));
			Intent cancelIntent = new Intent(contentReceiver.toString());
			cancelIntent.putExtra(ErminAnnouncement.INTENT_EXTRA, content);
			// Dismissing the notification broadcasts the content to contentReceiver.
			notification.deleteIntent = PendingIntent.getBroadcast(context, requestCounter++,
					cancelIntent, 0);
			// The local id, cast to int, keys the notification, so each stored row has its own
			// notification.
			notificationManager.notify((int) content.getLocalId(), notification);
		} else {
			try {
				// Views are looked up by resource name in this package; a missing view or wrong
				// type throws and is caught below, leaving state unchanged and the content stored.
				final Activity activity = (Activity) activityManager.getCurrentActivity().get();
				final Resources resources = context.getResources();
				String packageName = context.getPackageName();
				final View notificationView = activity.findViewById(resources.getIdentifier(
						"ermin_notification_view", "id", packageName));
				notificationView.setVisibility(View.VISIBLE);
				View notificationButton = notificationView.findViewById(resources.getIdentifier(
						"ermin_notification_clickable", "id", packageName));
				ImageView iconView = (ImageView) notificationButton.findViewById(resources
						.getIdentifier("ermin_notification_icon", "id", packageName));
				iconView.setImageResource(iconResId);
				TextView titleView = (TextView) notificationButton.findViewById(resources
						.getIdentifier("ermin_notification_title", "id", packageName));
				titleView.setText(content.getNotificationTitle());
				TextView messageView = (TextView) notificationButton.findViewById(resources
						.getIdentifier("ermin_notification_message", "id", packageName));
				messageView.setText(content.getNotificationMessage());
				notificationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						notificationView.setVisibility(View.GONE);
						Activity activity = (Activity) activityManager.getCurrentActivity().get();
						// The intent is started from whichever activity is current at click time.
						activity.startActivity(launchIntent);
					}
				});
				View closeButton = notificationButton.findViewById(resources.getIdentifier(
						"ermin_notification_close", "id", packageName));
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						notificationView.setVisibility(View.GONE);
						// Cancelling sends a cancelled response and dismisses the content, which
						// deletes its row.
						content.cancel(context);
					}
				});
			} catch (RuntimeException e) {
				return false;
			}
		}
		// Reached by both the status bar and the overlay paths.
		state = AgentState.NOTIFYING;
		currentContent = content;
		return true;
	}

	private void resolveComponent(Intent intent) {
		// Picks the first activity of this application that matches the intent
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			ActivityInfo activityInfo = info.activityInfo;
			// If no activity of this package matches, the component stays null, which show checks.
			if (activityInfo.packageName.equals(context.getPackageName())) {
				intent.setComponent(new ComponentName(context.getPackageName(), activityInfo.name));
				break;
			}
		}
	}

}
