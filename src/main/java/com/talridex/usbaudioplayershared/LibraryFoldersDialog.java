/*
 * Shows the folders stored in the library database and lets the user add a folder through the
 * system folder picker, update or remove one entry, start a full scan or abort a running one. The
 * database is reached only after the dialog binds to the playback service in onViewCreated.
 * onServiceConnected then fills the shared entries list, installs the scan progress listener and
 * adds any folder picked before the connection existed. The adapter's delete handler and the
 * progress listener both refill entries from getEntries, and onDestroy releases the binding.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the library folders, with controls to add, update, remove and scan them.
 */
public class LibraryFoldersDialog extends DialogFragment {

    /**
     * Set from the bound service's getLibrary in onServiceConnected and null before that; the
     * close, abort and auto-scan buttons check for null, and addFolder is only reached once the
     * service is connected.
     */
    private LibraryDatabase libraryDatabase = null;

    private LibraryFoldersAdapter adapter;
    private TextView statusText;
    private Button closeButton;
    private Button autoScanButton;
    private ProgressBar progressBar;
    private View rootView;
    private ImageButton scanButton;

    /**
     * Token returned by bindPlaybackService in onViewCreated; onDestroy passes it to
     * unbindPlaybackService and then clears it.
     */
    private AppUtils.ServiceToken serviceBinding = null;

    /**
     * Folder URI picked while the service was not yet connected; onServiceConnected passes it to
     * addFolder and then clears it.
     */
    private Uri pendingUri = null;

    /**
     * Shared by reference with the adapter, so refilling this list and calling
     * notifyDataSetChanged is how the list view is refreshed.
     */
    private final List<LibraryDatabase.LibraryEntry> entries = new ArrayList<>();
    /**
     * True from onCreateView until onDestroy; being static, it is a single value for all instances
     * of this dialog.
     */
    static boolean isActive;

    /**
     * Adapter over the shared entries list; each row shows a folder name chosen by entry type,
     * plus update and delete buttons whose handlers capture that row's entry.
     */
    class LibraryFoldersAdapter extends BaseAdapter implements View.OnClickListener {
        private DialogFragment fragment;
        private final List<LibraryDatabase.LibraryEntry> items;

