/*
 * Shows the helpFile string resource as the whole screen: a TextView with 12 pixels of padding on
 * each side, inside a ScrollView so that long text scrolls.
 */
package com.solrezo.TasKillerFull;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** The Faq screen: shows the help text. */
public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(12, 12, 12, 12);
		text.setText(R.string.helpFile);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
