/*
 * Sets up the app process: on start it installs crash reporting, copies settings once from the
 * legacy "Phone_Schedule_Settings" file into the default shared preferences, and builds static
 * tables of action names, notifications and the action codes this device offers. The action tables
 * are rebuilt when the "device_is_rooted" preference changes or the configuration changes, so the
 * static getters return whatever the latest build produced, and null before the first build in
 * onCreate. It also keeps a persisted count of executed tasks and an in-memory list of skipped
 * task IDs.
 */
package com.callerio.phone_schedule;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.callerio.phone_schedule.analytics.AnalyticsExceptionParser;
import com.callerio.phone_schedule.analytics.AnalyticsWrapper;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Contains global settings and other globally needed functions
 */
public class GlobalSettings extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = GlobalSettings.class.getName();

    /**
     * Indexed by action code: entry N is read from the string resource "action_code_string_N".
     */
    private static String[] actionCodeNames;
    /**
     * Parallel to actionCodeNames, read from "action_code_notification_N".
     */
    private static String[] actionCodeNotifications;
    /**
     * Codes this device offers, in display order, paired with their names at the same index.
     */
    private static KeyValue<int[], String[]> availableActions;
    /**
     * Created once by initializeTracker and reused afterwards.
     */
    private Tracker mDefaultTracker;
    /**
     * Held only in memory, so it starts empty each time the process starts.
     */
    private ArrayList<Integer> skippedTasks = new ArrayList<Integer>();

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        }

        GoogleAnalytics.getInstance(this);
        Tracker tracker = initializeTracker();
        // The reporter wraps whatever default handler is in place at this point, so uncaught
        // exceptions are reported to analytics and then passed on to that earlier handler.
        ExceptionReporter exceptionReporter = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), this);
        exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);

        // initiate preferences if we have just updated
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs the migration only once per install, guarded by a stored flag.
        readSharedPrefs(prefs);

        // Init static action code notification lists
        initActionCodeList();


        // The Application lives as long as the process, so this listener stays reachable and keeps
        // receiving changes.
        prefs.registerOnSharedPreferenceChangeListener(this);


        super.onCreate();
    }

    /**
     * Synchronized so concurrent callers create a single tracker; each call hands the same tracker
     * to the wrapper again.
     */
    synchronized public Tracker initializeTracker() {
        if (mDefaultTracker == null) {
            mDefaultTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        AnalyticsWrapper.getInstance().setTracker(mDefaultTracker);
        return mDefaultTracker;
    }

    private void readSharedPrefs(SharedPreferences prefs) {
        boolean sharedPrefsInitialized = prefs.getBoolean("default_shared_prefs_initialized", false);
        // The flag is written only after initSharedPrefs has queued its edits, so a fresh install
        // or an upgrade migrates exactly once.
        if (!sharedPrefsInitialized) {
            initSharedPrefs(prefs);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("default_shared_prefs_initialized", true);
            editor.apply();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The rooted flag decides whether codes 28 and 29 are offered on API 17 and later, so the
        // available list must be rebuilt.
        if ("device_is_rooted".equals(key)) {
            initActionCodeList();
        }
    }

    /**
     * Each known key is copied from the legacy file, falling back to the given default when it is
     * absent; with no legacy file, "scheduling_enabled" becomes true and "pause_tasks_timeout"
     * becomes 60. The legacy file is emptied at the end.
     */
    private void initSharedPrefs(SharedPreferences new_prefs) {
        String key;

        SharedPreferences old_prefs = getSharedPreferences("Phone_Schedule_Settings", MODE_PRIVATE);
        SharedPreferences.Editor old_editor = old_prefs.edit();
        SharedPreferences.Editor new_editor = new_prefs.edit();

        key = "scheduling_enabled";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, true));

        key = "installation_date";
        new_editor.putLong(key, old_prefs.getLong(key, Calendar.getInstance().getTimeInMillis()));

        key = "pause_execute_skipped_tasks";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

        key = "pause_auto_resume_scheduling";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

        key = "pause_tasks_timeout";
        new_editor.putInt(key, old_prefs.getInt(key, 60));

        key = "pause_tasks_resume_time";
        new_editor.putLong(key, old_prefs.getLong(key, Calendar.getInstance().getTimeInMillis()));

        // Always reset, so the usage agreement is shown again after a migration as well.
        new_editor.putBoolean("airplane_4_2_shown", false);

        new_editor.putBoolean("usage_policy_accepted", false);

        // Old preferences containing this key mean we have updated from an older version
        key = "google_market_present";
        // The presence of this key marks an upgrade, so the rating-dialog state is carried over
        // instead of detected again.
        if (old_prefs.contains(key)) {
            new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

            key = "never_show_rate_dialog";
            new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

            key = "last_time_rate_dialog_was_shown";
            new_editor.putLong(key, old_prefs.getLong(key, Calendar.getInstance().getTimeInMillis()));

            key = "number of tasks executed";
            new_editor.putLong(key, old_prefs.getLong(key, 0));
        } else {
            boolean googleMarketPresent = false;
            // Play Store detection: if the package lookup throws, the store is treated as absent.
            try {
                getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_META_DATA);
                googleMarketPresent = true;
            } catch (Exception e) {
            }
            new_editor.putBoolean("google_market_present", googleMarketPresent);

            if (googleMarketPresent) {
                // These checks read the new preferences, so values already stored there are kept
                // and only missing ones get defaults.
                if (!new_prefs.contains("last_time_rate_dialog_was_shown"))
                    new_editor.putLong("last_time_rate_dialog_was_shown", Calendar.getInstance().getTimeInMillis());
                if (!new_prefs.contains("never_show_rate_dialog"))
                    new_editor.putBoolean("never_show_rate_dialog", false);
                if (!new_prefs.contains("number of tasks executed"))
                    new_editor.putLong("number of tasks executed", 0);

            } else {
                // Without the store, the rating dialog is switched off for good.
                new_editor.putBoolean("never_show_rate_dialog", true);
            }
            new_editor.putInt("how_many_times_rate_dialog_was_shown", 0);
        }

        key = "notifications";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

        key = "hide_add_task_button";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

        // Sorting preferences are stored as strings
        key = "sorting_type";
        // Stored as a string from now on; an old int of 1 becomes "1".
        new_editor.putString(key, String.valueOf(old_prefs.getInt(key, 1)));

        key = "sorting_ascending";
        // Ascending true is stored as "0" and false as "1".
        new_editor.putString(key, old_prefs.getBoolean(key, true) ? "0" : "1");

        key = "hide_app_icons";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

        key = "hide_task_icons";
        new_editor.putBoolean(key, old_prefs.getBoolean(key, false));

        // Init in false, check later
        key = "device_is_rooted";
        // Always starts as false, whatever the legacy file held.
        new_editor.putBoolean(key, false);

        old_editor.clear();
        // Clearing touches only the legacy file; the copied values are written by the next apply
        // to the default preferences.
        old_editor.apply();
        new_editor.apply();
    }

    /**
     * Reads "action_code_string_0", "_1" and so on in pairs with the notification strings. It
     * stops at the first index where either lookup fails, because getIdentifier returns 0 for a
     * missing name and getString(0) throws NotFoundException. It then builds the device-specific
     * code list and resolves each code to its name.
     */
    private void initActionCodeList() {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> notifications = new ArrayList<String>();
        Resources res = getResources();
        int i = 0;
        try {
            while (true) {
                names.add(res.getString(res.getIdentifier("action_code_string_" + i, "string",
                        "com.callerio.phone_schedule")));
                notifications.add(res.getString(res.getIdentifier("action_code_notification_" + i, "string",
                        "com.callerio.phone_schedule")));
                i++;
            }
        } catch (Resources.NotFoundException e) {
        }

        // Action codes in display order; each code indexes the action name arrays
        PackageManager pm = getPackageManager();
        ArrayList<Integer> actionCodes = new ArrayList<Integer>();
        actionCodes.add(2);
        actionCodes.add(0);
        actionCodes.add(1);
        // Wi-Fi codes 3 and 4 are offered only when the hardware feature is present, and likewise
        // Bluetooth codes 5 and 6.
        if (pm.hasSystemFeature("android.hardware.wifi")) {
            actionCodes.add(3);
            actionCodes.add(4);
        }
        if (pm.hasSystemFeature("android.hardware.bluetooth")) {
            actionCodes.add(5);
            actionCodes.add(6);
        }
        // Below API 17 codes 7 and 8 are offered; from API 17 on, codes 28 and 29 take their
        // place, and only when the rooted flag is set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            actionCodes.add(7);
            actionCodes.add(8);
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("device_is_rooted", false)) {
            actionCodes.add(28);
            actionCodes.add(29);
        }
        actionCodes.add(9);
        actionCodes.add(15);
        actionCodes.add(10);
        actionCodes.add(11);
        actionCodes.add(12);
        actionCodes.add(21);
        actionCodes.add(13);
        actionCodes.add(22);
        actionCodes.add(16);
        actionCodes.add(17);
        actionCodes.add(18);
        actionCodes.add(20);
        actionCodes.add(19);
        // Codes 23 and 24 are offered only below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actionCodes.add(23);
            actionCodes.add(24);
        }
        actionCodes.add(25);
        actionCodes.add(26);
        actionCodes.add(27);

        //Prepare lists of names and descriptions
        int size_full = names.size();
        actionCodeNames = new String[size_full];
        actionCodeNotifications = new String[size_full];
        for (i = 0; i < size_full; i++) {
            actionCodeNames[i] = names.get(i);
            actionCodeNotifications[i] = notifications.get(i);
        }
        // Prepare available actions
        Iterator<Integer> iterator = actionCodes.iterator();
        int size_available = actionCodes.size();
        int[] availableActionCodes = new int[size_available];
        String[] availableActionNames = new String[size_available];
        i = 0;
        while (iterator.hasNext()) {
            int action_code = iterator.next();
            availableActionCodes[i] = action_code;
            // Each code is used as an index into the names, so every code must be smaller than the
            // number of name strings found; the first code, 2, gives availableActionNames[0] =
            // actionCodeNames[2].
            availableActionNames[i] = actionCodeNames[action_code];
            i++;
        }
        // Replaces the static reference with a new pair, so a caller holding the old pair keeps
        // the old arrays.
        availableActions = new KeyValue<int[], String[]>(availableActionCodes, availableActionNames);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloads the names and notifications from resources under the new configuration, for
        // example another language.
        initActionCodeList();
    }


    //Accessors for action code lists
    public static KeyValue<int[], String[]> getAvailableActions() {
        return availableActions;
    }

    /**
     * Linear scan of the available codes; gives false when the list is empty.
     */
    public static boolean isActionAvailable(int actionCode) {
        boolean result = false;
        int[] codes = availableActions.getKey();
        if (codes.length == 0)
            return result;

        for (int code : codes) {
            if (code == actionCode) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static String[] getActionCodeNames() {
        return actionCodeNames;
    }

    public static String[] getActionCodeNotifications() {
        return actionCodeNotifications;
    }


    // Successfull tasks metod as a central point of control for total count of successfully executed tasks
    synchronized public void addSuccessfullTasks(int amount) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long successfullTasks = prefs.getLong("number of tasks executed", 0);
        successfullTasks += amount;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("number of tasks executed", successfullTasks);
        editor.apply();
    }

    //////////////////////////////////////////////////////////
    // We keep track of the tasks that have been skipped to warn the user
    public ArrayList<Integer> getSkippedTasks() {
        return skippedTasks;
    }

    public void clearSkippedTasks() {
        skippedTasks.clear();
    }

    public void addSkippedTask(int dbID) {
        skippedTasks.add(dbID);
    }
}
