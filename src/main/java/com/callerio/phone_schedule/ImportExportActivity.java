/*
 * Lets the user export the scheduled tasks to, and import them from, XML files ending in .ps.xml
 * in the external storage Download folder, offered as two preferences. onPreferenceClick sends the
 * export key to a filename dialog whose confirm listener gets the task cursor and target folder.
 * It sends the import key to showImportDialog, which lists matching files found recursively by
 * findFiles. importFromFile checks the root and identity header, then hands the positioned parser
 * to readBody, which saves each task element via parseTask and tallies the outcome in the shared
 * ImportResult that showImportResult reports.
 */
package com.callerio.phone_schedule;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportExportActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    
    /**
     * These keys must match the preference keys in import_export_pref; onCreate looks the
     * preferences up by them and onPreferenceClick compares the clicked key against them.
     */
    private String importKey = "import";
    private String exportKey = "export";
    
    Preference importPreference;
    Preference exportPreference;
    
    ProgressBar exportProgress;

    private BroadcastReceiver mediaReceiver;
    
    /**
     * Detected input encodings accepted without a report; any other encoding is reported in
     * importFromFile, but parsing still goes on.
     */
    static final HashSet<String> encodings = new EncodingSet();
    static {
        encodings.add("UTF-8");
        encodings.add("UTF-16");
    }

    // Shows the outcome of an import, used by the import listeners.
    static void showImportResult(ImportExportActivity activity, ImportResult result, String fileName) {
        // The message is built in order: the error line on failure, then the imported count if
        // above zero, then the failed count on a new line if above zero. For example, a failed
        // import with 3 imported and 2 failed shows all three parts, while a success with 5
        // imported and 0 failed shows only the imported line.
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        StringBuilder message = new StringBuilder();
        if (result.success) {
            adb.setTitle(R.string.import_export_title_success);
        }
        else {
            adb.setTitle(R.string.import_export_title_error);
            message.append(String.format(res.getString(R.string.import_error), fileName, result.errorMessage));
        }
        if (result.importedCount > 0) {
            message.append(String.format(res.getString(R.string.import_tasks_successfull), result.importedCount));
        }
        if (result.failedCount > 0) {
            message.append("\n");
            message.append(String.format(res.getString(R.string.import_tasks_failed), result.failedCount));
        }
        adb.setMessage(message.toString());
        adb.setCancelable(false);
        adb.setNegativeButton(null, null);
        adb.setPositiveButton(android.R.string.ok, new ImportResultDismissListener(activity));
        adb.create().show();
    }

    // Reads the header of an export file and imports the tasks it contains.
    static void importFromFile(ImportExportActivity activity, File file, ImportResult result) throws IOException, XmlPullParserException {
        // Starts as false so that any exception thrown below leaves the result marked failed; only
        // readBody can set it to true.
        result.success = false;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        FileInputStream stream = null;
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            stream = new FileInputStream(file);
            // A null encoding lets the parser detect the encoding from the file itself.
            parser.setInput(stream, null);
            // Moves to the first event, so the detected encoding can be read and require can check
            // that this event is the body start tag.
            parser.next();
            String inputEncoding = parser.getInputEncoding();
            // A mismatch does not stop the import: the map and exception are passed to the call
            // below and parsing continues.
            if (!encodings.contains(inputEncoding)) {
                String message = "Incorrect input file encoding. Expected: UTF-8, found: " + parser.getInputEncoding();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Import file encoding", message);
                com.a.a.c.a(map, new IOException(message));
            }
            // The expected layout is a body root whose first child is an empty identity element
            // with exactly the package and version attributes, followed by the task data.
            parser.require(XmlPullParser.START_TAG, null, "body");
            parser.nextTag();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IOException("Header tag not found.");
            }
            if (!"identity".equals(parser.getName())) {
                throw new IOException("Header tag expected. Found: " + parser.getName());
            }
            if (parser.getAttributeCount() != 2) {
                throw new IOException("Header tag has incorrect number of attributes");
            }
            if (!"com.callerio.phone_schedule".equals(parser.getAttributeValue(null, "package"))) {
                throw new IOException("Incorrect package name in file's header");
            }
            String version = parser.getAttributeValue(null, "version");
            // The very next event must be the identity end tag, so the header may hold no text or
            // child elements, not even whitespace.
            if (parser.next() != XmlPullParser.END_TAG) {
                throw new IOException("Header tag contains unexpected garbage");
            }
            // The version is checked only after the header's structure has passed, so a malformed
            // header reports its structural error first.
            if (!"1".equals(version)) {
                throw new IOException("Unknown file format version");
            }
            // readBody resumes right after the identity end tag and reads the remaining children
            // of body.
            activity.readBody(parser, result);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Static forwarder that lets code outside this class reach the private showResultDialog.
     */
    static void showResult(ImportExportActivity activity, boolean success, String message) {
        activity.showResultDialog(success, message);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.import_export);
        
        addPreferencesFromResource(R.xml.import_export_pref);
        importPreference = findPreference(importKey);
        importPreference.setOnPreferenceClickListener(this);
        exportPreference = findPreference(exportKey);
        exportPreference.setOnPreferenceClickListener(this);
        
        // Enables the buttons from the storage state at creation; later storage changes arrive
        // through the media receiver registered below.
        updateButtons();
        
        exportProgress = (ProgressBar) findViewById(R.id.export_progress);
        
        mediaReceiver = new MediaStateReceiver(this);
        IntentFilter md = new IntentFilter();
        md.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        md.addAction(Intent.ACTION_MEDIA_MOUNTED);
        md.addAction(Intent.ACTION_MEDIA_EJECT);
        md.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file-scheme data URI, and an IntentFilter with no data scheme
        // would match only intents without data, so none of these actions would arrive.
        md.addDataScheme("file");
        this.registerReceiver(mediaReceiver, md);
    }
    
    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; both happen on the activity itself.
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }
    
    /**
     * Export needs writable storage (MEDIA_MOUNTED), while import also works when storage is
     * mounted read-only.
     */
    final void updateButtons() {
        String sc = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sc)) { //SD card available
            exportPreference.setEnabled(true);
        }
        else {
            exportPreference.setEnabled(false);
        }
        if (Environment.MEDIA_MOUNTED.equals(sc) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(sc)) { //read sd card ok
            importPreference.setEnabled(true);
        }
        else {
            importPreference.setEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference prefernece) {
        boolean b=false;
        if (exportKey.equals(prefernece.getKey())) { //EXPORT
            Resources res = getResources(); 
            
            File dl,sd;
            sd = Environment.getExternalStorageDirectory();
            // From Froyo on, the public downloads directory is used; older versions fall back to a
            // Download folder under the storage root, matching showImportDialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } else {
                dl = new File (sd, "Download");
            }
            // mkdirs returns false when the folder already exists, so isDirectory is what accepts
            // an existing folder.
            boolean dirCreated = dl.mkdirs() || dl.isDirectory();
            
            Cursor cursor = TaskCursorLoader.queryAll(this);
            // The empty-task check comes before the folder check, so with no tasks the user sees
            // that message even if the folder is missing; both cases count as handled.
            if (cursor.getCount() == 0) { //no tasks
                showResultDialog(false, res.getString(R.string.export_no_tasks));
                return true;
            }
            if (!dirCreated) {
                showResultDialog(false, String.format(res.getString(R.string.export_not_crated_directory), "Download"));
                return true;
            }
            
            AlertDialog.Builder exAdb = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.export_dialog,null);
            
            Calendar c = Calendar.getInstance();
            // The timestamp is only a hint in the name field; in this format hh is the 12-hour
            // hour, so 14:05:09 ends in 02-05-09.
            String baseName = DateFormat.format("yyyy-MM-dd-hh-mm-ss", c.getTimeInMillis()).toString();
            
            TextView exET = (TextView) v.findViewById(R.id.filename);
            exET.setHint(baseName);
            TextView exTV = (TextView) v.findViewById(R.id.extension);
            exTV.setText(".ps.xml");
            
            exAdb.setView(v);
            exAdb.setMessage(String.format(res.getString(R.string.export_message), "Download"));
            exAdb.setCancelable(false);
            exAdb.setTitle(R.string.export);
            exAdb.setNegativeButton(android.R.string.cancel, new ExportCancelListener(this));
            // The confirm listener receives the cursor, the name field and the target folder; the
            // .ps.xml extension is shown as a fixed label and is not part of the typed name.
            exAdb.setPositiveButton(android.R.string.ok, new ExportConfirmListener(this, cursor, exET, dl));
            exAdb.show();

            b=true;
        }
        else if (importKey.equals(prefernece.getKey())) {
            showImportDialog();
            
            b=true;
        }
        // Unknown keys return false so that the click gets default handling.
        return b;
    }

    private void showImportDialog() {
        Resources res = getResources();
        
        File dl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            File sd = Environment.getExternalStorageDirectory();
            dl = new File (sd, "Download");
        }
        //Checking if directory exists
        if (!(dl.exists()&&dl.isDirectory())) {
            showResultDialog(false, String.format(res.getString(R.string.import_error_directory_doesnt_exist), "Download"));
            return;
        }
        
        //getting the list of files in the directory
        ArrayList<File> fileList = findFiles(dl, ".ps.xml");
        
        //generating array of file names for the dialog
        String names[] = new String[fileList.size()];
        // Strips the folder path and slash so names stay relative: a file x.ps.xml in subfolder
        // old shows as old/x.ps.xml. replaceFirst treats the folder path as a regular expression.
        for (int i=0;i<fileList.size();i++) {
            names[i] = fileList.get(i).getAbsolutePath().replaceFirst(dl.getAbsolutePath() + "/", "");
        }
        
        //list is empty
        if (names.length == 0) {
            // No matching file anywhere in the folder tree.
            showResultDialog(false, String.format(res.getString(R.string.import_no_files_found), "Download"));
            return;
        }
        
        AlertDialog.Builder imAdb = new AlertDialog.Builder(this);
        imAdb.setCancelable(false);
        imAdb.setTitle(R.string._import);
        imAdb.setNegativeButton(android.R.string.cancel, new ImportCancelListener(this));
        imAdb.setPositiveButton(null, null);
        // names and fileList are parallel, so the index of the chosen name is also the index of
        // its File.
        DialogInterface.OnClickListener listener = new ImportFileChoiceListener(this, names, fileList);
        // -1 starts the list with nothing selected.
        imAdb.setSingleChoiceItems(names, -1, listener);
        imAdb.show();
    }

    private void showResultDialog(boolean success, String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle((success)?R.string.import_export_title_success:R.string.import_export_title_error);
        adb.setMessage(message);
        adb.setCancelable(false);
        adb.setPositiveButton(getResources().getString(android.R.string.ok), new MessageDismissListener(this));
        adb.setNegativeButton(null, null);
        adb.show();
    }
    
    private ArrayList<File> findFiles(File directory, String extension) {
        // Precondition: the caller passes an existing directory, which showImportDialog checks
        // first.
        if (!directory.isDirectory()) throw new IllegalArgumentException(directory.getName() + "is not a directory.");
        ArrayList<File> returnArray = new ArrayList<File>();
        // Recurses depth-first into the subdirectories that the filter accepts, so each
        // subdirectory's matches come before this directory's own files; listFiles returns null on
        // an I/O error, which is skipped.
        File[] directories = directory.listFiles(new DirectoryFilter(this));
        if (directories != null) {
            ArrayList<File> subFiles;
            for (File dir: directories) {
                subFiles = findFiles(dir, extension);
                if (subFiles != null)
                returnArray.addAll(subFiles);
            }
        }
        File[] files = directory.listFiles(new ExtensionFilter(this, extension));
        if (files != null) returnArray.addAll(Arrays.asList(files));
        return returnArray;
    }
    
    /**
     * Walks the children of body until its end tag. Only tasks elements are read; any other child
     * is skipped whole. Inside tasks, each task element is parsed and saved on its own, so one bad
     * entry adds to failedCount without stopping the rest. For example, four tasks where one lacks
     * its time attribute give importedCount 3, failedCount 1 and success false. If body has no
     * tasks element, success stays false with no error message.
     */
    private void readBody(final XmlPullParser parser, ImportResult result) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("tasks")) {
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                    if (parser.getName().equals("task")) {
                        try {
                            // parseTask leaves the parser on the task end tag even when it throws,
                            // which keeps this loop in step with the document.
                            TaskCursorLoader.saveTask(this, parseTask(parser));
                            result.importedCount++;
                        } catch (Exception e) {
                            result.failedCount++;
                        }
                    }
                    else {
                        skipElement(parser);
                    }
                }
                
                // The counts add up across all tasks elements, and the last tasks element read
                // decides success.
                if (result.failedCount > 0) {
                    (result).success = false;
                    result.errorMessage = getResources().getString(R.string.import_some_tasks_failed);
                }
                else {
                    (result).success = true;
                }
            }
            else {
                skipElement(parser);
            }
        }
        // Confirms that the loop ended on the body end tag and not on some nested end tag.
        parser.require(XmlPullParser.END_TAG, null, "body");
    }

    /**
     * Reads a task from attributes of an empty task element. A missing required attribute makes
     * equals or parseInt throw, and that is rethrown as IOException; parameters alone may be
     * absent and is then null. The finally block moves to the task end tag in every case, so the
     * element must hold nothing but whitespace, and a failure there replaces any earlier
     * exception.
     */
    private static Task parseTask(final XmlPullParser parser) throws IOException, XmlPullParserException {
        Task task = new Task();
        try {
            parser.require(XmlPullParser.START_TAG, null, "task");
            
            // Only the exact value "1" means true; any other value, such as "true", gives false.
            task.enabled = parser.getAttributeValue(null, "state").equals("1");
            task.actionCode = Integer.parseInt(parser.getAttributeValue(null, "action_code"));
            // time is minutes since midnight: 510 gives hour 8 and minute 30.
            int time = Integer.parseInt(parser.getAttributeValue(null, "time"));
            task.hour = time / 60;
            task.minute = time % 60;
            task.monday = parser.getAttributeValue(null, "mon").equals("1");
            task.tuesday = parser.getAttributeValue(null, "tue").equals("1");
            task.wednesday = parser.getAttributeValue(null, "wed").equals("1");
            task.thursday = parser.getAttributeValue(null, "thu").equals("1");
            task.friday = parser.getAttributeValue(null, "fri").equals("1");
            task.saturday = parser.getAttributeValue(null, "sat").equals("1");
            task.sunday = parser.getAttributeValue(null, "sun").equals("1");
            task.parameters = parser.getAttributeValue(null, "parameters");
        } catch (Exception e) {
            throw new IOException("Invalid task entry. Exception caught: " + e.getMessage());
        } finally {
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "task");
        }
        return task;
    }
    
    /**
     * Skips the current element with all its content by counting depth: for an a element holding
     * an empty b element, depth goes 1, 2, 1, 0, and the parser ends on the end tag of a. Calling
     * it when not on a start tag is an error.
     */
    private static void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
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
