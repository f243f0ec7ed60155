package com.evriza.ermin.android.sdk.reach;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

/**
 * This class represents an announcement.
 * 
 * <p>
 * An announcement is delivered with an intent that has the following data and fields set:<br>
 * - Action: {@link #INTENT_ACTION}<br>
 * - MIME type: what is returned by {@link #getType()}<br>
 * - Extra: {@link #INTENT_EXTRA}, holding this announcement<br>
 * - Category: what is returned by {@link #getCategory()} (optional)<br>
 * You can filter announcements with them using intent filters in your AndroidManifest.xml file.
 * </p>
 * 
 */
public class ErminAnnouncement extends ErminReachContent {

	public static final String INTENT_ACTION = "com.evriza.ermin.intent.action.ANNOUNCEMENT";
	public static final String INTENT_EXTRA = "com.evriza.ermin.intent.extra.ANNOUNCEMENT";

	public static final Parcelable.Creator CREATOR = new AnnouncementCreator();

	private String type;
	private String category;
	private String actionUrl;
	private String exitLabel;

	ErminAnnouncement(Parcel in) {
		super(in);
		type = in.readString();
		category = in.readString();
		actionUrl = in.readString();
		exitLabel = in.readString();
	}

	ErminAnnouncement(String sender, String xml, Element root) {
		super(sender, xml, root);
		type = XmlUtils.getAttributeOrNull(root, "type");
		category = XmlUtils.getAttributeOrNull(root, "category");
		actionUrl = XmlUtils.findText(root, "url", "action");
		exitLabel = XmlUtils.findText(root, "label", "exit");
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(type);
		dest.writeString(category);
		dest.writeString(actionUrl);
		dest.writeString(exitLabel);
	}

	@Override
	final String getTypeName() {
		return "announcement";
	}

	@Override
	final Intent createIntent() {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra(INTENT_EXTRA, this);
		intent.setType(getType());
		if (getCategory() != null) {
			intent.addCategory(getCategory());
		}
		return intent;
	}

	/**
	 * Gets the MIME type of this announcement.
	 * 
	 * @return the MIME type or null.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the optional category of this announcement.
	 * 
	 * @return the category or null.
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * Gets the URL that should be open when the user clicks the button which label is returned by
	 * {@link #getActionLabel()}.
	 * 
	 * @return the action URL or null.
	 */
	public String getActionURL() {
		return actionUrl;
	}

	/**
	 * Gets the exit label of this announcement.
	 * 
	 * @return the exit label or null.
	 */
	public String getExitLabel() {
		return exitLabel;
	}

	public void acknowledge(Context context) {
		sendResponse(context, "<ok/>");
	}

}
