/*
 * Hosts SettingsFragment in R.id.container and maps the action bar's up arrow to back navigation.
 */
package com.callerio.phone_schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.callerio.phone_schedule.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing it here would swap in a fresh one.
        if (savedInstanceState == null) {
            Fragment fragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Up behaves exactly like Back and returns to whatever is below, not to a fixed
            // parent.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
