package com.evriza.ermin.android.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activity currently in front (as reported through {@link ErminAgent}) and its alias,
 * and tells listeners when it changes.
 */
public class ErminActivityManager {

	/**
	 * Listener of current activity changes. An implementation overrides the calls it needs: when
	 * an activity comes to the front, onEnterActivity then onCurrentActivityChanged with the
	 * activity and its alias; when it leaves, onLeaveActivity then onCurrentActivityChanged with a
	 * null alias.
	 */
	public interface Listener {

		default void onEnterActivity(String alias) {
		}

		default void onLeaveActivity(String alias) {
		}

		default void onCurrentActivityChanged(WeakReference activity, String alias) {
		}

	}

	private static ErminActivityManager instance = new ErminActivityManager();

	private WeakReference currentActivity = new WeakReference(null);

	private String currentActivityAlias;

	private List<Listener> listeners = new ArrayList<Listener>();

	private ErminActivityManager() {
	}

	public static ErminActivityManager getInstance() {
		return instance;
	}

	/** Gets the current activity, the reference holding null when none is current. */
	public WeakReference getCurrentActivity() {
		return currentActivity;
	}

	/** Gets the alias of the current activity, or null when none is current. */
	public String getCurrentActivityAlias() {
		return currentActivityAlias;
	}

	void setCurrentActivity(Activity activity, String alias) {
		currentActivity = new WeakReference(activity);
		currentActivityAlias = alias;
		for (Listener listener : listeners) {
			listener.onEnterActivity(alias);
			listener.onCurrentActivityChanged(currentActivity, alias);
		}
	}

	void removeCurrentActivity() {
		String alias = currentActivityAlias;
		currentActivity = new WeakReference(null);
		currentActivityAlias = null;
		for (Listener listener : listeners) {
			listener.onLeaveActivity(alias);
			listener.onCurrentActivityChanged(currentActivity, null);
		}
	}

	/** Adds a listener; one added while an activity is current is told of it at once. */
	public void addCurrentActivityListener(Listener listener) {
		listeners.add(listener);
		if (currentActivityAlias != null) {
			listener.onEnterActivity(currentActivityAlias);
			listener.onCurrentActivityChanged(currentActivity, currentActivityAlias);
		}
	}

	public void removeCurrentActivityListener(Listener listener) {
		listeners.remove(listener);
	}

}
