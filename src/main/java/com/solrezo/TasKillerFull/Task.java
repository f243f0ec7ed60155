package com.solrezo.TasKillerFull;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One entry of the task list: a running application (or an ignored package on the ignore list
 * screen), with its label and icon.
 */
public class Task {
	String packageName;
	String label;
	Drawable icon;
	int id;
	boolean ignored;
	/** The running service this entry stands for, or null for an application. */
	public ComponentName component;

	public String getPackage() {
		return packageName;
	}

	/** The id of the application's task, 0 when it has none. */
	public int getID() {
		return id;
	}

	public boolean getIgnored() {
		return ignored;
	}
}
