/*
 * An Activity whose onCreate only calls the base implementation and sets no content view.
 */
package ru.prinoto.stickman.vp;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
