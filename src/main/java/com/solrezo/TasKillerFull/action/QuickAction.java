/*
 * Shows action buttons in a focusable PopupWindow placed near an anchor view. Each addActionItem
 * call inflates an action_item view into the shared tracks container, so every item must be added
 * before show(). show() measures that container to place the window above or below the anchor and
 * to pick the matching grow animation.
 */
package com.solrezo.TasKillerFull.action;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrezo.TasKillerFull.R;

/** A popup beside its anchor view with one button per {@link ActionItem}. */
public class QuickAction {
	public static final int ANIM_GROW_FROM_CENTER = 3;
	private final View anchor;
	private final ViewGroup tracks;
	private final PopupWindow window;
	private int animStyle;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		tracks = (ViewGroup) LayoutInflater.from(anchor.getContext()).inflate(R.layout.quickaction, null);
		window = new PopupWindow(tracks, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View v = LayoutInflater.from(anchor.getContext()).inflate(R.layout.action_item, tracks, false);
		((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
		((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
		v.setOnClickListener(item.getOnClickListener());
		tracks.addView(v);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	/** Shows the popup above the anchor, or below it when there is no room above. */
	public void show() {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		tracks.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int w = tracks.getMeasuredWidth();
		int h = tracks.getMeasuredHeight();
		int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
		// Centres the popup on the anchor horizontally, then clamps it to the screen. For example,
		// an anchor at x=600 and 100 wide, a popup 300 wide and a screen 720 wide give min(500,
		// 420) = 420, and never less than 0.
		int x = Math.max(0, Math.min(loc[0] + (anchor.getWidth() - w) / 2, screenWidth - w));
		// The popup goes above only when the anchor's top is lower than the popup's height, so the
		// whole popup fits above it; below, the y position is not clamped to the screen.
		boolean above = loc[1] > h;
		int y = above ? loc[1] - h : loc[1] + anchor.getHeight();
		// The animation is set only for ANIM_GROW_FROM_CENTER, using the upward or downward style
		// to match where the popup opens; other values keep the window's default.
		if (animStyle == ANIM_GROW_FROM_CENTER) {
			window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
