/*
 * Lists three skins bundled as assets under skins/<name>/, each previewed by its widgetX.png, and
 * on a confirmed tap copies that skin's eight images into /sdcard/taskiller and closes. mSkins is
 * filled once in onCreate before the adapter is attached, and the adapter reads it by position.
 * The copy also creates the same theme marker file that SettingsList checks.
 */
package com.solrezo.TasKillerFull;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkinSelector extends ListActivity {

	/**
	 * bitmap stays null when the preview asset cannot be opened.
	 */
	private class Skin {
		public String name;
		public Bitmap bitmap;
	}

	private List<Skin> mSkins = new ArrayList<Skin>();
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mSkins.size();
		}

		@Override
		public Object getItem(int position) {
			return mSkins.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when the list offers one and inflates skin_item only
			// otherwise.
			if (v == null) {
				v = View.inflate(SkinSelector.this, R.layout.skin_item, null);
			}

			TextView text = (TextView) v.findViewById(R.id.SkinName);
			text.setText(mSkins.get(position).name);

			ImageView poke = (ImageView) v.findViewById(R.id.SkinImage);
			poke.setImageBitmap(mSkins.get(position).bitmap);

			return v;
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String[] skins = { "hero", "eclair", "translucent" };
		for (String skin : skins) {
			Skin sk = new Skin();
			sk.name = skin;
			try {
				InputStream i = getResources().getAssets().open("skins/" + skin + "/widgetX.png");
				sk.bitmap = BitmapFactory.decodeStream(i);
				i.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A skin is listed even when its preview failed to load; its row then shows no image.
			mSkins.add(sk);
		}

		setListAdapter(mAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SkinSelector.this.select(mSkins.get(position).name);
			}
		});

	}

	/**
	 * path is the skin name, which xcopy uses as the asset subfolder; copying starts only from the
	 * dialog's positive button.
	 */
	public void select(final String path) {
		AlertDialog.Builder bob = new AlertDialog.Builder(this);
		bob.setTitle("Skin");
		bob.setMessage(R.string.processSkin);
		bob.setPositiveButton(R.string.processSkinOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SkinSelector.this.copy(path);
			}
		});
		// A null listener makes the negative button just dismiss the dialog.
		bob.setNegativeButton(R.string.processSkinCancel, null);
		AlertDialog d = bob.create();
		d.show();
	}

	protected void copy(String path) {
		File f = new File("/sdcard/taskiller/");
		if (!f.exists()) f.mkdir();

		f = new File("/sdcard/taskiller/theme");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Each file is copied on its own; a missing or failing asset is logged and skipped while
		// the others still copy.
		xcopy(path, "widget.png");
		xcopy(path, "widget1.png");
		xcopy(path, "widget2.png");
		xcopy(path, "widget3.png");
		xcopy(path, "widget4.png");
		xcopy(path, "widget5.png");
		xcopy(path, "widgetX.png");
		xcopy(path, "taskbar.png");

		// All copying runs on the UI thread before finish closes the selector.
		finish();

	}

	private void xcopy(String src, String file) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getResources().getAssets().open("skins/" + src + "/" + file);
			// FileOutputStream truncates any existing file, so a previous theme image is replaced.
			fos = new FileOutputStream("/sdcard/taskiller/" + file);
			// The 100000-byte buffer only sets the chunk size; larger assets take more loop
			// passes.
			byte[] bt = new byte[100000];
			int nb;

			// A single read may return only part of the asset
			while ((nb = is.read(bt)) > 0) {
				fos.write(bt, 0, nb);
			}
			is.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the streams left open by a failed open, read or write; a closed one is closed
			// again harmlessly.
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (IOException e2) {
			}
		}

	}

}
