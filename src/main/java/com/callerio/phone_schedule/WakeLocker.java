package com.callerio.phone_schedule;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock, so the CPU stays awake while an alarm is handed to the service.
 */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// A lock still held from an earlier alarm is let go first, so only one is ever held.
		release();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GlobalSettings.TAG);
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
