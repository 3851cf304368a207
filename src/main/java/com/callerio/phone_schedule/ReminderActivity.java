/*
 * Displays the reminder text passed in the reminder_description extra and closes when OK is
 * pressed.
 */
package com.callerio.phone_schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ReminderActivity extends Activity {

    TextView reminderText;
    Button OKButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);
        setTitle(R.string.title_reminder);
        reminderText = (TextView)findViewById(R.id.reminder_text);
        OKButton = (Button)findViewById(R.id.button_ok);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String reminder_description = null;
        if(extras != null)
        {
            reminder_description = extras.getString("reminder_description");
        }
        // Missing extras and a missing key both end up as an empty string, so the view shows blank
        // text instead of receiving null.
        if (reminder_description == null){
            reminder_description = "";
        }

        reminderText.setText(reminder_description);

        OKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
