package com.evriza.ermin.android.sdk.reach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evriza.ermin.android.sdk.ErminAgent;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ErminReachContent implements Parcelable {

	/** Policies that specify when a content is displayed, when it appears in a foreground activity. */
	private static enum DisplayPolicy {
		ANYTIME,
		SESSION,
		ACTIVITY
	}

	/** Local identifier, the row id of the content in the store. */
	private long localId;

	/** Identifier of the content, read from its XML. */
	private String id;

	/** Content of the notification component. */
	private String notificationTitle;
	private String notificationMessage;

	/** Display policy of the reach component. */
	private DisplayPolicy policy;
	private Set activities;

	/** JID of the sender. */
	private String jid;

	/** XML source of the content. */
	private String xml;

	/** Whether the reach component shows a notification (otherwise it shows an overlay in the activity). */
	private boolean showsNotification;

	/** The intent built lazily by {@link #createIntent()}. */
	private Intent intent;

	/** Whether the user has already sent a response. */
	private boolean replied;

	private String title;
	private String body;
	private String actionLabel;

	ErminReachContent(Parcel in) {
		localId = in.readLong();
		jid = in.readString();
		id = in.readString();
		title = in.readString();
		body = in.readString();
		actionLabel = in.readString();
	}

	ErminReachContent(String jid, String xml, Element root) {
		this.jid = jid;
		this.xml = xml;
		id = XmlUtils.getAttributeOrNull(root, "id");
		policy = DisplayPolicy.ANYTIME;
		title = XmlUtils.findText(root, "title", root.getLocalName());
		body = XmlUtils.findText(root, "body", null);
		actionLabel = XmlUtils.findText(root, "label", "action");
		Element notificationElement = XmlUtils.findElement(root, "notification", null);
		// Without a notification element, the content is notified in the status bar.
		showsNotification = true;
		if (notificationElement != null) {
			showsNotification = !"activity".equals(notificationElement.getAttribute("type"));
			notificationTitle = XmlUtils.findText(notificationElement, "title", null);
			notificationMessage = XmlUtils.findText(notificationElement, "message", null);
		}
		Element behavior = XmlUtils.findElement(root, "behavior", null);
		if (behavior != null) {
			Element sessionNode = XmlUtils.findElement(behavior, "session", null);
			if (sessionNode != null) {
				policy = DisplayPolicy.SESSION;
			} else {
				activities = new HashSet();
				NodeList activityNodes = behavior.getElementsByTagNameNS(
						"urn:evriza:ermin:reach:0", "activity");
				if (activityNodes.getLength() > 0) {
					policy = DisplayPolicy.ACTIVITY;
					for (int i = 0; i < activityNodes.getLength(); i++) {
						activities.add(XmlUtils.getTextContent(activityNodes.item(i)));
					}
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(localId);
		dest.writeString(jid);
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(body);
		dest.writeString(actionLabel);
	}

	final long getLocalId() {
		return localId;
	}

	final void setLocalId(long localId) {
		this.localId = localId;
	}

	final String getJid() {
		return jid;
	}

	final String getXml() {
		return xml;
	}

	final String getId() {
		return id;
	}

	/**
	 * Gets the title of this content (<title/> in the XML).
	 * 
	 * @return the title or null.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the body of this content (<body/> in the XML).
	 * 
	 * @return the body or null.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Gets the label of the action button (<action><label/></action> in the XML).
	 * 
	 * @return the action label or null.
	 */
	public String getActionLabel() {
		return actionLabel;
	}

	final boolean showsNotification() {
		return showsNotification;
	}

	final String getNotificationTitle() {
		return notificationTitle;
	}

	final String getNotificationMessage() {
		return notificationMessage;
	}

	final boolean isVisibleIn(String activity) {
		switch (policy) {
		case ANYTIME:
			return showsNotification || activity != null;
		case SESSION:
			return activity != null;
		case ACTIVITY:
			return activities.contains(activity);
		default:
			return false;
		}
	}

	/**
	 * Gets the intent built from this content, that an application can start when the action is
	 * confirmed.
	 * 
	 * @return the intent.
	 */
	final Intent getIntent() {
		if (intent == null) {
			intent = createIntent();
		}
		return intent;
	}

	/**
	 * Starts this content, allowing the user to take action on it.
	 * 
	 * @param context
	 *            the context (activity, service, application) you want to use as parent of the
	 *            incoming action.
	 */
	public void start(Context context) {
		ErminReachAgent.getInstance(context).markShowing();
	}

	/**
	 * Cancel this content. This means the user does not want to be notified any more about it.
	 * 
	 * @param context
	 *            the context (activity, service, application) you want to use as parent of the
	 *            alert.
	 */
	public void cancel(Context context) {
		sendResponse(context, "<cancelled/>");
	}

	final void sendResponse(Context context, String response) {
		if (!replied) {
			if (jid != null) {
				Bundle message = new Bundle();
				message.putString("to", jid);
				message.putString("id", id);
				Bundle extensions = new Bundle();
				StringBuilder builder = new StringBuilder();
				builder.append("<").append(getTypeName()).append(" xmlns='")
						.append("urn:evriza:ermin:reach:0").append("' ");
				builder.append("id='").append(id).append("'>");
				builder.append(response);
				builder.append("</").append(getTypeName()).append(">");
				extensions.putString("urn:evriza:ermin:reach:0", builder.toString());
				message.putBundle("extensions", extensions);
				ErminAgent.getInstance(context).sendMessage(message);
			}
			replied = true;
			ErminReachAgent.getInstance(context).dismiss(this);
		}
	}

	abstract String getTypeName();

	abstract Intent createIntent();

}
