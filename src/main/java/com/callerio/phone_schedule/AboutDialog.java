/*
 * Builds the About dialog, whose title shows the app caption plus the installed version name, and
 * whose buttons close it, open the market page to rate the app, or start an email to the feedback
 * address. Each click handler first records an event through the base dialog's trackEvent, and if
 * that throws it reports the failure through Mint and trackException and carries on. Two default
 * shared preferences decide whether the rate button appears, and rating writes one of them so the
 * button stays hidden afterwards.
 */
package com.callerio.phone_schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.callerio.phone_schedule.base.BaseDialog;
import com.splunk.mint.Mint;

import java.util.HashMap;

public class AboutDialog extends BaseDialog {

	/**
	 * Context the dialog was built with, used for resources, preferences and starting activities.
	 */
	Context mContext;

	public AboutDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {

		setContentView(R.layout.about_dialog);

		// Stays empty when the package lookup fails, so the title then ends with the caption and a
		// trailing space.
		String app_ver = "";
		try {
			app_ver = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}

		this.setTitle(mContext.getResources().getString(
				R.string.app_caption_translation)
				+ " " + app_ver);
		this.setCancelable(true);

		Button okButton = (Button) findViewById(R.id.about_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		Button rateAppButton = (Button) findViewById(R.id.about_rate_app_button);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Both flags default to false, so a missing google_market_present hides the button, while
		// a missing never_show_rate_dialog does not block it.
		if (prefs.getBoolean("google_market_present",
				false)
				&& !prefs.getBoolean(
						"never_show_rate_dialog", false)) {
			rateAppButton.setVisibility(View.VISIBLE);
			rateAppButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						trackEvent("Click", "Rate App");
					} catch (Exception e) {
						HashMap<String, Object> hash = new HashMap<String, Object>();
						hash.put("Google Analytics / EasyTracker",
								"About Dialog, tracking an event failed.");
						Mint.logExceptionMap(hash, e);
						trackException(e, false);
					}

					Intent market = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.callerio.phone_schedule"));
					// The context may not be an Activity, and starting an activity from a
					// non-Activity context needs a new task.
					market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						mContext.startActivity(market);
					} catch (Exception e) {
						HashMap<String, Object> hash = new HashMap<String, Object>();
						hash.put("Google Market Launching", "Market launching failed");
						Mint.logExceptionMap(hash, e);
						trackException(e, false);
					}

					// Written after the launch attempt whatever its outcome, so one click hides
					// the rate button the next time the dialog is built; commit writes
					// synchronously.
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(
							"never_show_rate_dialog", true);
					editor.commit();

					dismiss();
				}
			});
		} else {
			rateAppButton.setVisibility(View.GONE);
		}

		Button feedbackButton = (Button) findViewById(R.id.about_feedback_button);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				try {
					trackEvent("Click", "Feedback");
				} catch (Exception e) {
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("Google Analytics / EasyTracker",
							"About Dialog, tracking an event failed.");
					Mint.logExceptionMap(hash, e);
					trackException(e, false);
				}

				Intent email = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the choice to apps that handle email messages.
				email.setType("message/rfc822");
				email.putExtra(Intent.EXTRA_EMAIL,
						new String[] { mContext
								.getString(R.string.feedback_email_address) });
				email.putExtra(Intent.EXTRA_SUBJECT,
						mContext.getString(R.string.feedback_email_subject));

				try {
					mContext.startActivity(email);
				} catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle(R.string.no_mail_apps_available);
					builder.setMessage(R.string.please_install_mail_app);
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}

				dismiss();
			}
		});
	}

	@Override
	protected String getScreenName() {
		return "About Dialog";
	}
}
