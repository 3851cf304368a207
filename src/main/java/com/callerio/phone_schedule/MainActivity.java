/*
 * Hosts the task list and opens the edit and import/export screens, either in a right-hand pane
 * when the layout has one or in place of the list with a back-stack entry. Startup waits on the
 * usage agreement: until it is accepted, UsageAgreementActivity runs with request code 4,
 * acceptance stores the flag and starts BackgroundService, and cancelling closes the activity.
 * Pause dialog 1 flips "scheduling_enabled" and can set an alarm that later broadcasts a resume
 * intent. The activity also loads an AdMob banner and forwards its own lifecycle to it.
 */
package com.callerio.phone_schedule;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.callerio.phone_schedule.base.BaseAppCompatActivity;
import com.callerio.phone_schedule.fragments.ImportExportFragment;
import com.callerio.phone_schedule.fragments.NewEditTaskPrefFragment;
import com.callerio.phone_schedule.fragments.TaskListFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends BaseAppCompatActivity{

    FrameLayout mainPane;
    /**
     * True only when the inflated layout has the right-hand container, which decides where
     * showSecondaryFragment places fragments.
     */
    boolean mDualPane = false;
    private AdView mAdMobView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request action bar progress 
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.main);

        if (findViewById(R.id.fragment_container_right) == null) {
            mDualPane = false;
        } else {
            mDualPane = true;
        }
        mainPane = (FrameLayout) findViewById(R.id.fragment_container_left);

        // Only on first creation; after recreation the fragment manager restores the fragment it
        // already holds.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            Fragment fragment = new TaskListFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container_left, fragment);
            transaction.commit();
        }

        // Read the license agreement and we want to exit if the user did not agree
        boolean userAgreed = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("usage_policy_accepted", false);
        // The background service is started only once the agreement has been accepted, either here
        // or in onActivityResult.
        if (!userAgreed) {
            Intent intent = new Intent(this, UsageAgreementActivity.class);
            startActivityForResult(intent, 4);
        } else {
            startBackgroundService();
        }

        // Ads are set up only on API 9 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            initAdMob();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Ringtone picker results are routed to the edit fragment they came from.
        if (data != null) {
            // A picked-ringtone URI means the result came from a ringtone picker. It is handed to
            // the edit fragment, found by the class-name tag that showSecondaryFragment assigns;
            // if that fragment is gone, handling falls through to the switch.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag(NewEditTaskPrefFragment.class.getName());
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
        }
        switch (requestCode) {
            // Matches the request code used to start UsageAgreementActivity.
            case 4:
                if (resultCode == RESULT_OK) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // commit writes at once, so the flag is stored before the service starts.
                    prefs.edit().putBoolean("usage_policy_accepted", true).commit();
                    startBackgroundService();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    public void startBackgroundService() {
        Intent intent = new Intent(MainActivity.this, BackgroundService.class);
        // This action tells the service that the task set has changed.
        intent.setAction("com.callerio.phone_schedule.BackgroundService.TASKS_UPDATED");
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // Dialog id 1 is the only one built here; any other id returns null.
            case 1:
                dialog = getPauseTasksDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    public Dialog getPauseTasksDialog() {
        PauseTasksDialog pauseTasksDialog = new PauseTasksDialog(this, 
                new PauseTasksDialog.OnPauseParametersSetListener() {

                    @Override
                    public void pauseTasksExecution(
                            long resumeTimeInMillis, int timeoutMinutes,
                            boolean autoResume, boolean executeSkippedTasks) {
                        // The same action with request code 2 and FLAG_UPDATE_CURRENT yields a
                        // matching PendingIntent each time, so the cancel below removes an alarm
                        // set by an earlier pause, and a new set replaces it.
                        Intent pauseIntent = new Intent("com.callerio.phone_schedule.BackgroundService.RESUME_TASKS_RECEIVER");
                        PendingIntent pausePendingintent = PendingIntent.getBroadcast(getApplicationContext(), 
                                2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager pauseAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                        if (autoResume == false) {
                            // A resume alarm left from an earlier pause would end this one
                            pauseAlarmManager.cancel(pausePendingintent);
                            // Event listener works like a toggle pause button
                            toggleTasks();
                        } else {
                            // RTC_WAKEUP fires at the given wall-clock time, waking the device if
                            // it sleeps.
                            pauseAlarmManager.set(AlarmManager.RTC_WAKEUP, resumeTimeInMillis, pausePendingintent);

                            // Clear out the skipped tasks count
                            ((GlobalSettings)getApplicationContext()).clearSkippedTasks();

                            toggleTasks();
                        }
                    }
                });
        return pauseTasksDialog;
    }

    /**
     * Flips the stored flag and shows a toast for the new state; with nothing stored, the default
     * true becomes false, which pauses scheduling.
     */
    public void toggleTasks() {
        boolean newState;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        newState = !prefs.getBoolean("scheduling_enabled", true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scheduling_enabled", newState);
        editor.commit();
        Resources res = getResources();
        if (newState) {
            Toast.makeText(this, res.getString(R.string.resumed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, res.getString(R.string.paused), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tags every fragment with its class name so it can be found later. In dual-pane mode the
     * right frame's tag records the last fragment shown there, and that fragment is removed before
     * the new one replaces it. Both modes add a back-stack entry so Back returns to the previous
     * screen.
     */
    private <T extends Fragment> void showSecondaryFragment(T newFragment, Bundle args) {
        if (args != null)
            newFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mDualPane) {
            FrameLayout frame = (FrameLayout) findViewById(R.id.fragment_container_right);
            // First check if the fragment is not already open
            Object tag = frame.getTag();
            if (tag != null && tag instanceof String) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag((String) tag);
                // Fragment is already open?
                if (fragment != null) {
                    // The removal is committed in its own transaction, separate from the replace
                    // committed below.
                    FragmentTransaction removeTransaction = getSupportFragmentManager().beginTransaction();
                    removeTransaction.remove(fragment);
                    removeTransaction.commit();
                }
            }
            transaction.replace(R.id.fragment_container_right, newFragment, newFragment.getClass().getName());
            transaction.addToBackStack(null);
            frame.setTag(newFragment.getClass().getName());
        } else {
            transaction.replace(R.id.fragment_container_left, newFragment, newFragment.getClass().getName());
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    public void showEditFragment(Bundle args) {
        showSecondaryFragment(new NewEditTaskPrefFragment(), args);
    }

    public void showImportExportFragment() {
        showSecondaryFragment(new ImportExportFragment(), null);
    }
    
    private void initAdMob(){
        mAdMobView = (AdView) findViewById(R.id.adView);
        // The layout may have no ad view, in which case no ad is requested and the lifecycle
        // forwarding below does nothing.
        if(mAdMobView != null){
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("D2B32C92882530CDA3739D189FDC6985")
                    .addTestDevice("4DBFFA4771E492278CEA6D566BDEDE25")
                    .addTestDevice("946634C340BD0A5FB9A326618372C7A7")
                    .addTestDevice("D117BF18EFE73C1A85FDB6CCD2D02072");
            AdRequest adRequest = adRequestBuilder.build();
            
            mAdMobView.setAdListener(new AdListener(){

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The banner is hidden on failure and shown again only when an ad loads.
                    mAdMobView.setVisibility(View.GONE);
                    trackEvent("AdMob", "Ad failed");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdMobView.setVisibility(View.VISIBLE);
                    AdSize adSize = mAdMobView.getAdSize();
                    // The ad size is reported only when the view has one; otherwise a null label
                    // is sent.
                    trackEvent("AdMob", "Ad loaded", (adSize != null ? adSize.toString() : null));
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    AdSize adSize = mAdMobView.getAdSize();
                    trackEvent("AdMob", "Ad closed", (adSize != null ? adSize.toString() : null));
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    AdSize adSize = mAdMobView.getAdSize();
                    trackEvent("AdMob", "Ad left app", (adSize != null ? adSize.toString() : null));
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    AdSize adSize = mAdMobView.getAdSize();
                    trackEvent("AdMob", "Ad opened", (adSize != null ? adSize.toString() : null));
                }
            });
            
            mAdMobView.loadAd(adRequest);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is paused and resumed with the activity and destroyed with it.
        if(mAdMobView != null)
            mAdMobView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdMobView != null)
            mAdMobView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdMobView != null)
            mAdMobView.destroy();
    }
}
