/*
 * Tests the import and export screen, opened from MainActivity's menu, with Host as the device and
 * the app's own Tasks for setup and checks. Backups are files ending in ".ps.xml" under the public
 * Downloads folder, and the test writes them there by hand, including in subfolders. open must run
 * before the fragment is used, because it decides the storage permission and starts the app. The
 * cases covered are a round trip, a file with a bad task, a file with a bad header, nothing to
 * export or import, and a refused permission.
 */
package com.callerio.phone_schedule;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.callerio.phone_schedule.fragments.ImportExportFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import static com.callerio.phone_schedule.Host.choose;
import static com.callerio.phone_schedule.Host.click;
import static com.callerio.phone_schedule.Host.dialog;
import static com.callerio.phone_schedule.Host.shown;
import static com.callerio.phone_schedule.Host.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * The package attribute must match the app; the header test renames it to make the whole file
	 * unreadable.
	 */
	private static final String HEADER = "<?xml version='1.0' encoding='UTF-8' ?><body>"
			+ "<identity package=\"com.callerio.phone_schedule\" version=\"1\" /><tasks>";
	/**
	 * One valid task. time="605" reads back as 10:05 (10 × 60 + 5), and only Monday is set.
	 */
	private static final String TASK = "<task state=\"1\" action_code=\"25\" time=\"605\" mon=\"1\" tue=\"0\""
			+ " wed=\"0\" thu=\"0\" fri=\"0\" sat=\"0\" sun=\"0\" parameters=\"Call home\" />";

	@Rule
	public final Host host = new Host();

	/**
	 * Set by open; the permission test reads its requests.
	 */
	private MainActivity main;

	/**
	 * The storage state and permission are both set before the app starts. With granted false,
	 * write permission is never given, so export has to ask for it.
	 */
	private ImportExportFragment open(boolean granted) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (granted) {
			shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		main = host.start();
		// The menu item with id 5 is the one that brings up the fragment looked up next.
		shadowOf(main).clickMenuItem(5);
		idleMainLooper();
		return shown(main, ImportExportFragment.class);
	}

	private static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	private static void write(String path, String content) throws Exception {
		File file = new File(downloads(), path);
		// Creates any subfolder in the path, as for "old/one.ps.xml".
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
		}
	}

	private int taskCount() {
		// Counts every stored task.
		return Tasks.getTaskCursor(host.app()).getCount();
	}

	@Test
	public void exportWritesAllTasksAndImportAddsThemBack() throws Exception {
		host.addTask(9, Calendar.getInstance(), "50");
		host.addTask(25, Calendar.getInstance(), "Call home");
		ImportExportFragment fragment = open(true);

		tap(fragment, "export");
		// The name field starts empty and shows the suggested name as its hint. Confirming without
		// typing saves under that hint plus ".ps.xml".
		String hint = ((TextView) dialog().findViewById(R.id.file_name)).getHint().toString();
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The export's result dialog only appears after this extra idle.
		idleMainLooper();
		assertEquals(host.app().getString(R.string.success), shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(downloads(), hint + ".ps.xml").isFile());

		// A second backup is written in a subfolder before the screen is opened again, so the
		// import list has two entries.
		write("old/one.ps.xml", HEADER + TASK + "</tasks></body>");
		fragment = open(true);
		tap(fragment, "import");
		// The list shows the path relative to Downloads, so choice 1 is the file just exported.
		assertArrayEquals(new String[]{"old/one.ps.xml", hint + ".ps.xml"}, shadowOf(dialog()).getItems());
		choose(1);
		idleMainLooper();

		// The two exported tasks are added beside the two already stored, giving 4; import does
		// not replace.
		assertEquals(String.format(host.app().getString(R.string.import_tasks_imported), 2), shadowOf(dialog()).getMessage());
		assertEquals(4, taskCount());
	}

	@Test
	public void importReadsTasksAndCountsBadOnes() throws Exception {
		// The second copy lacks the mon attribute, so it is the bad one; the first is still
		// stored.
		write("two.ps.xml", HEADER + TASK + TASK.replace(" mon=\"1\"", "") + "</tasks></body>");
		ImportExportFragment fragment = open(true);
		tap(fragment, "import");
		choose(0);
		idleMainLooper();

		assertEquals(host.app().getString(R.string.failure), shadowOf(dialog()).getTitle());
		// A partial import is reported as a failure, with both counts.
		assertEquals("Import of two.ps.xml failed: Some tasks in the file are not valid.\n"
				+ "Tasks imported: 1\nTasks not imported: 1", shadowOf(dialog()).getMessage());
		Task task = new Task(Tasks.getTaskCursor(host.app()));
		assertEquals(25, task.action_code);
		// From time="605": 10 hours and 5 minutes.
		assertEquals(10, task.hour);
		assertEquals(5, task.minute);
		// Days are ordered from Monday, matching mon="1".
		assertArrayEquals(new boolean[]{true, false, false, false, false, false, false}, task.getDays());
		assertEquals("Call home", task.parameters);
	}

	@Test
	public void importRejectsAFileWithABadHeader() throws Exception {
		// With the package changed, the file is rejected as a whole and no task is stored, the
		// valid one included.
		write("bad.ps.xml", HEADER.replace("com.callerio.phone_schedule", "other") + TASK + "</tasks></body>");
		ImportExportFragment fragment = open(true);
		tap(fragment, "import");
		choose(0);
		idleMainLooper();

		// An unreadable file gives no counts, only the reason and a trailing newline.
		assertEquals("Import of bad.ps.xml failed: The file could not be read.\n", shadowOf(dialog()).getMessage());
		assertEquals(0, taskCount());
	}

	@Test
	public void nothingToExportOrImportIsReported() throws Exception {
		ImportExportFragment fragment = open(true);
		tap(fragment, "export");
		// With no tasks stored, export shows an error instead of asking for a name.
		assertEquals(host.app().getString(R.string.export_empty_error), shadowOf(dialog()).getMessage());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);

		tap(fragment, "import");
		// The folder is named by Environment.DIRECTORY_DOWNLOADS, which is "Download".
		assertEquals(String.format(host.app().getString(R.string.import_no_backups_found), "Download"),
				shadowOf(dialog()).getMessage());
	}

	@Test
	public void storageIsAskedForAndRefusalToldInAToast() throws Exception {
		ImportExportFragment fragment = open(false);
		tap(fragment, "export");

		// Without the permission, tapping export asks for write storage at runtime.
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// The user's refusal is fed back to the activity as DENIED.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(host.app().getString(R.string.export_permission_refused), ShadowToast.getTextOfLatestToast());
	}
}
