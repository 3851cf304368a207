/*
 * Ringtone preference whose picker hides the silent and default entries and passes the URI last
 * given to setRingtone as the existing selection. setRingtone shows a blank summary at once, then
 * looks up the ringtone title on a background AsyncTask and puts it into the summary when the
 * lookup finishes.
 */
package com.callerio.phone_schedule;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.AttributeSet;

public class RingtonePreference2 extends RingtonePreference
{

    /**
     * Only setRingtone changes this value; null means no selection and clears the summary.
     */
    private Uri mRingtone = null;

    public RingtonePreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingtone = null;
    }

    @Override
    protected void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent)
    {
        super.onPrepareRingtonePickerIntent(ringtonePickerIntent);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mRingtone);
        ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
    }

    public void setRingtone(Uri ringtone)
    {
        mRingtone = ringtone;
        if (mRingtone == null) {
            // With no ringtone the summary is removed entirely instead of showing the blank
            // placeholder.
            setSummary(null);
        } else {
            setSummary(" ");          //Clear summary
            RingtoneTask ringtoneTask = new RingtoneTask(getContext(), ringtone);
            ringtoneTask.execute();
        }
    }

    private class RingtoneTask extends AsyncTask<Void, Void, String> {
        private Uri mRingtoneUri;
        private Context mContext;

        public RingtoneTask(Context context, Uri ringtoneUri) {
            mContext = context;
            mRingtoneUri = ringtoneUri;
        }

        @Override
        protected String doInBackground(Void... params) {
            // getRingtone can return null when the URI cannot be resolved, which triggers the
            // fallback to the default alarm sound.
            Ringtone r = RingtoneManager.getRingtone(getContext(), mRingtoneUri);
            if (r == null) {
                // Fall back to the default alarm sound if the ringtone can't be loaded
                r = RingtoneManager.getRingtone(mContext, Settings.System.DEFAULT_ALARM_ALERT_URI);
            }

            String title = null;
            // If the fallback also fails, the title stays null and the summary is cleared.
            if (r != null) {
                title = r.getTitle(mContext);
            }
            return title;
        }

        @Override
        protected void onPostExecute(String title) {
            // A cancelled task leaves the summary as it was.
            if (!isCancelled()) {
                setSummary(title);
            }
        }
    }
}
