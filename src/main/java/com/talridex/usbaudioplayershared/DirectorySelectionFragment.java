package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick folders to add to the local library, either through the easy dialog over
 * detected storage roots or through a checkbox browser that lists directories only. The browser
 * views start hidden. database stays null until the service binds, so the handlers check it first.
 */
public class DirectorySelectionFragment extends ServiceFragment {
    private ListView listView;

    private TextView pathLabel;
    /**
     * This is the root only until onViewCreated navigates to the starting directory.
     */
    private File currentDir = new File("/");
    private FileListAdapter adapter;
    private Button scanButton;
    private Button cancelButton;
    private LibraryDatabase database;
    private LinearLayout optionsLayout;

    @SuppressLint("NewApi")
    private void showSdCardDialog() {
        List<String> easyNames = new ArrayList<>();
        final List<String> realPaths = new ArrayList<>();

        collectStorageDirectories(easyNames, realPaths);

        // If the lengths differ, a label would open the wrong path, so no dialog is shown.
        if (easyNames.size() != realPaths.size()) {
            Progress.appendErrorLog("Error: easyNames.size() = " + easyNames.size() + ", realPaths.size() = " + realPaths.size());
            ErrorReporter.showErrorDialog(getActivity(), "Error determining storage directories! Please contact support at support@vendor.example");
            return;
        }

        // build the array and populate it with SD card addresses
        if (easyNames.size() > 0) {
            final CharSequence[] items = new CharSequence[easyNames.size()];
            for (int index = 0; index < easyNames.size(); index++)
                items[index] = easyNames.get(index);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(StringIds.sdCardDialogTitle));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        if ((item >= 0) && (item < realPaths.size()))
                        {
                            String sdCardString = realPaths.get(item);
                            navigateTo(new File(sdCardString));
                        }
                    }
                    catch (Exception ex)
                    {
                        ErrorReporter.showExceptionDialog(getActivity(), "in showSDCards", ex, true);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Keyed by canonical path, so different spellings of one directory share an entry. The value
     * is the first visible row when that directory was left.
     */
    HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();

    /**
     * At the filesystem root getParent() is null and nothing happens. The child's row is stored
     * before leaving so that fill() can restore it when the child is entered again.
     */
    private void goToParentDirectory()
    {
        if (currentDir.getParent() != null) { // is there a parent dir
            // store scroll position for later usage
            try {
                scrollPositions.put(currentDir.getCanonicalPath(), listView.getFirstVisiblePosition());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // navigate to parent directory
            navigateTo(currentDir.getParentFile());
        }
    }

    /**
     * navigates browser to given directory
     *
     * @param dir a directory
     */
    private void navigateTo(File dir) {
        // A missing path or a plain file resets the browser to "/" instead of keeping the old
        // listing.
        if (dir.isDirectory()) {
            currentDir = dir;
            pathLabel.setText(dir.getAbsolutePath());
            fill(dir.listFiles());
        } else {
            // not a directory: fall back to the root
            String realPath = "/";
            currentDir = new File(realPath);
            pathLabel.setText(realPath);
            fill(currentDir.listFiles());
        }
    }

    /**
     * m_trackItems is read directly by the adapter. m_selectedPaths keeps checked folders across
     * navigation, so folders checked in different directories are scanned together.
     */
    List<TrackItem> m_trackItems = new ArrayList<>();
    ArrayList<String> m_selectedPaths = new ArrayList<>();

    /**
     * Rebuilds the listing with non-hidden subdirectories only. A null array, as listFiles()
     * returns for an unreadable directory, leaves the list empty.
     */
    private void fill(File[] files) {
        try {
            TrackItem trackItem;
            m_trackItems.clear();

            if (files != null) {
            /*idea : get all files/directories from current location
              sort it. then add to the dir list
              */
                for (File child : files) {
                    if (child.isDirectory()) {
                        // we only care about dirs!
                        // but ignore anything that starts with a dot
                        if (!child.getName().startsWith(".")) {
                            Date lastModDate = new Date(child.lastModified());
                            trackItem = new TrackItem(child.getName(), "", lastModDate, true, child.getAbsolutePath(), null, 0L);
                            m_trackItems.add(trackItem);
                        }
                    }
                }
                // Ordering ignores case, so "abc" comes before "Music".
                Collections.sort(m_trackItems, new Comparator<TrackItem>() {
                    @Override
                    public int compare(TrackItem trackItem1, TrackItem trackItem2) {
                        return trackItem1.title.compareToIgnoreCase(trackItem2.title);
                    }
                });
            }

            // update scroll position
            if (scrollPositions.containsKey(currentDir.getCanonicalPath())) {
                final int position = scrollPositions.get(currentDir.getCanonicalPath());
                // Posted so the row is selected after the data change below has been laid out.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(position);
                    }
                });
            } else
                listView.smoothScrollToPosition(0);

            adapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
            ErrorReporter.showExceptionDialog(getActivity(), "in fill()", ex, true);
        }
    }

    /**
     * Falls back to the fixed path when external storage is not mounted or the query throws.
     */
    String getStartingDirectory()
    {
        String firstEntryPath = "/mnt/sdcard";

        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // external storage is mounted
                firstEntryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        catch (Exception ex)
        {
            Progress.logE("getStartingDirectory", ex);
        }

        return firstEntryPath;
    }

    /**
     * Fills two lists that stay parallel: display labels and real paths at the same index. Nothing
     * is added without an activity.
     */
    @SuppressLint("NewApi")
    void collectStorageDirectories(List<String> easyNames, List<String> realPaths)
    {
        if (getActivity() == null)
            return;

        // On these models, internal storage is listed first and one extra fixed mount point is
        // added last.
        boolean isFiio = (Build.MODEL.startsWith("X5") || Build.MODEL.startsWith("X7")) && Build.BRAND.contentEquals("FiiO");
        if (isFiio)
        {
            easyNames.add(getString(StringIds.internalStorageLabel));
            realPaths.add(getStartingDirectory());
        }
        File paths[]=getActivity().getExternalFilesDirs(null);
        int index = 0;
        if (paths != null) {
            String appSpecificPath = "Android/data/" + getActivity().getPackageName() + "/files";
            for (final File sdPath : paths)
            {
                // getExternalFilesDirs() returns null entries for volumes that are not currently
                // available.
                if (sdPath == null)
                    continue;
                // Primary emulated storage is not offered here.
                if (sdPath.getAbsolutePath().contains("emulated/0"))
                    continue;
                else if (sdPath.getAbsolutePath().endsWith("/files"))
                {
                    if (sdPath.getAbsolutePath().endsWith(appSpecificPath)){
                        try {
                            // index counts only stripped entries, so only the first such volume
                            // gets the generic label. Later ones are labelled with their root
                            // path.
                            if (index == 0)
                                easyNames.add(getString(StringIds.externalStorageLabel));
                            else
                                easyNames.add(sdPath.getAbsolutePath().substring(0, sdPath.getAbsolutePath().length() - appSpecificPath.length() - 1));
                            // Remove Android/data/{your-package-name}/files
                            realPaths.add(sdPath.getAbsolutePath().substring(0, sdPath.getAbsolutePath().length() - appSpecificPath.length() - 1));
                            index++;
                        }
                        catch (Exception ex0)
                        {
                            Progress.appendErrorLog("Exception when adding a directory entry for " + sdPath.getAbsolutePath());
                        }
                    }
                    else
                    {
                        easyNames.add(sdPath.getAbsolutePath());
                        realPaths.add(sdPath.getAbsolutePath());
                    }
                }
                else
                {
                    easyNames.add(sdPath.getAbsolutePath());
                    realPaths.add(sdPath.getAbsolutePath());
                }
            }
            if (isFiio)
            {
                easyNames.add("/mnt/external_sd2");
                realPaths.add("/mnt/external_sd2");
            }
        }
        // These fixed paths are appended by model name alone, without checking that they exist.
        String modelName = Build.MODEL;
        if (modelName.contentEquals("XDP-100R"))
        {
            easyNames.add(getString(StringIds.numberedStorageLabel, 2));
            realPaths.add("/storage/sdcard2");
        } else if (modelName.contentEquals("XDP-300R") || (Build.BRAND.contentEquals("Onkyo") && modelName.startsWith("DP-X1")))
        {
            easyNames.add("/storage/sdcard2");
            realPaths.add("/storage/sdcard2");
        }
    }

    /**
     * Returns true whenever the browser is visible, even at "/" where nothing moves. False leaves
     * back handling to the caller.
     */
    public boolean handleBack() {
        // On back:
        if (listView.getVisibility() == View.VISIBLE)
            goToParentDirectory();
        else
            return false;
        return true;
    }

   /**
    * Runs only when the database reports that setup is needed. It shows a hint, and its
    * confirmation warns when two or more storage roots exist.
    */
   void promptSelectMusicFolder() {
        if (database == null)
            return;

       if (database.needsFolderSetup()) {
           ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringIds.musicFolderTitle), getString(StringIds.musicFolderHint), new ActionListener() {
               @Override
               public void onAction() {
                   try {
                       // getString() and getActivity() need the fragment attached, and the
                       // callback may fire after detach.
                       if (isAdded()) {
                           List<String> easyNames = new ArrayList<>();
                           final List<String> realPaths = new ArrayList<>();

                           collectStorageDirectories(easyNames, realPaths);

                           if (easyNames.size() != realPaths.size()) {
                               Progress.appendErrorLog("Error: easyNames.size() = " + easyNames.size() + ", realPaths.size() = " + realPaths.size());
                               ErrorReporter.showErrorDialog(getActivity(), "Error determining storage directories! Please contact support at support@vendor.example");
                               return;
                           }

                           if (realPaths.size() >= 2) {
                               ErrorReporter.showTextBlock(getActivity(), getString(StringIds.musicFolderTitle), getString(StringIds.multipleStorageHint));

                           }
                       }
                   } catch (Exception ex) {
                       ErrorReporter.showExceptionDialog(getActivity(), "in go selectMusicFolder", ex, true);
                   }

               }
           });


           // Pre-checks the first entry titled exactly "Music", compared case-sensitively. If
           // there is none, the list scrolls to row 0.
           int counter = 0;
           int scrollIndex = 0;
           for (TrackItem trackItem: m_trackItems) {
               if (trackItem.title.contentEquals("Music")) {
                   m_selectedPaths.add(trackItem.mimeType);
                   scrollIndex = counter;
                   break;
               }
               counter++;
           }
           // Move that folder into view so that the user can see it is there
           final int scrollIndexFinal = scrollIndex;
           new Handler().postDelayed(new Runnable() {
               public void run() {
                   listView.smoothScrollToPosition(scrollIndexFinal);
               }
           }, 500);
       }
    }

    /**
     * INVISIBLE keeps the options' layout space, unlike GONE.
     */
    void showBrowser()
    {
        optionsLayout.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        pathLabel.setVisibility(View.VISIBLE);
        scanButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        promptSelectMusicFolder();
    }

    /**
     * With one root, "<root>/Music" is scanned directly with no dialog. With several, a
     * multi-choice dialog opens with every root pre-checked. With none, the browser opens.
     */
    public void showEasyDialog() {
        List<String> easyNames = new ArrayList<>();
        final List<String> realPaths = new ArrayList<>();

        collectStorageDirectories(easyNames, realPaths);

        if (easyNames.size() != realPaths.size()) {
            Progress.appendErrorLog("Error: easyNames.size() = " + easyNames.size() + ", realPaths.size() = " + realPaths.size());
            ErrorReporter.showErrorDialog(getActivity(), "Error determining storage directories! Please contact support at support@vendor.example");
            return;
        }

        if (service == null) {
            Progress.appendErrorLog("Service is null in showEasyDialog");
            return;
        }

        if (easyNames.size() == 1) {
            // We have found exactly one possible Music directory for this device
            try {
                String realPathStrings[] = new String[1];
                realPathStrings[0] = realPaths.get(0) + "/Music";

                ArrayList<LibraryDatabase.LibraryEntry> libraryList = database.getEntries();

                ArrayList<LibraryDatabase.LibraryEntry> libItems = new ArrayList<>();
                String realPath = realPathStrings[0];
                // Match the StreamingFolderId to this library entry
                long streamingFolderId = -1;
                for (LibraryDatabase.LibraryEntry entry2 : libraryList) {
                    if (entry2.path.contentEquals(realPath)) {
                        streamingFolderId = entry2.id;
                        break;
                    }
                }
                // streamingFolderId is -1 when no existing library entry has exactly this path.
                LibraryDatabase.LibraryEntry libItem = new LibraryDatabase.LibraryEntry(realPath, 1, streamingFolderId, "", "", "");
                libItems.add(libItem);
                database.setPendingEntries(libItems);

                // Only this single-root path reports a failed scan to the user.
                if (!database.scanEntries(libItems, false, true, false, false)) {
                    ErrorReporter.showShortToast(getActivity(), getString(StringIds.scanFailedMessage));
                }
                ScreenSlidePagerActivity.m_activity.onHomeSelected(0);

            } catch (
                    Exception ex)

            {
                ErrorReporter.showExceptionDialog(getActivity(), "after pressing Scan", ex, true);
            }
        }
        else if (easyNames.size() > 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(StringIds.easyScanTitle));

            final String[] items = new String[easyNames.size()];
            final boolean[] selected = new boolean[easyNames.size()];
            for (int index = 0; index < easyNames.size(); index++) {
                items[index] = easyNames.get(index);
                selected[index] = true;
            }
            builder.setMultiChoiceItems(items, selected, null);
            builder.setPositiveButton(getString(StringIds.scanLabel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (database == null) {
                            Progress.appendErrorLog("m_UAPPDBHelper was null in DirSel");
                            return;
                        }
                        SparseBooleanArray checkedItems = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                        ArrayList<String> realPathStrings = new ArrayList<>();
                        for (int counter = 0; counter < checkedItems.size(); counter++) {
                            if (checkedItems.get(counter)) {
                                // Only the first root is narrowed to its Music folder. With roots
                                // A and B both checked, the scan gets "A/Music" and "B".
                                if (counter == 0)
                                    realPathStrings.add(realPaths.get(counter) + "/Music");
                                else
                                    realPathStrings.add(realPaths.get(counter));
                                Progress.appendLog("Adding folder " + realPathStrings.get(realPathStrings.size() - 1) + " for scanning");
                            }
                        }
                        // The dialog closes before the database update and scan run.
                        dialog.dismiss();
                        String addedDirs[] = realPathStrings.toArray(new String[0]);

                        ArrayList<LibraryDatabase.LibraryEntry> libraryList = database.getEntries();

                        ArrayList<LibraryDatabase.LibraryEntry> libItems = new ArrayList<>();
                        for (String realPath : addedDirs) {
                                // Match the StreamingFolderId to this library entry
                                long streamingFolderId = -1;
                                for (LibraryDatabase.LibraryEntry entry2 : libraryList)
                                {
                                    if (entry2.path.contentEquals(realPath)) {
                                        streamingFolderId = entry2.id;
                                        break;
                                    }
                                }
                                LibraryDatabase.LibraryEntry libItem = new LibraryDatabase.LibraryEntry(realPath, 1, streamingFolderId, "", "", "");
                                libItems.add(libItem);
                        }
                        database.setPendingEntries(libItems);
                        database.scanEntries(libItems, false, true, false, false);
                        ScreenSlidePagerActivity.m_activity.onHomeSelected(0);
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in showEasyDialog 2", ex, true);
                    }
                }
            });
            builder.setNegativeButton(getString(StringIds.advancedLabel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        dialog.dismiss();
                        showBrowser();
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onClick Advanced button", ex, true);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            Progress.appendErrorLog("No directories found at all!");
            showBrowser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true); // hook methods for the activity
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuIds.directorySelectionMenu, menu);
        MenuItem menuItem = menu.findItem(ViewIds.hiddenMenuItem);
        if (menuItem != null)
            menuItem.setVisible(false);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused when the view is recreated. It must leave its old parent
        // first, because adding a view that still has a parent throws.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else rootView = inflater.inflate(LayoutIds.directorySelectionFragment, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            final int itemId = item.getItemId();

            // Handle item selection
            if (itemId == ViewIds.sdCardsMenuItem) {
                showSdCardDialog();
                return true;
            } else if (itemId == ViewIds.upMenuItem) {
                handleBack();
                return true;
            }
        } catch (Exception ex) {
            Progress.logE("onOptionsItemSelected DirSel", ex);
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(StringIds.directorySelectionTitle));
        }
    }

    // Fragment lifecycle
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(ViewIds.directoryList);
        pathLabel = view.findViewById(ViewIds.currentPathText);
        optionsLayout = view.findViewById(ViewIds.optionsLayout);

        // Without the list, the rest of the setup is skipped.
        if (listView == null)
            return;

        // make sure we keep a reference to the adapter
        adapter = null;
        // The adapter must exist before navigateTo(), because fill() calls notifyDataSetChanged()
        // on it.
        adapter = new FileListAdapter(this);
        listView.setAdapter(adapter);

        String startingDirectory = getStartingDirectory();

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // The "StartingDirectory" argument overrides the storage default.
            if (bundle.containsKey("StartingDirectory"))
                startingDirectory = bundle.getString("StartingDirectory");
        }

        navigateTo(new File(startingDirectory)); // our root

        scanButton = view.findViewById(ViewIds.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (database != null) {
                        // Scans exactly the checked paths. With nothing checked, an empty list is
                        // passed on.
                        String realPathStrings[] = m_selectedPaths.toArray(new String[0]);
                        ArrayList<LibraryDatabase.LibraryEntry> libraryList = database.getEntries();

                        ArrayList<LibraryDatabase.LibraryEntry> libItems = new ArrayList<>();
                        for (String realPath : realPathStrings) {
                            // Match the StreamingFolderId to this library entry
                            long streamingFolderId = -1;
                            for (LibraryDatabase.LibraryEntry entry2 : libraryList) {
                                if (entry2.path.contentEquals(realPath)) {
                                    streamingFolderId = entry2.id;
                                    break;
                                }
                            }
                            LibraryDatabase.LibraryEntry libItem = new LibraryDatabase.LibraryEntry(realPath, 1, streamingFolderId, "", "", "");
                            libItems.add(libItem);
                        }
                        database.setPendingEntries(libItems);

                        database.scanEntries(libItems, false, true, false, false);
                        ScreenSlidePagerActivity.m_activity.onHomeSelected(0);
                    }
                    else
                        ErrorReporter.showErrorDialog(getActivity(), "Database was not set up!");
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick scan button", ex, true);
                }
            }
        });
        cancelButton = view.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ScreenSlidePagerActivity.m_activity.onHomeSelected(0);
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick scan cancel button", ex, true);
                }
            }
        });
        Button shortcutScanButton = view.findViewById(ViewIds.easyScanButton);
        shortcutScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (database != null) {
                        if (ScreenSlidePagerActivity.m_activity != null)
                            showEasyDialog();
                    }
                    else
                        ErrorReporter.showShortToast(getActivity(), "Internal error: database not set!");
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick scan button2", ex, true);
                }
            }
        });
        Button advancedButton = view.findViewById(ViewIds.advancedButton);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showBrowser();
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick advanced", ex, true);
                }
            }
        });
        // Browser parts stay hidden until easy scan falls back or Advanced is chosen.
        listView.setVisibility(View.GONE);
        pathLabel.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    @Override
    protected void onServiceBound()
    {
        // This is the only place database is assigned.
        database = service.getLibrary();
    }

    // here comes the filebrowser
    static class FileListAdapter extends BaseAdapter implements View.OnClickListener {
        static class ViewHolder {
            TextView label;
            CheckBox checkBox;
        }
        private DirectorySelectionFragment owner = null;

        FileListAdapter(DirectorySelectionFragment owner)
        {
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return owner.m_trackItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < owner.m_trackItems.size())
                return owner.m_trackItems.get(position);
            else {
                Logger.logError("Strange: getItem with pos out of range! position = " + position);
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it changes whenever fill() rebuilds the list.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            try {
                ViewHolder viewHolder;
                final TrackItem entry = (TrackItem) getItem(position);
                // New rows are inflated once. Recycled rows reuse the holder to avoid repeated
                // lookups.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(LayoutIds.directoryListItem, null);

                    viewHolder = new ViewHolder();
                    viewHolder.checkBox = view.findViewById(ViewIds.directoryCheckBox);
                    viewHolder.label = view.findViewById(ViewIds.directoryName);
                    view.setTag(viewHolder);

                    viewHolder.label.setTextColor(Color.rgb(255, 255, 255));
                    viewHolder.label.setClickable(true);
                } else
                    viewHolder = (ViewHolder) view.getTag();
                if (entry != null)
                    viewHolder.label.setText(entry.title);

                // A recycled row may still show the previous entry's check state, so it is reset
                // before matching against the selected paths.
                viewHolder.checkBox.setChecked(false);
                for (String selectedPath : owner.m_selectedPaths){
                    if (selectedPath.contentEquals(entry.mimeType)) {
                        viewHolder.checkBox.setChecked(true);
                        break;
                    }
                }
                // The listeners are replaced on every bind, so they always refer to the row's
                // current entry.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            owner.m_selectedPaths.add(entry.mimeType);
                        } else {
                            // Removes one matching occurrence.
                            owner.m_selectedPaths.remove(entry.mimeType);

                        }
                    }
                });
                viewHolder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // position was captured at bind time, and the list may have been
                            // refilled since.
                            if (position < 0 || position >= owner.m_trackItems.size())
                                return;
                            final TrackItem trackItem = owner.m_trackItems.get(position);
                            final File selectedFile = new File(trackItem.mimeType);
                            // directory navigation
                            try {
                                // Stores the row of the directory being left, so it can be
                                // restored on return.
                                owner.scrollPositions.put(owner.currentDir.getCanonicalPath(), owner.listView.getFirstVisiblePosition());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            owner.navigateTo(selectedFile);
                        } catch (Exception ex) {
                            Progress.appendErrorLog("Exception in onClick dirselectionfragment " + ex);
                        }
                    }
                });
            }
            catch (Exception ex)
            {
                Logger.logError("Exception in filebrowser getView!");
            }
            return view;
        }

        @Override
        public void onClick(View v) {

        }
    }
}
