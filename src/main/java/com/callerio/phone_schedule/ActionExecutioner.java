/*
 * Switches the device ringer mode through AudioManager, using one of AudioManager's RINGER_MODE
 * values.
 */
package com.callerio.phone_schedule;

import android.content.Context;
import android.media.AudioManager;

public class ActionExecutioner {

	public static void setRingerMode(Context context, int ringerMode){
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(ringerMode);
	}

}
