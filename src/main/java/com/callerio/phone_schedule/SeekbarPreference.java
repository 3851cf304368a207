/*
 * Dialog preference that edits a percentage from 0 to 100 with a SeekBar. mProgress holds the
 * committed value shown in the summary. mDialogProgress holds the value being edited; it is seeded
 * from mProgress each time the dialog binds and updated when a drag ends. Only a positive close
 * that the change listener accepts copies it back through setProgress.
 */
package com.callerio.phone_schedule;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that displays a {@link SeekBar} in a dialog.
 * <p>
 * This preference takes an integer percentage that sets the current progress of the {@link SeekBar}.
 */

public class SeekbarPreference extends DialogPreference {
        private int mProgress;
        /**
         * Updated when tracking stops, not on every progress step, while the label follows each
         * step.
         */
        private int mDialogProgress;

        private SeekBar mDialogSeekBar;
        private TextView mDialogLabel;

        public SeekbarPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
            setDialogLayoutResource(R.layout.layout_seekbar_preference);

            mProgress = 0;
            mDialogProgress = 0;
        }

        @Override
        public void setTitle(CharSequence title) {
            super.setTitle(title);
            // Keeps the dialog title equal to the preference title; the int overload below does
            // the same.
            setDialogTitle(title);
        }

        @Override
        public void setTitle(int titleId) {
            super.setTitle(titleId);
            setDialogTitle(titleId);
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            mDialogLabel = (TextView) view.findViewById(R.id.dialog_label);
            mDialogSeekBar = (SeekBar) view.findViewById(R.id.dialog_seekbar);
            // A max of 100 makes the progress value equal to the percentage shown.
            mDialogSeekBar.setMax(100);
            mDialogSeekBar.setProgress(mProgress);
            mDialogProgress = mProgress;
            mDialogLabel.setText(mProgress + "%");
            mDialogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    mDialogLabel.setText(progress + "%");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mDialogProgress = seekBar.getProgress();
                }
            });
            super.onBindView(view);
        }

        @Override
        protected void onDialogClosed(boolean positiveResult) {
            super.onDialogClosed(positiveResult);
            // callChangeListener lets a listener veto the value; for example, dragging to 40 and
            // pressing OK stores 40 unless the listener returns false.
            if (positiveResult && callChangeListener(mDialogProgress)) {
                setProgress(mDialogProgress);
            }
        }

        public void setProgress(int progress) {
            mProgress = progress;
            setPercentageSummary(progress);
        }

    private void setPercentageSummary(int progress) {
        // The summary reads mProgress, which setProgress has already set to the same value.
        setSummary(this.mProgress + "%");
    }
}
