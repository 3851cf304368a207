package com.callerio.phone_schedule;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

/**
 * Invisible screen that applies the "brightness" extra to its window, which makes a new system
 * brightness take effect at once, and then closes.
 */
public class DummyBrightnessActivity extends Activity {

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 hands the screen back to the system setting, as for automatic brightness.
		float brightness = getIntent().getFloatExtra("brightness", -1f);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);

		// The window has to be shown for the change to apply, so it closes a moment later.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					finish();
				}
				super.handleMessage(msg);
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(1), 200);
	}
}
