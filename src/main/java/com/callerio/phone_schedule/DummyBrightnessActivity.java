package com.callerio.phone_schedule;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Invisible screen that applies the "brightness" extra to its window, which makes a new system
 * brightness take effect at once, and then closes.
 */
public class DummyBrightnessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 hands the screen back to the system setting, as for automatic brightness.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = getIntent().getFloatExtra("brightness", -1f);
		getWindow().setAttributes(lp);

		// The window has to be shown for the change to apply, so it closes a moment later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 200);
	}
}
