/*
 * Backs up the task schedule to an XML file with the .ps.xml extension in the public Download
 * directory, and restores tasks from such files. Both actions start from a preference click and
 * pass a write-storage permission check; when the permission is missing it is requested, and the
 * action resumes in the permission callback. A dialog then asks for a file name or a backup file.
 * Export serializes the task cursor on an AsyncTask, while import parses the chosen file on an
 * AsyncTask, adding each task as it is read and counting successes and failures in a
 * ParsingResult. While a task runs, both buttons are disabled and the shared progress bar is
 * shown.
 */
package com.callerio.phone_schedule.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callerio.phone_schedule.MainActivity;
import com.callerio.phone_schedule.R;
import com.callerio.phone_schedule.Task;
import com.callerio.phone_schedule.Tasks;
import com.callerio.phone_schedule.base.BasePreferenceFragment;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ImportExportFragment extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
	
	/**
	 * Distinct request codes let onRequestPermissionsResult tell which action to resume once the
	 * user answers.
	 */
	private static final int EXPORT_PERMISSION_CODE = 65;
	private static final int IMPORT_PERMISSION_CODE = 76;

	private static final String KEY_IMPORT = "import";
	private static final String KEY_EXPORT = "export";
	/**
	 * Encodings the import accepts without reporting; for any other encoding the parser reports,
	 * the file is still parsed but the encoding is logged.
	 */
	private static final HashSet<String> ACCEPTABLE_ENCODINGS = new HashSet<String>() {
		{
			add("UTF-8");
			add("UTF-16");
		}
	};

	private Preference mExport;
	private Preference mImport;
	private ProgressBar mProgress;
	/**
	 * Refreshes the import and export buttons when external storage is mounted, unmounted or
	 * removed. It is built once in onCreate and registered only between onStart and onStop.
	 */
	private BroadcastReceiver mStorageStateReceiver;
	private IntentFilter mStorageStateFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStorageStateReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_import_export, container, false);
		// Preferences are loaded here so that mImport and mExport exist before updateButtons first
		// runs; the progress bar from this layout is shared by both background tasks.
		initPreferences();
		mProgress = (ProgressBar) root.findViewById(R.id.progress_bar);
		return root;
	}

	private void initStorageStateReceiver() {
		mStorageStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				updateButtons();
			}
		};

		mStorageStateFilter = new IntentFilter();
		mStorageStateFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mStorageStateFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mStorageStateFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mStorageStateFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI as their data, so without this scheme the filter
		// would match none of them.
		mStorageStateFilter.addDataScheme("file");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the receiver is active only while the fragment
		// is started.
		getActivity().registerReceiver(mStorageStateReceiver, mStorageStateFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mStorageStateReceiver);
	}

	private void initPreferences() {
		addPreferencesFromResource(R.xml.import_export_prefs);
		mImport = findPreference(KEY_IMPORT);
		mImport.setOnPreferenceClickListener(this);
		mExport = findPreference(KEY_EXPORT);
		mExport.setOnPreferenceClickListener(this);
		updateButtons();
	}

	/**
	 * Reads the mount state once and applies that same value to both buttons.
	 */
	private void updateButtons() {
		String storageState = Environment.getExternalStorageState();
		initExportButton(storageState);
		initImportButton(storageState);
	}

	/**
	 * Export writes a file, so it is enabled only for a writable MEDIA_MOUNTED state; the returned
	 * flag mirrors the button's new state.
	 */
	private boolean initExportButton(String storageState) {
		boolean enable = true;
		if (Environment.MEDIA_MOUNTED.equals(storageState))
			mExport.setEnabled(true);
		else {
			mExport.setEnabled(false);
			enable = false;
		}
		return enable;
	}

	/**
	 * Import only reads, so a read-only mount also enables it.
	 */
	private boolean initImportButton(String storageState) {
		boolean enable = false;
		if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			mImport.setEnabled(true);
			enable = true;
		} else
			mImport.setEnabled(false);

		return enable;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = true;

		// Both actions are gated on the same WRITE_EXTERNAL_STORAGE permission; without it the
		// request is made and the action continues from onRequestPermissionsResult.
		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;

		if (KEY_EXPORT.equals(preference.getKey())) {
			if (granted)
				exportSchedule();
			else
				requestPermission(EXPORT_PERMISSION_CODE);
		} else if (KEY_IMPORT.equals(preference.getKey())) {
			if (granted)
				importSchedule();
			else
				requestPermission(IMPORT_PERMISSION_CODE);
		} else {
			// Any other preference is reported as not handled.
			result = false;
		}

		return result;
	}

	private void requestPermission(int requestCode) {
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array counts as a refusal; only the first entry is checked because
		// one permission is requested.
		switch (requestCode) {
		case EXPORT_PERMISSION_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				exportSchedule();
			} else {
				showToast(R.string.export_permission_refused);
			}
			// Returning here keeps the export case from falling through into the import case.
			return;
		case IMPORT_PERMISSION_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				importSchedule();
			} else {
				showToast(R.string.import_permission_refused);
			}
		}
	}

	private void showToast(int operationRes) {
		String msg = getString(operationRes);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	private void exportSchedule() {
		Resources res = getResources();
		File preDirectory;
		File storageRoot = Environment.getExternalStorageDirectory();
		String downloadString = "Download";
		// Below API level 8 there is no public Downloads directory, so a Download folder under the
		// storage root is used; downloadString names it in messages either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			preDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} else {
			preDirectory = new File(storageRoot, downloadString);
		}

		boolean download = preDirectory.mkdirs() || preDirectory.isDirectory(); // true if directory already existed or had been created
		// Ownership of the cursor: it is closed on each early exit and on Cancel, and otherwise by
		// AsyncExporter.onPostExecute once the exporter has used it.
		final Cursor cursor = Tasks.getTaskCursor(getActivity());
		if (cursor.getCount() == 0) {
			cursor.close();
			String errorMessage = res.getString(R.string.export_empty_error);
			showErrorDialog(errorMessage);
		} else if (!download) {
			cursor.close();
			String errorMessage = String.format(res.getString(R.string.cannot_create_dir), downloadString);
			showErrorDialog(errorMessage);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.dialog_file_name, null);

			long milliseconds = Calendar.getInstance().getTimeInMillis();
			// The timestamp becomes the name field's hint and is used as the file name when the
			// field is left empty.
			String timestring = DateFormat.format("yyyy-MM-dd-HH-mm-ss", milliseconds).toString();

			final TextView filenameText = (TextView) dialogContent.findViewById(R.id.file_name);
			filenameText.setHint(timestring);
			final File directory = preDirectory;
			((TextView) dialogContent.findViewById(R.id.file_extension)).setText(".ps.xml");
			builder.setView(dialogContent);
			String message = String.format(res.getString(R.string.file_chooser_export_message), downloadString);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setTitle(R.string.export);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cursor.close();
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// moveToFirst puts the cursor on its first row, which writeCursorToXML's
					// do-while loop needs in order to write that row before advancing.
					if (cursor.moveToFirst()) {
						String filename;
						// The fixed .ps.xml suffix is appended in both cases, e.g. an entry of
						// backup gives backup.ps.xml; the import search looks for the same suffix.
						if (filenameText.getText().length() == 0) {
							filename = filenameText.getHint() + ".ps.xml";
						} else {
							filename = filenameText.getText() + ".ps.xml";
						}
						File fullPath = new File(directory, filename);

						AsyncExporter exporter = new AsyncExporter(getActivity(), cursor, fullPath);
						exporter.execute();
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	/**
	 * Writes the cursor to the chosen file off the main thread, publishing one progress step per
	 * row, then shows a success or failure dialog.
	 */
	private class AsyncExporter extends AsyncTask<Void, Integer, Boolean> {

		private File file;
		private Cursor cursor;
		private Context mContext;

		public AsyncExporter(Context context, Cursor cursor, File file) {
			this.cursor = cursor;
			this.file = file;
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// Progress is determinate: max is the row count and each written row adds one, so 5
			// rows fill the bar at the fifth step.
			mProgress.setMax(cursor.getCount());
			mProgress.setIndeterminate(false);
			mProgress.setProgress(0);
			mProgress.setVisibility(View.VISIBLE);
			mImport.setEnabled(false);
			mExport.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				writeCursorToXML(cursor, file);
			} catch (IOException e) {
				// writeCursorToXML turns every failure into an IOException, so this catch covers
				// all of its error paths.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after the write; the cursor is closed here and both buttons
			// come back on.
			cursor.close();
			String message;
			if (result) {
				message = getResources().getString(R.string.export_success);
			} else {
				message = getResources().getString(R.string.export_failure);
			}
			showResultDialog(result, message);
			mImport.setEnabled(true);
			mExport.setEnabled(true);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgress.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Emits body, then an identity header with package and version 1, then one empty task
		 * element per cursor row with columns 1 to 11 as attributes; column 0 is not written.
		 * xmlToSchedule checks this same header, and parseTask reads the same attribute names.
		 */
		private void writeCursorToXML(Cursor tasksCursor, File file) throws IOException {
			final String ENCODING = "UTF-8";
			XmlSerializer serializer = Xml.newSerializer();
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(file, false);
				serializer.setOutput(fileWriter);
				serializer.startDocument(ENCODING, true);
				// Indentation is optional: a serializer that rejects the feature is logged, and
				// the output is written without it.
				try {
					serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				} catch (RuntimeException ex) {
					Mint.logExceptionMessage("ImportExportActivity", "Couldn't set XML property", ex);
				}
				serializer.startTag(null, "body");
				serializer.startTag(null, "identity");
				serializer.attribute(null, "package", "com.callerio.phone_schedule");
				serializer.attribute(null, "version",
						"1");
				serializer.endTag(null, "identity");
				serializer.startTag(null, "tasks");

				int current = 0;
				do {
					serializer.startTag(null, "task");
					serializer.attribute(null, "state",
							tasksCursor.getString(1));
					serializer.attribute(null, "action_code",
							tasksCursor.getString(2));
					serializer.attribute(null, "time",
							tasksCursor.getString(3));
					serializer.attribute(null, "mon",
							tasksCursor.getString(4));
					serializer.attribute(null, "tue",
							tasksCursor.getString(5));
					serializer.attribute(null, "wed",
							tasksCursor.getString(6));
					serializer.attribute(null, "thu",
							tasksCursor.getString(7));
					serializer.attribute(null, "fri",
							tasksCursor.getString(8));
					serializer.attribute(null, "sat",
							tasksCursor.getString(9));
					serializer.attribute(null, "sun",
							tasksCursor.getString(10));
					// parameters is optional: the attribute is left out when the column is null,
					// and import then reads it back as null.
					String parameters = tasksCursor.getString(11);
					if (parameters != null)
						serializer.attribute(null, "parameters", parameters);
					serializer.endTag(null, "task");
					// Pre-increment makes the first row report 1, so the last row reports the
					// cursor's count, which matches the bar's max.
					publishProgress(++current);
				} while (tasksCursor.moveToNext());

				serializer.endTag(null, "tasks");
				serializer.endTag(null, "body");
				serializer.endDocument();
				fileWriter.close();
			} catch (Exception e) {
				HashMap<String, Object> metaData = new HashMap<>();
				metaData.put("ImportExportActivity", "export writeCursorToXML() failed");
				Mint.logExceptionMap(metaData, e);
				trackException(e, false);
				// A partly written file is deleted so that the import list never offers it.
				if (file.exists()) {
					//noinspection ResultOfMethodCallIgnored
					file.delete();
				}
				if (fileWriter != null) fileWriter.close();
				// Rethrown as IOException so doInBackground can report failure through its own
				// catch.
				throw new IOException(e.getMessage());
			}

		}

	}

	private void showErrorDialog(String message) {
		showResultDialog(false, message);
	}

	/**
	 * The OK button also hides the progress bar, which stays visible after a task until its result
	 * is acknowledged.
	 */
	private void showResultDialog(boolean success, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(success ? R.string.success : R.string.failure);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mProgress.setVisibility(View.GONE);
				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton(null, null);
		builder.show();
	}

	/**
	 * Looks in the same Download directory export writes to, searching it and all its
	 * subdirectories for .ps.xml files, and offers them in a single-choice list.
	 */
	private void importSchedule() {
		Resources res = getResources();

		final File directory;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} else {
			final File storageRoot = Environment.getExternalStorageDirectory();
			directory = new File(storageRoot, "Download");
		}

		if (!(directory.exists() && directory.isDirectory())) {
			String errorMessageFormat = res.getString(R.string.import_directory_not_found);
			String errorMessage = String.format(errorMessageFormat, "Download");
			showErrorDialog(errorMessage);
		} else {
			final ArrayList<File> backups = findFilesWithExtension(directory, ".ps.xml");

			final String filenames[] = new String[backups.size()];

			for (int i = 0; i < backups.size(); i++) {
				String abspath = backups.get(i).getAbsolutePath();
				// Shows paths relative to the directory, e.g. .../Download/old/a.ps.xml appears as
				// old/a.ps.xml. The filenames array and backups stay index-aligned for the click
				// handler.
				filenames[i] = abspath.replaceFirst(directory.getAbsolutePath() + "/", "");
			}

			if (filenames.length == 0) {
				String errorMessageFormat = res.getString(R.string.import_no_backups_found);
				String errorMessage = String.format(errorMessageFormat, "Download");
				showErrorDialog(errorMessage);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle(R.string.file_chooser_import_message);
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(null, null);
				// No item is preselected, and tapping an entry starts the import at once, which is
				// why there is no OK button.
				builder.setSingleChoiceItems(filenames, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AsyncImporter importer = new AsyncImporter(filenames[which]);
						importer.execute(backups.get(which));
						dialog.dismiss();
					}
				});

				builder.show();
			}
		}
	}

	/**
	 * Parses the chosen file off the main thread. Tasks are added to the schedule as they are
	 * read, so tasks read before a later failure stay added.
	 */
	private class AsyncImporter extends AsyncTask<File, Integer, ParsingResult> {

		private String mFilename;

		public AsyncImporter(String filename) {
			mFilename = filename;
		}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			// Indeterminate because the number of tasks is not known until parsing ends.
			mProgress.setIndeterminate(true);
			mImport.setEnabled(false);
			mExport.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected ParsingResult doInBackground(File... file) {
			ParsingResult result = new ParsingResult();
			try {
				xmlToSchedule(file[0], result);
			} catch (Exception e) {
				String msg = getResources().getString(R.string.import_error);
				result.success = false;
				// A message set during parsing is kept and logged; the generic import error
				// message is used only when none was set.
				if (result.errorMessage == null)
					result.errorMessage = msg;
				else
					msg = result.errorMessage;
				Mint.logExceptionMessage("ImportExportActivity", msg, e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(ParsingResult importResult) {

			showImportResult(importResult, mFilename);

			mProgress.setIndeterminate(false);
			// Afterwards the bar shows the share imported, e.g. 3 succeeded and 1 failed gives max
			// 4 and progress 3.
			mProgress.setMax(importResult.tasksFailed + importResult.tasksSucceeded);
			mProgress.setProgress(importResult.tasksSucceeded);
			mImport.setEnabled(true);
			mExport.setEnabled(true);
		}

	}

	/**
	 * Shared between parsing and the result dialog. success ends true only when a tasks element
	 * was parsed with no failed task and no exception followed.
	 */
	private class ParsingResult {
		boolean success = false;
		int tasksSucceeded = 0;
		int tasksFailed = 0;
		String errorMessage = null;
	}

	/**
	 * Builds the message from the parts that apply: on failure, the file name and error message
	 * come first, then the imported count if above zero, then a new line and the failed count if
	 * above zero. OK hides the progress bar and pops the back stack, leaving this screen.
	 */
	private void showImportResult(final ParsingResult importResult, String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Resources res = getResources();
		StringBuilder sb = new StringBuilder();
		if (importResult.success) {
			builder.setTitle(R.string.success);
		} else {
			builder.setTitle(R.string.failure);

			String errorDetails = String.format(res.getString(R.string.import_error_details), fileName, importResult.errorMessage);
			sb.append(errorDetails);
		}

		if (importResult.tasksSucceeded > 0) {
			String tasksSucceeded = String.format(res.getString(R.string.import_tasks_imported), importResult.tasksSucceeded);
			sb.append(tasksSucceeded);
		}
		if (importResult.tasksFailed > 0) {
			sb.append("\n");
			String tasksFailed = String.format(res.getString(R.string.import_tasks_import_error), importResult.tasksFailed);
			sb.append(tasksFailed);
		}

		builder.setMessage(sb.toString());
		builder.setCancelable(false);
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
				mProgress.setVisibility(View.GONE);
				((MainActivity) getActivity()).getSupportFragmentManager().popBackStack();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Recurses into subdirectories before listing the directory's own matching files, so files
	 * from subdirectories come first. A null listFiles result, which is returned when a directory
	 * cannot be listed, is treated as empty.
	 */
	private ArrayList<File> findFilesWithExtension(File dir, final String extension) {
		ArrayList<File> fileArray = new ArrayList<>();

		if (!dir.isDirectory()) {
			// Only the top-level call can reach this, because the recursion passes only entries
			// that are directories.
			throw new IllegalArgumentException(dir.getName() + "is not a directory.");
		}

		File subdirs[] = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		if (subdirs != null) {
			for (File subdir : subdirs) {
				ArrayList<File> resultFiles = findFilesWithExtension(subdir, extension);
				if (resultFiles != null)
					fileArray.addAll(resultFiles);
			}
		}

		File filesToAdd[] = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(extension);
			}
		});

		if (filesToAdd != null)
			fileArray.addAll(Arrays.asList(filesToAdd));
		return fileArray;
	}

	/**
	 * Validates the header before any task is read. body must be the first element, followed by an
	 * empty identity element with exactly two attributes, package and version, naming this package
	 * and version 1. Any mismatch throws and leaves result.success false; the stream is closed in
	 * finally on every path.
	 */
	private void xmlToSchedule(File src, ParsingResult result) throws IOException, XmlPullParserException {
		result.success = false;
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		FileInputStream fileInputStream = null;
		try {
			final String FEATURE_PROCESS_NAMESPACES = "http://xmlpull.org/v1/doc/features.html#process-namespaces";
			parser.setFeature(FEATURE_PROCESS_NAMESPACES, false);
			fileInputStream = new FileInputStream(src);
			// A null encoding lets the parser detect it from the file, and getInputEncoding then
			// reports what was detected.
			parser.setInput(fileInputStream, null);
			parser.next();

			String encoding = parser.getInputEncoding();
			// An unexpected encoding is only logged and reported; parsing goes on.
			if (!ACCEPTABLE_ENCODINGS.contains(encoding)) {
				final String errorString = "Incorrect input file encoding. Expected: UTF-8, found: "
						+ parser.getInputEncoding();
				HashMap<String, Object> metaData = new HashMap<>();
				metaData.put("Import file encoding", errorString);
				IOException e = new IOException(errorString);
				Mint.logExceptionMap(metaData, e);
				trackException(e, false);
			}

			parser.require(XmlPullParser.START_TAG, null, "body");

			parser.nextTag();

			if (parser.getEventType() != XmlPullParser.START_TAG)
				throw new IOException("Header tag not found.");

			if (!"identity".equals(parser.getName()))
				throw new IOException("Header tag expected. Found: " + parser.getName());

			if (parser.getAttributeCount() != 2)
				throw new IOException("Header tag has incorrect number of attributes");
			String packageName = parser.getAttributeValue(null, "package");
			if (!"com.callerio.phone_schedule".equals(packageName))
				throw new IOException("Incorrect package name in file's header");

			String version = parser.getAttributeValue(null, "version");
			// next() must land on identity's end tag, so any text or child element inside the
			// header is rejected. This check runs before the version is judged.
			if (parser.next() != XmlPullParser.END_TAG)
				throw new IOException("Header tag contains unexpected garbage");

			// The version selects the body parser; version 1 is the only one handled.
			if (!"1".equals(version)) {
				throw new IOException("Unknown file format version");
			} else {
				parseXml_1(parser, result);
			}

		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
	}

	/**
	 * Walks the children of body up to its end tag. A tasks element is parsed and sets the
	 * outcome; any other element is skipped whole.
	 */
	private void parseXml_1(XmlPullParser parser, ParsingResult result) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("tasks")) {
				parseTasks(parser, result);
				// Any failed task marks the whole import as failed, even when other tasks were
				// added.
				if (result.tasksFailed > 0) {
					result.success = false;
					result.errorMessage = getResources().getString(R.string.import_contains_error);
				} else {
					result.success = true;
				}
			} else {
				skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, null, "body");
	}

	private void parseTasks(XmlPullParser parser, ParsingResult result) throws IOException, XmlPullParserException {
		// Returns on the tasks end tag. Each task is parsed and added on its own, so one bad entry
		// only increments tasksFailed and the loop moves on to the next.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("task")) {
				try {
					Task task = parseTask(parser);
					Tasks.addTask(getActivity(), task);
					result.tasksSucceeded++;
				} catch (Exception e) {
					result.tasksFailed++;
				}
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * Turns one task element's attributes into a Task. A missing required attribute (null, then
	 * equals or parseInt fails) or a non-numeric value surfaces as an IOException carrying the
	 * cause's message.
	 */
	private Task parseTask(XmlPullParser parser) throws IOException, XmlPullParserException {
		String message;
		Task result = new Task();
		try {
			parser.require(XmlPullParser.START_TAG, null, "task");
			result.state = parser.getAttributeValue(null, "state").equals("1");
			result.action_code = Integer.parseInt(parser.getAttributeValue(null, "action_code"));
			// time is split into hour and minute by 60, e.g. 450 gives hour 7 and minute 30.
			int timebundle = Integer.parseInt(parser.getAttributeValue(null, "time"));
			result.hour = timebundle / 60;
			result.minute = timebundle % 60;
			// A day flag is true only for the exact string 1; any other present value gives false.
			result.mon = parser.getAttributeValue(null, "mon").equals("1");
			result.tue = parser.getAttributeValue(null, "tue").equals("1");
			result.wed = parser.getAttributeValue(null, "wed").equals("1");
			result.thu = parser.getAttributeValue(null, "thu").equals("1");
			result.fri = parser.getAttributeValue(null, "fri").equals("1");
			result.sat = parser.getAttributeValue(null, "sat").equals("1");
			result.sun = parser.getAttributeValue(null, "sun").equals("1");
			result.parameters = parser.getAttributeValue(null, "parameters");
		} catch (Exception e) {
			message = "Invalid task entry. Exception caught: " + e.getMessage();
			throw new IOException(message);
		} finally {
			// Runs even after an error and moves to the task's end tag, so the caller's loop
			// resumes after this element. This requires task to have no child elements.
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "task");
		}
		return result;
	}

	/**
	 * Skips the current element and everything inside it by counting nesting depth, stopping on
	 * its end tag; e.g. for <a><b/></a> the depth goes 1, 2, 1, 0.
	 */
	private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			// Must start on a start tag; otherwise the depth count would not end on the matching
			// end tag.
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
