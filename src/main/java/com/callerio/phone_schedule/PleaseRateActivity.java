/*
 * Activity that asks the user to rate the app, with three buttons. Rate Now and Never both set
 * never_show_rate_dialog in default preferences, which PleaseRateService reads to decide whether
 * to post its notification; Later only closes the activity. Rate Now also opens the app's market
 * listing in a new task and closes the activity 200 ms later through a Handler message. Each click
 * records an analytics event. An exception from tracking or from launching the market is logged to
 * Mint and trackException instead of propagating. Every start stores the current time under
 * last_time_rate_dialog_was_shown.
 */
package com.callerio.phone_schedule;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.callerio.phone_schedule.base.BaseActivity;
import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PleaseRateActivity extends BaseActivity {

    Button buttonOK;
    Button buttonLater;
    Button buttonNever;
    /**
     * Receives the delayed close message that Rate Now posts; message code 1 means finish.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_please_rate);

        buttonOK = (Button) findViewById(R.id.button_OK);
        buttonLater = (Button) findViewById(R.id.button_later);
        buttonNever = (Button) findViewById(R.id.button_never);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 closes the activity; any other message goes on to the default
                // handling.
                if (msg.what == 1) {
                    finish();
                }
                super.handleMessage(msg);
            }
        };

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tracking failure is caught, so the click still saves the preference and opens
                // the market.
                try {
                    trackEvent("Please Rate Buttons", "Click", "Rate Now");
                } catch (Exception ex) {
                    Map<String, Object> loggingMap = new HashMap<String, Object>();
                    loggingMap.put("Google Analytics / EasyTracker", "PleaseRateActivity, tracking an event failed.");
                    Mint.logExceptionMap(loggingMap, ex);
                    trackException(ex, false);
                }

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(PleaseRateActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                // The flag is saved before the market launch, so it stays set even if the launch
                // fails.
                editor.putBoolean("never_show_rate_dialog", true);
                editor.commit();

                // The market URI points at this package's store listing; if no app handles it,
                // startActivity throws and the catch below logs the exception.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.callerio.phone_schedule"));
                // NEW_TASK opens the store in its own task, apart from this activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    Map<String, Object> loggingMap = new HashMap<String, Object>();
                    loggingMap.put("Google Market Launching", "Market launching failed");
                    Mint.logExceptionMap(loggingMap, ex);
                    trackException(ex, false);
                }

                // Finishing is deferred by 200 ms instead of calling finish directly, and it
                // happens whether or not the launch succeeded.
                Message message = handler.obtainMessage(1);
                handler.sendMessageDelayed(message, 200);
            }
        });

        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    trackEvent("Please Rate Buttons", "Click", "Later");
                } catch (Exception ex) {
                    Map<String, Object> loggingMap = new HashMap<String, Object>();
                    loggingMap.put("Google Analytics / EasyTracker", "PleaseRateActivity, tracking an event failed.");
                    Mint.logExceptionMap(loggingMap, ex);
                    trackException(ex, false);
                }

                // Later leaves the preference untouched, so the service can show the notification
                // again.
                finish();
            }
        });

        buttonNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    trackEvent("Please Rate Buttons", "Click", "Never");
                } catch (Exception ex) {
                    Map<String, Object> loggingMap = new HashMap<String, Object>();
                    loggingMap.put("Google Analytics / EasyTracker", "PleaseRateActivity, tracking an event failed.");
                    Mint.logExceptionMap(loggingMap, ex);
                    trackException(ex, false);
                }

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(PleaseRateActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                // Never sets the same flag as Rate Now but does not open the store.
                editor.putBoolean("never_show_rate_dialog", true);
                editor.commit();

                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        // Recorded on every start, including a return from the background, not only on first
        // creation.
        Calendar c = Calendar.getInstance();
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        long timeRateActivityShown = c.getTimeInMillis();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_time_rate_dialog_was_shown", timeRateActivityShown);
        editor.commit();

        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
