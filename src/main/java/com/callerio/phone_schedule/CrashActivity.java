/*
 * Shows a crash screen with an optional description passed in the crash_description extra, and
 * lets the user either close it or email the feedback address. After the email app starts, a
 * message sent to a Handler closes the screen 200 ms later. When no mail app exists, a
 * non-cancelable alert is shown instead, and its OK button closes the screen.
 */
package com.callerio.phone_schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CrashActivity extends Activity {
	TextView descriptionView;
	Button feedbackButton;
	Button closeButton;
	Context context;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.app_crash_dialog_caption);
		setContentView(R.layout.layout_crashed_activity);

		//Send message to activity, so it can close itself
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					finish();
				} 
				super.handleMessage(msg);
			}
		};
		
		// Kept so the anonymous listeners can reach the activity as a Context.
		context = this;

		descriptionView = (TextView)findViewById(R.id.activity_crashed_description);
		feedbackButton = (Button)findViewById(R.id.activity_crashed_feedback);
		closeButton = (Button)findViewById(R.id.activity_crashed_close);

		String description = getIntent().getStringExtra("crash_description");
		// Without the extra, the text defined in the layout stays.
		if (description != null){
			descriptionView.setText(description);
		}

		feedbackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent email=new Intent(Intent.ACTION_SEND);
				email.setType("message/rfc822");
				email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				email.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.feedback_email_address)}); 
				email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject)); 
				
				try{
					startActivity(email);
					//give it some time to fire intent with activity running, then close activity
					Message message = handler.obtainMessage(1);
					handler.sendMessageDelayed(message, 200);
				}
				catch(Exception e){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.no_mail_apps_available);
					builder.setMessage(R.string.please_install_mail_app);
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
