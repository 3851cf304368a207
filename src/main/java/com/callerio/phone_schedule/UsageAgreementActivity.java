/*
 * Shows the usage agreement and reports the user's choice to the activity that started it. Agree
 * sets RESULT_OK and Decline sets RESULT_CANCELED; each then logs a click event through trackEvent
 * and finishes.
 */
package com.callerio.phone_schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callerio.phone_schedule.base.BaseActivity;

public class UsageAgreementActivity extends BaseActivity {
	private Button mAgree;
	private Button mDecline;
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_usage_agreement);

		mAgree = (Button) findViewById(R.id.button_agree);
		mDecline = (Button) findViewById(R.id.button_decline);
		mText = (TextView) findViewById(R.id.text);

		mAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The result is set before finish() so that the caller receives it.
				setResult(RESULT_OK);

				// Any exception from event tracking is dropped, so a tracking failure can't stop
				// finish() from running.
				try {
					trackEvent("Usage Buttons", "Click", "Agree");
				} catch (Exception e) {}
				finish();
			}
		});

		mDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);

				try {
					trackEvent("Usage Buttons", "Click", "Decline");
				} catch (Exception e) {}
				finish();
			}
		});
	}

	/**
	 * onStart and onStop only call through to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
