/*
 * Lists the packages on the stored ignore list and lets the user remove one through a long-press
 * context menu. The adapter is handed the list read by TasKiller.GetIgnoreList and rebuilt from
 * it. After a removal the list is read back from TasKiller, and the adapter is rebuilt and
 * notified so the screen redraws.
 */
package com.solrezo.TasKillerFull;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import com.android.vending.licensing.R;

public class IgnoreList extends ListActivity {
	private TaskListAdapter _ignored;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		PackageManager pm = getPackageManager();

		_ignored = new TaskListAdapter((ActivityManager) getSystemService(ACTIVITY_SERVICE), pm);
		_ignored.setIgnoreList(TasKiller.GetIgnoreList(this));
		setListAdapter(_ignored);
		_ignored.refreshFromIgnoreList();

		this.registerForContextMenu(this.getListView());
		this.getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.ignoreMenuTitle);

				String[] menuItems = { v.getResources().getString(R.string.ignoreMenuDelete) };

				// Each item id is its array index, so id 0 is the delete entry that
				// onContextItemSelected switches on.
				for (int i = 0; i < menuItems.length; i++) {
					menu.add(Menu.NONE, i, i, menuItems[i]);
				}
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (menuItemIndex) {
		case 0: {
			// The row id of the pressed row is used as the position passed to getItem in Delete.
			Delete((int) info.id);
			break;
		}
		}
		// Returns true for every item, so the selection counts as handled.
		return true;
	}

	private void Delete(int id) {
		String app = ((Task) _ignored.getItem(id)).getPackage();
		TasKiller.RemoveFromIgnoreList(this, app);
		// Reading the list back after removal keeps the adapter in step with what TasKiller
		// stored, rather than editing the adapter alone.
		_ignored.setIgnoreList(TasKiller.GetIgnoreList(this));
		_ignored.refreshFromIgnoreList();
		_ignored.notifyDataSetChanged();
	}
}
