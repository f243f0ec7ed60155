package com.solrezo.TasKillerFull.action;

import android.graphics.drawable.Drawable;
import android.view.View;

/** One button of a {@link QuickAction}: a title, an icon and what a click does. */
public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	String getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}

	View.OnClickListener getOnClickListener() {
		return listener;
	}
}
