/*
 * Shows a custom toast pinned to the top of the screen, built by inflating one shared layout and
 * setting its text in the app typeface. The plain variant keeps the layout's thumbnail view and
 * lasts long. The transparent variant hides the thumbnail, colours the text, enlarges it and shows
 * the toast after a chosen delay.
 */
package com.lansatro.rigid.util;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;

public class UIUtils {

	public static void toast(Activity act, String text) {

		LayoutInflater li =

		LayoutInflater.from(act);

		View layout =

		li.inflate(R.layout.toast_lay,
				(ViewGroup) act.findViewById(R.id.toast_layout_root));

		// Colour 0 is fully transparent, so only the inflated children draw.
		layout.setBackgroundColor(0);

		TextView tw = (TextView) layout.findViewById(R.id.toast_msg);

		tw.setTypeface(RigidApp.getTypeface(false));

		tw.setText(text);

		Toast yummyToast = new Toast(act);

		yummyToast.setGravity(Gravity.TOP, 0, 0);

		yummyToast.setDuration(Toast.LENGTH_LONG);

		yummyToast.setView(layout);

		yummyToast.show();

	}
	
	public static void transparentToast(Activity act, String text, int color) {
		// Uses a short duration and no delay.
		transparentToast(act, text, color, Toast.LENGTH_SHORT, 0L);
	}

	public static void transparentToast(Activity act, String text, int color, int dur, long delay) {

		LayoutInflater li =

		LayoutInflater.from(act);

		View layout =

		li.inflate(R.layout.toast_lay,
				(ViewGroup) act.findViewById(R.id.toast_layout_root));

		// Hidden with GONE so the thumbnail takes no space and the text lays out alone.
		layout.findViewById(R.id.item_thumb).setVisibility(View.GONE);

		layout.setBackgroundColor(0);

		TextView tw = (TextView) layout.findViewById(R.id.toast_msg);

		tw.setTypeface(RigidApp.getTypeface(false));

		tw.setTextColor(color);

		tw.setTextSize(30);

		tw.setText(text);

		final Toast toast = new Toast(act);

		toast.setGravity(Gravity.TOP, 0, 0);

		toast.setDuration(dur);

		toast.setView(layout);

		// new Handler() binds to the calling thread's Looper, so this needs a thread with a
		// Looper; even with delay 0, show runs only after the current message finishes.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				toast.show();
			}
		}, delay);

	}

}
