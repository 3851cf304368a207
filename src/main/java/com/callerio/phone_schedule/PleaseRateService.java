/*
 * Started service that, for each start request, counts the request in preferences, posts a
 * rate-the-app notification when allowed, and then stops itself.
 */
package com.callerio.phone_schedule;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class PleaseRateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // stopSelf(startId) stops the service only if no newer start request has arrived;
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotification(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean googleMarketPresent = sp.getBoolean("google_market_present", false);
        // Defaults to true, so no notification is posted until false is stored under this key;
        // PleaseRateActivity only ever stores true.
        boolean neverShowRateDialog = sp.getBoolean("never_show_rate_dialog", true);
        int timesRateDialogWasShown = sp.getInt("how_many_times_rate_dialog_was_shown", 0);

        SharedPreferences.Editor editor = sp.edit();
        // The counter goes up on every start, even when no notification is posted; apply writes
        // asynchronously.
        editor.putInt("how_many_times_rate_dialog_was_shown", timesRateDialogWasShown + 1);
        editor.apply();

        if (googleMarketPresent && !neverShowRateDialog)
        {
            Intent pleaseRateIntent = new Intent(this, PleaseRateActivity.class);
            pleaseRateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            CharSequence tickerText = getString(R.string.ticker_please_rate_text);
            NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
            noti.setSmallIcon(R.drawable.ic_schedule_24dp);
            noti.setAutoCancel(true);
            noti.setTicker(tickerText);
            noti.setLights(Color.WHITE, 1000, 4000);
            noti.setDefaults(Notification.DEFAULT_SOUND);

            noti.setContentTitle(getString(R.string.title_please_rate_notification));
            noti.setContentText(getString(R.string.please_rate_notification_text));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity
            // intent and refreshes its extras on each post.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, pleaseRateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            noti.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 3 makes each post replace the earlier rate notification instead of
            // stacking; auto cancel removes it once it is tapped.
            notificationManager.notify(3, noti.build());
        }
    }
}
