/*
 * Builds the rows of the task list for a list or grid view. refresh() gathers entries from running
 * processes, then from running services, and then copies task ids from running tasks.
 * refreshFromIgnoreList() lists the ignored packages instead. Both rebuild the one shared entry
 * list, in which each package appears at most once. Neither refresh calls notifyDataSetChanged, so
 * the caller must. The setters take effect only at the next refresh (ignore list, show-ignored) or
 * the next getView (icon size, layout).
 */
package com.solrezo.TasKillerFull;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The task list: each running application once, with its label and icon, as an icon cell
 * (listcellic) or a list row (listcell). The item id is the position.
 */
public class TaskListAdapter extends BaseAdapter {
	/**
	 * Upper bound passed to getRunningServices and getRunningTasks; services and tasks beyond it
	 * are not seen.
	 */
	private static final int MAX = 100;
	private final ActivityManager _mgr;
	private final PackageManager _pm;
	private final List<Task> _tasks = new ArrayList<Task>();
	/**
	 * Packages marked as ignored. add() drops them unless _showIgnore is set, and
	 * refreshFromIgnoreList lists them. setIgnoreList stores the caller's list itself, so later
	 * changes to that list show up at the next refresh.
	 */
	private List<String> _ignore = new ArrayList<String>();
	private boolean _bigIcons = true;
	private boolean _displayIcons = true;
	private boolean _showIgnore = false;

	public TaskListAdapter(ActivityManager mgr, PackageManager pm) {
		_mgr = mgr;
		_pm = pm;
	}

	public void setIgnoreList(List<String> ignore) {
		_ignore = ignore;
	}

	public void setIconSize(boolean big) {
		_bigIcons = big;
	}

	public void setDisplayIcons(boolean icons) {
		_displayIcons = icons;
	}

	public void setShowIgnore(boolean show) {
		_showIgnore = show;
	}

	/** Rebuilds the entries from the running processes and services, then gives them their task ids. */
	public void refresh() {
		_tasks.clear();
		List<ActivityManager.RunningAppProcessInfo> processes = _mgr.getRunningAppProcesses();
		if (processes != null) {
			// Processes are added first, so an application with a process keeps a null component.
			// The process name is used as the package name, so a process named other than its
			// package fails the lookup in add() and is skipped.
			for (ActivityManager.RunningAppProcessInfo p : processes) add(p.processName, null);
		}
		// A service whose application is not listed yet (its own process, say) is listed as a service.
		for (ActivityManager.RunningServiceInfo s : _mgr.getRunningServices(MAX)) {
			add(s.service.getPackageName(), s.service);
		}
		for (ActivityManager.RunningTaskInfo t : _mgr.getRunningTasks(MAX)) {
			// Tasks without a base activity are skipped. A package takes the id of the first task
			// found for it, because later tasks see a nonzero id. For example, Mail's task 12 sets
			// id 12, and a second Mail task leaves it at 12.
			Task task = t.baseActivity == null ? null : find(t.baseActivity.getPackageName());
			if (task != null && task.id == 0) task.id = t.id;
		}
	}

	/** Lists the ignored packages themselves. */
	public void refreshFromIgnoreList() {
		_tasks.clear();
		for (String pkg : _ignore) {
			// Skips empty names and duplicates; find() only sees the entries already added in this
			// loop.
			if (pkg.length() == 0 || find(pkg) != null) continue;
			Task t = new Task();
			t.packageName = pkg;
			t.ignored = true;
			try {
				label(t, _pm.getApplicationInfo(pkg, 0));
			} catch (PackageManager.NameNotFoundException e) {
				// A package that is no longer installed is still listed, under its package name
				// and with the default activity icon.
				t.label = pkg;
				t.icon = _pm.getDefaultActivityIcon();
			}
			_tasks.add(t);
		}
	}

	public void clear() {
		_tasks.clear();
		notifyDataSetChanged();
	}

	private void add(String pkg, ComponentName component) {
		// The first entry per package wins, so a service whose application already has a process
		// entry adds nothing.
		if (find(pkg) != null) return;
		Task t = new Task();
		t.packageName = pkg;
		t.component = component;
		t.ignored = _ignore.contains(pkg);
		// Ignored packages are dropped unless showing them is switched on; when shown they carry
		// ignored=true.
		if (t.ignored && !_showIgnore) return;
		try {
			label(t, _pm.getApplicationInfo(pkg, 0));
		} catch (PackageManager.NameNotFoundException e) {
			return; // not an application (a system or secondary process)
		}
		_tasks.add(t);
	}

	private void label(Task t, ApplicationInfo info) {
		t.label = _pm.getApplicationLabel(info).toString();
		t.icon = _pm.getApplicationIcon(info);
	}

	private Task find(String pkg) {
		for (Task t : _tasks) {
			if (t.packageName.equals(pkg)) return t;
		}
		return null;
	}

	@Override
	public int getCount() {
		return _tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return _tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int layout = _displayIcons ? R.layout.listcellic : R.layout.listcell;
		View v = convertView;
		// A recycled view is reused only when its tag matches the current layout, so switching
		// setDisplayIcons makes fresh views inflate instead of reusing rows of the other layout.
		// Both layouts must have imgTask and txtTask.
		if (v == null || !Integer.valueOf(layout).equals(v.getTag())) {
			v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			v.setTag(layout);
		}
		Task t = _tasks.get(position);
		ImageView img = (ImageView) v.findViewById(R.id.imgTask);
		// The icon side in dp is turned into pixels: 48 or 32 times the density. For example, big
		// icons at density 1.5 give 72 pixels.
		int size = (int) ((_bigIcons ? 48 : 32) * v.getResources().getDisplayMetrics().density);
		img.getLayoutParams().width = size;
		img.getLayoutParams().height = size;
		img.setImageDrawable(t.icon);
		((TextView) v.findViewById(R.id.txtTask)).setText(t.label);
		return v;
	}
}