        LibraryFoldersAdapter(DialogFragment fragment, List<LibraryDatabase.LibraryEntry> items) {
            this.fragment = fragment;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end is logged and yields null rather than throwing, and getView
            // then skips setting the row text.
            if (position < items.size())
                return items.get(position);
            else {
                Logger.logError("Strange: getItem with pos out of range! position = " + position);
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class LibraryFoldersViewHolder {
            TextView titleView;
            ImageButton updateButton;
            ImageButton deleteButton;
        }

        /**
         * Any exception while building the row is logged, and whatever convertView holds at that
         * point is returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {

                LibraryFoldersViewHolder holder;

                final LibraryDatabase.LibraryEntry entry = (LibraryDatabase.LibraryEntry) getItem(position);

                // A recycled row already carries its holder in the tag; a new row is inflated, its
                // child views are looked up once and the holder is stored in the tag, so later
                // binds skip findViewById.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) fragment.getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(LayoutIds.libraryFolderItem, null);

                    // set up the ViewHolder
                    holder = new LibraryFoldersViewHolder();
                    holder.updateButton = convertView.findViewById(ViewIds.updateButton);
                    holder.deleteButton = convertView.findViewById(ViewIds.deleteButton);
                    holder.titleView = convertView.findViewById(ViewIds.folderTitle);

                    // store the holder with the view.
                    convertView.setTag(holder);

                    holder.titleView.setTextColor(Color.rgb(255, 255, 255));
                    holder.titleView.setClickable(true);
                } else {
                    holder = (LibraryFoldersViewHolder) convertView.getTag();
                }

                if (entry != null) {
                    if (entry.type == 1 ||
                            entry.type == 10 ||
                            entry.type == 8) {
                        Uri uri = Uri.parse(entry.path);
                        String lastPart = uri.getLastPathSegment();
                        holder.titleView.setText(lastPart);

                        holder.updateButton.setVisibility(View.VISIBLE);
                    } else if (entry.type == 4) {
                        String title = entry.title;
                        if (title.length() == 0)
                            title = entry.path;

                        if (!entry.online) {
                            holder.titleView.setText(title + " (offline)");
                            holder.updateButton.setVisibility(View.INVISIBLE);
                        } else {
                            holder.titleView.setText(title);
                            holder.updateButton.setVisibility(View.VISIBLE);
                        }
                    } else if (entry.type == 17) {
                        String title = "Dropbox: " + entry.title;

                        if (!entry.online) {
                            holder.titleView.setText(title + " (offline)");
                            holder.updateButton.setVisibility(View.INVISIBLE);
                        } else {
                            holder.titleView.setText(title);
                            holder.updateButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Any other type shows its raw path, with the update button visible.
                        holder.titleView.setText(entry.path);
                        holder.updateButton.setVisibility(View.VISIBLE);
                    }
                }

                // Listeners are reassigned on every bind because a recycled row must act on the
                // entry now at its position, not the one it was first created for.
                holder.updateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Update and delete both refuse to run unless the database reports
                            // DB_READY, and show a message instead.
                            if (LibraryDatabase.databaseState != LibraryDatabase.DatabaseState.DB_READY) {
                                Progress.showMessage(getString(StringIds.databaseNotReady));
                                return;
                            }

                            // The folder is named as in the row title, except that types 4 and 17
                            // get no offline suffix or prefix here, and type 17 falls back to the
                            // path.
                            String folderString = "";
                            if (entry.type == 1 ||
                                    entry.type == 10 ||
                                    entry.type == 8) {
                                Uri uri = Uri.parse(entry.path);
                                String lastPart = uri.getLastPathSegment();
                                folderString = lastPart;
                            } else {
                                folderString = entry.title;
                                if (folderString.length() == 0)
                                    folderString = entry.path;
                            }

                            String question = fragment.getString(StringIds.updateFolderQuestion, folderString);

                            // The answer comes back through a PlaybackListener. The update runs
                            // only from onFailure, while onReady is empty.
                            ErrorReporter.askQuestionWithLinks(fragment.getContext(), question,
                                    fragment.getString(android.R.string.ok), fragment.getString(android.R.string.no),
                                    new PlaybackListener() {

                                        @Override
                                        public void onReady() {
                                        }

                                        // Errors from updateEntry are only logged, and this
                                        // callback does not refresh the list itself.
                                        @Override
                                        public void onFailure() {
                                            try {
                                                libraryDatabase.updateEntry(entry);
                                            } catch (Exception ex) {
                                                Progress.logE("LFSD update", ex);
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(getActivity(), "Update library", ex, true);
                        }

                    }
                });

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (LibraryDatabase.databaseState != LibraryDatabase.DatabaseState.DB_READY) {
                                Progress.showMessage(getString(StringIds.databaseNotReady));
                                return;
                            }
                            String question = fragment.getString(StringIds.removeFolder) + ": ";
                            if (entry.type == 1 || entry.type == 10 || entry.type == 8) {
                                Uri uri = Uri.parse(entry.path);
                                String lastPart = uri.getLastPathSegment();
                                question += lastPart + "?";
                            } else {
                                String title = entry.title;
                                if (title.length() == 0)
                                    title = entry.path;
                                question += title + "?";
                            }
                            ErrorReporter.askQuestionWithLinks(fragment.getContext(), question,
                                    fragment.getString(android.R.string.ok), fragment.getString(android.R.string.no),
                                    new PlaybackListener() {

                                        @Override
                                        public void onReady() {
                                        }

                                        // Folder contents are deleted by entry id first, then the
                                        // entry itself. items is the same list object as the
                                        // dialog's entries, so refilling it and notifying the
                                        // outer adapter redraws this list.
                                        @Override
                                        public void onFailure() {
                                            try {
                                                libraryDatabase.deleteFolderEntries(entry.id);
                                                libraryDatabase.removeEntry(entry);
                                                items.clear();
                                                items.addAll(libraryDatabase.getEntries());
                                                adapter.notifyDataSetChanged();
                                            } catch (Exception ex) {
                                                Progress.logE("LFSDa", ex);
                                            }
                                        }
                                    }
                            );
                        } catch (Exception ex) {
                            Progress.logE("LFSDb", ex);
                        }

                    }
                });
            } catch (Exception ex) {
                Progress.logE("LSF getView", ex);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isActive = true;

        // Reuse the existing view, detaching it from its previous parent
        if (rootView != null) {
            // When the fragment recreates its view, the cached rootView may still be attached to
            // its old container. It must be detached before being returned again, because adding a
            // view that already has a parent throws IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(LayoutIds.libraryFoldersDialog, container, false);
        }

        return rootView;

    }

    @Override
    public void onDestroy() {
        isActive = false;
        // The token is non-null only if onViewCreated bound the service, so a dialog whose view
        // was never set up unbinds nothing.
        if (serviceBinding != null) {
            AppUtils.unbindPlaybackService(serviceBinding, "LibraryFoldersSelectionDialog onDestroy");
            serviceBinding = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The window size is set before super.onResume. Phones in landscape get 85% of the width
        // with wrapped height, phones in portrait get 95% by 70%, and other devices get 50% by
        // 60%.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            Point size = new Point();

            if (window != null) {
                Display display = window.getWindowManager().getDefaultDisplay();
                display.getSize(size);

                if (getActivity() != null && StorageFileUtils.isPhone(getActivity())) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ) {
                        window.setLayout((int) (size.x * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
                    } else {
                        window.setLayout((int) (size.x * 0.95), (int) (size.y * 0.7));
                    }
                } else {
                    {
                        // On a 1600 x 2560 display, a tablet's window is 800 x 1536 pixels.
                        window.setLayout((int) (size.x * 0.5), (int) (size.y * 0.6));
                    }
                }


                // Centering applies in all three sizing cases.
                window.setGravity(Gravity.CENTER);
            }
        }

        super.onResume();

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv = view.findViewById(ViewIds.folderList);
        statusText = view.findViewById(ViewIds.statusText);
        progressBar = view.findViewById(ViewIds.progressBar);
        scanButton = (ImageButton) view.findViewById(ViewIds.scanButton);

        // Without the list view, none of the button handlers or the service binding below are set
        // up.
        if (lv == null)
            return;

        statusText.setText(getString(StringIds.initialScanStatus));

        adapter = null;
        // The adapter must exist before the service binds, because onServiceConnected calls
        // notifyDataSetChanged on it.
        adapter = new LibraryFoldersAdapter(this, entries);
        lv.setAdapter(adapter);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    selectStorageVolume();
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick scan button", ex, true);
                }
            }
        });


        closeButton = (Button) view.findViewById(ViewIds.closeButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Clearing progressListener before dismissing stops the database from calling
                    // back into views that are going away; this handler does not call stopScan.
                    if (libraryDatabase != null)
                        libraryDatabase.progressListener = null;
                    dismiss();
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick library scan close button", ex, true);
                }
            }
        });

        Button abortButton = (Button) view.findViewById(ViewIds.abortButton);

        abortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (libraryDatabase != null)
                        libraryDatabase.stopScan();
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick library scan abort button", ex, true);
                }
            }
        });

        autoScanButton = (Button) view.findViewById(ViewIds.autoScanButton);

        autoScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (libraryDatabase != null) {
                        // SafFileEntry.clearCaches runs before every auto-scan start, and neither
                        // runs until the service has supplied the database.
                        SafFileEntry.clearCaches();
                        libraryDatabase.startScan();
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick library scan autoScan button", ex, true);
                }
            }
        });

        // Back presses and outside touches do not dismiss the dialog, so the close button is the
        // way out, and it also detaches the progress listener.
        setCancelable(false);

        // Binding starts last, after the adapter and every view that the connection callback and
        // the progress listener touch are in place.
        serviceBinding = AppUtils.bindPlaybackService(getActivity(), serviceConnection,
                "LibraryFoldersSelectionDialog bindToService " + this);
    }

    /**
     * Does nothing for a null URI and needs libraryDatabase to be set. Three passes over the
     * stored entries decide the outcome. An identical path stops with a message, and so does a
     * stored parent folder. Stored subfolders of the new URI are removed along with their scanned
     * contents. For example, with Music/Rock stored, adding Music removes the Rock entry; with
     * Music stored, adding Music/Rock is refused.
     */
    private void addFolder(Uri treeUri) {
        if (treeUri != null) {
            List<LibraryDatabase.LibraryEntry> existingEntries = libraryDatabase.getEntries();

            // Check whether we already have this entry
            for (LibraryDatabase.LibraryEntry entry : existingEntries) {
                // An exact string match stops here, so equal paths never reach the isPathInside
                // passes, which would also treat them as inside each other.
                if (entry.path.contentEquals(treeUri.toString())) {
                    Progress.showMessage(getActivity().getString(StringIds.folderAlreadyAdded));
                    return;
                }
            }

            // Check whether a parent folder is already selected
            for (LibraryDatabase.LibraryEntry entry : existingEntries) {
                // An entry counts as a parent when its path begins the new URI and ends at a
                // folder boundary.
                if (isPathInside(treeUri.toString(), entry.path)) {
                    Progress.showMessage(getActivity().getString(StringIds.parentFolderAlreadySelected));
                    return;
                }
            }

            // Check if this is a parent folder of an already selected folder; if yes, delete the old entry
            for (LibraryDatabase.LibraryEntry entry : existingEntries) {
                // Each stored folder lying inside the new one is dropped and its scanned contents
                // are deleted by id. Unlike the delete button, this removes the entry before its
                // contents.
                if (isPathInside(entry.path, treeUri.toString())) {
                    libraryDatabase.removeEntry(entry);
                    libraryDatabase.deleteFolderEntries(entry.id);
                }
            }

            ArrayList<LibraryDatabase.LibraryEntry> newEntries = new ArrayList<>();
            // The new entry has type 10, an id of -1 and empty text fields; setPendingEntries
            // records it before scanEntries runs.
            LibraryDatabase.LibraryEntry newEntry = new LibraryDatabase.LibraryEntry(treeUri.toString(), 10, -1L, "", "", "");
            newEntries.add(newEntry);
            Progress.appendVerboseLog("Scan " + treeUri.toString());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The preference defaults to true when it was never set, and its value is passed
            // straight to scanEntries.
            boolean useAndroidDB = sharedPref.getBoolean("UseAndroidDBForPreScan", true);

            libraryDatabase.setPendingEntries(newEntries);
            // The three buttons are disabled only when scanEntries returns true, and the progress
            // listener's onFinished enables them again.
            if (libraryDatabase.scanEntries(newEntries, false, false, useAndroidDB, false)) {
                if (closeButton != null) {
                    closeButton.setEnabled(false);
                    scanButton.setEnabled(false);
                    autoScanButton.setEnabled(false);
                }
            }
        }
    }

    private static boolean isPathInside(String path, String parent) {
        // startsWith is case-sensitive, so only the separator checks below ignore case.
        if (!path.startsWith(parent))
            return false;
        if (path.length() == parent.length() || parent.endsWith("/") || parent.endsWith(":")
                || parent.toUpperCase().endsWith("%2F") || parent.toUpperCase().endsWith("%3A"))
            return true;
        String rest = path.substring(parent.length());
        return rest.startsWith("/") || rest.regionMatches(true, 0, "%2F", 0, 3);
    }

    /**
     * Installs the listener the database uses to report scan progress. It is set when the service
     * connects and removed by the close button.
     */
    private void setScanListener() {
        libraryDatabase.progressListener = new LibraryDatabase.ProgressListener() {

            @Override
            public void onProgress(String message, int progress, int max) {
                // A null activity means the fragment is detached, so the update is dropped rather
                // than posted.
                if (getActivity() != null) {
                    // Use runOnUiThread, because sometimes a listener call
                    // from this message comes back on a different thread
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                statusText.setText(message);
                                // A positive max is a normal step: progress 30 of max 120 gives a
                                // quarter-full bar. A max of zero or less is handled as the end of
                                // a scan.
                                if (max > 0) {
                                    progressBar.setMax(max);
                                    progressBar.setProgress(progress);
                                } else {
                                    // At the end of a scan the bar is filled and the entries are
                                    // reloaded, so folders added or removed by the scan appear in
                                    // the list.
                                    progressBar.setProgress(progressBar.getMax());
                                    entries.clear();
                                    entries.addAll(libraryDatabase.getEntries());
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                                Progress.logE("IFillDatabaseListener", ex);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFinished() {
                // Re-enables the three buttons that addFolder disables when a scan starts.
                try {
                    if (closeButton != null) {
                        closeButton.setEnabled(true);
                        scanButton.setEnabled(true);
                        autoScanButton.setEnabled(true);
                    }
                } catch (Exception ex) {
                    Progress.logE("IFillDatabaseListener3", ex);
                }
            }

            @Override
            public void onWarning(int numItemsWithWarnings) {

                // Warning counts up to 100 are ignored; above that, the explanation goes through
                // showTextBlockOnce under the key AudioPropertiesScan.
                if (numItemsWithWarnings > 100) {
                    try {
                        ErrorReporter.showTextBlockOnce(LibraryFoldersDialog.this.getActivity(), "AudioPropertiesScan", LibraryFoldersDialog.this.getString(StringIds.audioPropertiesScanWarning));
                    } catch (Exception ex) {
                        Progress.logE("IFillDatabaseListener2", ex);
                    }
                }
            }
        };
    }

    /**
     * Everything that needs the library database starts from onServiceConnected.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                // playbackService is set first, because the folder picker callback checks it to
                // decide between calling addFolder directly and parking the URI in pendingUri.
                playbackService = (MediaPlaybackService.LocalBinder) binder;

                libraryDatabase = playbackService.getLibrary();

                entries.clear();
                entries.addAll(libraryDatabase.getEntries());
                adapter.notifyDataSetChanged();

                setScanListener();

                // A folder picked before the connection is added only now, after libraryDatabase
                // and the scan listener are in place, so its scan progress reaches the dialog.
                if (pendingUri != null) {
                    addFolder(pendingUri);

                    pendingUri = null;
                }
            } catch (Exception ex) {
                Progress.appendErrorLog("Exception in onServiceConnected: " + ex);
            }
        }

        // Only the binder reference is cleared; libraryDatabase keeps the last library, and later
        // picks go to pendingUri again.
        public void onServiceDisconnected(ComponentName className) {
            playbackService = null;
        }
    };

    /**
     * Non-null only while connected; the folder picker callback uses it to decide whether
     * addFolder can run now.
     */
    protected MediaPlaybackService.LocalBinder playbackService = null;

    /**
     * Lists one entry per storage volume, then a final option for any other folder. With two
     * volumes the list has three items: indices 0 and 1 launch that volume's
     * createOpenDocumentTreeIntent, while index 2 first shows an explanation and then launches a
     * generic ACTION_OPEN_DOCUMENT_TREE picker.
     */
    void selectStorageVolume() {
        List<StorageVolume> volumes = getActivity().getSystemService(StorageManager.class).getStorageVolumes();
        List<CharSequence> names = new ArrayList<>();
        for (StorageVolume volume : volumes) {
            names.add(volume.getDescription(getActivity()));
        }
        names.add(getActivity().getString(StringIds.otherFolderOption));

        if (names.size() > 0) {
            CharSequence[] charSeqs = new CharSequence[names.size()];
            for (int i = 0; i < names.size(); i++)
                charSeqs[i] = names.get(i);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(StringIds.selectStorageVolumeTitle));
            builder.setItems(charSeqs,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The last index is always the extra folder option, because it is
                                // appended after all the volumes.
                                if (which >= 0 && which < names.size()) {
                                    if (which == names.size() - 1) {
                                        ErrorReporter.showTextBlockWithCallback(getActivity(), getActivity().getString(StringIds.otherFolderOption), getActivity().getString(StringIds.otherFolderInfo),
                                                new ActionListener() {
                                                    public void onAction() {
                                                        try {
                                                            Intent intentOpenFolder = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                            // Requesting a persistable grant lets the result
                                                            // callback keep access with
                                                            // takePersistableUriPermission.
                                                            intentOpenFolder.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                                            folderPicker.launch(intentOpenFolder);
                                                        } catch (Exception ex) {
                                                            Progress.logE("selectStorageVolume", ex);
                                                        }
                                                    }
                                                });
                                    } else {
                                        Intent intent = volumes.get(which).createOpenDocumentTreeIntent();
                                        try {
                                            folderPicker.launch(intent);
                                        } catch (Exception ex) {
                                            // A launch failure, such as no activity able to handle
                                            // the intent, is logged and reported with a short
                                            // toast.
                                            Progress.logE("createOpenDocumentTreeIntent failed", ex);
                                            ErrorReporter.showShortToast(getActivity(), "No app was found to handle file selection! Please make sure that the Files app is enabled.");
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(getActivity(), "in selectStorageVolume", ex, true);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Created as a field initializer because androidx requires registerForActivityResult before
     * the fragment is created. Both picker paths return here, and only a RESULT_OK result with a
     * non-null URI goes on.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> folderPicker = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
                            Uri uri = result.getData().getData();
                            if (uri != null) {
                                // Only the read and write grant bits of the returned flags are
                                // kept, since takePersistableUriPermission accepts just those.
                                // Persisting the grant keeps folder access across app restarts for
                                // later scans.
                                int takeFlags = result.getData().getFlags();
                                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);

                                // Without a connected service the URI waits in pendingUri; a
                                // second pick before the connection replaces the first.
                                if (playbackService != null)
                                    addFolder(uri);
                                else
                                    pendingUri = uri;
                            }
                        }
                    } catch (Exception ex) {
                        Progress.logE("m_launchSomeActivity LFS", ex);
                    }
                }
            });
}
