/*
 * Drives one launch in a fixed order: launcher start, agreement, the services that follow, each
 * notice, then the options menu. Every screen capture first idles the main looper, so posted work
 * and layout have settled before drawing. The screens counter is the only state, and it numbers
 * the pictures in the order they were taken.
 */
package com.callerio.phone_schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app as Android's launcher would, with Robolectric as the host: launches MainActivity,
 * starts each activity and service the app asks for, and for each screen writes a picture to
 * target/screens and prints the texts it shows. A new user's taps are the Agree button and the
 * notices' OK. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Raised before each file is named, so the first picture is "01-…" and the files sort in the
	 * order shown.
	 */
	private int screens;

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.callerio.phone_schedule", MainActivity.class.getName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		show(main.get());

		// The app asks for the usage agreement; the host starts it and the user agrees.
		Intent asked = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// Built from the very intent MainActivity started for a result, so the agreement screen
		// sees the same extras.
		ActivityController<UsageAgreementActivity> agreement =
				Robolectric.buildActivity(UsageAgreementActivity.class, asked).setup();
		show(agreement.get());
		agreement.get().findViewById(R.id.button_agree).performClick();
		// The agreement's result code goes back to MainActivity as the result of the request that
		// used the same intent.
		shadowOf(main.get()).receiveResult(asked, shadowOf(agreement.get()).getResultCode(), null);
		// Agreeing may start services, which must run before the notices appear.
		runStartedServices();

		// The one-time notices, each until OK.
		Dialog notice;
		// Stops when no dialog was ever shown or the latest one has closed. An OK that opens the
		// next notice makes that one the latest, so the loop goes on.
		while ((notice = ShadowDialog.getLatestDialog()) != null && notice.isShowing()) {
			show(notice);
			((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Lets the dismissal, and any next notice, happen before the loop checks again.
			idleMainLooper();
		}
		show(main.get());

		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(main.get(), main.get().getWindow().getDecorView()).getMenu();
		// Create and then prepare, as Android does, so items that prepare changes are printed as
		// changed. Every item is printed, visible or not.
		main.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println("  menu: " + item.getTitle());
		}
	}

	private void runStartedServices() {
		Intent service;
		// getNextStartedService removes the intent it returns, so the loop also drains services
		// started by the ones it runs, and ends on null.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			System.out.println("service: " + service);
			// Every queued intent is handed to BackgroundService. Each one gets its own instance,
			// which is created, handles one intent and is destroyed.
			Robolectric.buildIntentService(BackgroundService.class, service).create().handleIntent().destroy();
		}
	}

	private void show(Activity activity) throws Exception {
		idleMainLooper();
		write(activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")",
				activity.getWindow().getDecorView());
	}

	private void show(Dialog dialog) throws Exception {
		idleMainLooper();
		write("dialog", dialog.getWindow().getDecorView());
	}

	private void write(String name, View root) throws Exception {
		// createBitmap throws on a width or height of 0, as a view that has not been laid out has,
		// so the size is at least 1 by 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Runs of non-word characters become one underscore: a name "MainActivity (My title)" as
		// the third screen gives "03-MainActivity_My_title_.png".
		File file = new File(dir, String.format("%02d-%s.png", ++screens, name.replaceAll("\\W+", "_")));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + name + " -> " + file);
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false if this view or any ancestor is not visible, so the whole hidden
		// subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
