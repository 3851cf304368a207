package com.callerio.phone_schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the rate alarm that BackgroundService sets and starts PleaseRateService, which posts
 * the rate notification.
 */
public class PleaseRateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, PleaseRateService.class));
	}
}
