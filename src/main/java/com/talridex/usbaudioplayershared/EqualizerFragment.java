/*
 * Hosts the equalizer screen: a reused layout holding an EQGfxView that gets the playback service
 * in onServiceBound and is detached from it in onDestroy. storeSettings copies the equalizer state
 * from the service into default shared preferences: the enabled flag, ten band gains, volume and
 * auto gain. It runs on pause, stop and destroy and before presets are imported or exported. Menu
 * items pass reset and preset dialogs to the view, toggle auto gain on the service, or open a
 * folder picker. Its result goes to exportLauncher, which copies newer local preset XML files into
 * an EQPresets subfolder, or to importLauncher, which copies newer XML files back into the local
 * preset folder.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EqualizerFragment extends ServiceFragment {
    /**
     * Static handle to the live fragment, set in onCreate and cleared in onDestroy, so getInstance
     * returns null while no equalizer screen exists.
     */
    private static EqualizerFragment instance = null;

    public static EqualizerFragment getInstance() {
        return instance;
    }

    /**
     * Store equalizer settings
     *
     * @param service the playback controller whose equalizer settings are stored
     * @param context context used for the shared preferences
     */
    public static void storeSettings(final MediaPlaybackService.LocalBinder service, Context context) {
        // With a null service there is nothing to read, so nothing is written and the values saved
        // earlier stay.
        if (service != null) {
            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = prefs.edit();
                {
                    editor.putBoolean("EQEnabled", service.isEqEnabled());
                    // Keys are EQGain0 through EQGain9, one per band index read from the service.
                    for (int band = 0; band < 10; band++) {
                        editor.putFloat("EQGain" + band, service.getEqGain(band));
                    }
                    editor.putFloat("EQVolume", service.getEqVolume());
                    editor.putBoolean("EQAutoGain", service.isEqAutoGain());
                }
                // apply writes asynchronously and returns at once; an exception from any service
                // getter skips this line, so none of the new values are written.
                editor.apply();
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in storeSettings EQ " + e);
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static instance is set before super.onCreate, so getInstance already returns this
        // fragment while the base class creates it.
        instance = this;

        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    /**
     * Kept from onCreateOptionsMenu so the auto gain checkmark can be updated later; it stays null
     * until the menu is created.
     */
    private Menu menu = null;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // clear removes any items already in the menu before the equalizer menu is inflated, so
        // only its items remain.
        menu.clear();
        this.menu = menu;
        inflater.inflate(MenuIds.equalizer, menu);
    }

    /**
     * Inflated once and kept across view recreation; onCreateView detaches it from any previous
     * parent because a view can have only one parent.
     */
    private View rootView;

    /**
     * Inflates the layout the first time and reuses it afterwards
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            // remove the view from its old parent
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            // fragment is created for the first time
            rootView = inflater.inflate(LayoutIds.equalizerFragment, container, false);
        }

        // The shared element enter transition is set on the parent fragment when there is one,
        // otherwise on this fragment.
        final Fragment thisOne = getParentFragment() != null ? getParentFragment() : this;

        TransitionInflater tf = TransitionInflater.from(getContext());

        final Transition secondary = tf
                .inflateTransition(ThemeIds.secondaryTheme);

        thisOne.setSharedElementEnterTransition(secondary);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Save equalizer settings
        storeSettings(service, getActivity());

        // If rootView was never created the lookup throws; the exception is caught and logged, and
        // destruction continues.
        try {
            // Release the Service callbacks so we don't keep receiving callbacks
            EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
            if (eq != null) {
                eq.setServiceConnection(null);
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in onDestroy EQ " + e);
        }

        // Cleared before super.onDestroy so getInstance no longer hands out a fragment that is
        // being destroyed.
        instance = null;

        super.onDestroy();

        service = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // Each branch looks up the EQGfxView anew and returns true even if the view is
            // missing, so a known item counts as handled.
            if (id == ViewIds.actionReset) {
                EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
                if (eq != null) {
                    eq.resetEqualizer();
                }
                return true;
            } else if (id == ViewIds.actionLoadPreset) {
                EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
                if (eq != null) {
                    eq.showLoadPresetDialog();
                }
                return true;
            } else if (id == ViewIds.actionSavePreset) {
                EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
                if (eq != null) {
                    eq.showSavePresetDialog();
                }
                return true;
            } else if (id == ViewIds.actionDeletePreset) {
                EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
                if (eq != null) {
                    eq.showDeletePresetDialog();
                }
                return true;
            } else if (id == ViewIds.actionAutoGain) {
                EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
                // Auto gain is flipped on the service, and the checkmark is then set from the
                // value the service reports rather than from the click.
                if (eq != null && service != null) {
                    service.setEqAutoGain(!service.isEqAutoGain());
                    if (menu != null)
                        menu.findItem(ViewIds.actionAutoGain).setChecked(service.isEqAutoGain());
                }
                return true;
            } else if (id == ViewIds.actionImportPresets) {
                importPresets();
                return true;
            } else if (id == ViewIds.actionExportPresets) {
                exportPresets();
                return true;
            }
        } catch (Exception e) {
            Progress.logE("onOptionsItemSelected EQ", e);
        }
        // Unknown ids and caught exceptions return false, which lets the activity or other
        // fragments handle the item.
        return false;
    }

    @Override
    public void onPause() {
        // The null check is repeated inside storeSettings; saving here keeps the values when the
        // screen leaves the foreground.
        if(service != null)
            storeSettings(service, getActivity());

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            // Without a bound service the checkmark keeps whatever state the menu already had.
            if (service != null) {
                MenuItem item = menu.findItem(ViewIds.actionAutoGain);
                if (item != null) {
                    item.setChecked(service.isEqAutoGain());
                }
            }
        } catch (Exception e) {
            Progress.logE("EQ onPrepareOptionsMenu", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This action bar should be used
        if (getActivity() != null) {
            // The cast assumes the host activity is an AppCompatActivity; the title is set only
            // when it has a support action bar.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null)
                ab.setTitle("EQ");
        }
    }

    @Override
    public void onStop() {
        // Save equalizer settings
        storeSettings(service, getActivity());

        // Once service is null, the storeSettings call in onDestroy skips saving, so the values
        // saved here are the ones kept.
        service = null;

        super.onStop();
    }

    /**
     * Called when our Activity has been connected to the Service. Subclasses
     * must use this in order to perform final initialization once connected
     * to the service.
     */
    @Override
    public void onServiceBound() {
        try {
            // Hands the service to the view and syncs the auto gain checkmark with it; if the menu
            // is created later, onPrepareOptionsMenu does that sync.
            EQGfxView eq = rootView.findViewById(ViewIds.eqGfxView);
            if (eq != null) {
                eq.setServiceConnection(service);
            }
            if (menu != null)
                menu.findItem(ViewIds.actionAutoGain).setChecked(service.isEqAutoGain());
        } catch (Exception e) {
            Progress.logE("onServiceConnected EQ", e);
        }
    }

    void exportPresets() {
        // The current equalizer values are saved to preferences before the explanation dialog is
        // shown.
        storeSettings(service, getActivity());

        ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringIds.exportPresetsTitle), getString(StringIds.exportPresetsMessage), new ActionListener() {
            @Override
            public void onAction() {
                try {
                    // ACTION_OPEN_DOCUMENT_TREE lets the user pick a folder; the result arrives in
                    // the exportLauncher callback below.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                    }
                    exportLauncher.launch(intent);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in exportPresets", e, true);
                }

            }
        });
    }

    /**
     * Registered during field initialization, before the fragment is created, as the AndroidX
     * Activity Result API requires registration before the fragment starts.
     */
    ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()  {
        @Override
        public void onActivityResult(ActivityResult result) {
            try {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri treeUri = result.getData().getData();
                    if (treeUri != null) {
                        // The target is a child of the picked folder named EQPresets; it is reused
                        // if it exists and created as a directory otherwise.
                        final androidx.documentfile.provider.DocumentFile folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(getContext(), treeUri);
                        androidx.documentfile.provider.DocumentFile[] files = folder.listFiles();
                        androidx.documentfile.provider.DocumentFile selectedFolder = null;
                        boolean oneExists = false;
                        for (androidx.documentfile.provider.DocumentFile file : files) {
                            if (file.getName().contentEquals("EQPresets")) {
                                oneExists = true;
                                selectedFolder = file;
                                break;
                            }
                        }
                        if (!oneExists) {
                            Uri file = DocumentsContract.createDocument(getContext().getContentResolver(),
                                    folder.getUri(),
                                    DocumentsContract.Document.MIME_TYPE_DIR, "EQPresets");
                            selectedFolder = androidx.documentfile.provider.DocumentFile.fromTreeUri(getContext(), file);
                        }
                        files = selectedFolder.listFiles();

                        // Only regular files ending in .xml in the local preset folder are
                        // exported; a null listing skips the export and shows no toast.
                        File xmlFolder = PresetFiles.getPresetFolder(getContext(), null);
                        int count = 0;
                        File[] filesToExport = xmlFolder.listFiles();
                        if (filesToExport != null) {
                            for (File file : filesToExport) {
                                if (file.getName().endsWith(".xml") && file.isFile()) {
                                    boolean oneFileExists = false;
                                    // An exported file with the same name is deleted and written
                                    // again only if it is older than the local one. For example,
                                    // local at 2000 ms and exported at 1000 ms gives a delete and
                                    // a new copy; exported at 3000 ms is left as it is and
                                    // skipped.
                                    for (androidx.documentfile.provider.DocumentFile file2 : files) {
                                        if (file2.getName().contentEquals(file.getName())) {
                                            // Replace the exported copy if it is older
                                            if (file2.lastModified() < file.lastModified()) {
                                                file2.delete();
                                            } else
                                                oneFileExists = true;
                                            break;
                                        }
                                    }

                                    if (!oneFileExists) {
                                        // Create file in selected folder
                                        Uri uri = DocumentsContract.createDocument(getContext().getContentResolver(),
                                                selectedFolder.getUri(),
                                                "application/xml", file.getName());
                                        if (uri != null) {
                                            // Copy to file
                                            try (InputStream is = new FileInputStream(file);
                                                 OutputStream out = getContext().getContentResolver().openOutputStream(uri, "w")) {
                                                // Copies in 64 KiB chunks until read returns -1 at
                                                // end of file.
                                                byte[] buffer = new byte[65536];
                                                int len;
                                                while ((len = is.read(buffer)) > 0) {
                                                    out.write(buffer, 0, len);
                                                }
                                                is.close();
                                                out.flush();
                                                out.close();

                                                // count goes up only after a full copy; a failed
                                                // copy is logged and the loop moves on to the next
                                                // file.
                                                count++;
                                            } catch (Exception e) {
                                                Progress.logE("Copy doc to SAF", e);
                                            }
                                        }
                                    }
                                }
                            }

                            // The toast reports the number of files written; when every file was
                            // already up to date, nothing is shown.
                            if (count > 0)
                                ErrorReporter.showShortToast(getActivity(), getString(StringIds.presetsExported, count));
                        }
                    }
                }
            } catch (Exception e) {
                Progress.logE("m_exportFolderSelectionResult", e);
            }
        }
    });


    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * Registered at field initialization for the same reason as exportLauncher; it handles the
     * folder picked in importPresets.
     */
    ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                     new ActivityResultCallback<ActivityResult>()  {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            try {
                                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                                    Uri treeUri = result.getData().getData();
                                    if (treeUri != null) {
                                        final androidx.documentfile.provider.DocumentFile folder = androidx.documentfile.provider.DocumentFile.fromTreeUri(getContext(), treeUri);
                                        androidx.documentfile.provider.DocumentFile[] files = folder.listFiles();

                                        File xmlFolder = PresetFiles.getPresetFolder(getContext(), null);
                                        int count = 0;
                                        for (androidx.documentfile.provider.DocumentFile file : files) {
                                            // Only direct children of the picked folder that are
                                            // files ending in .xml are considered; subfolders are
                                            // not searched.
                                            if (file.getName().endsWith(".xml") && file.isFile() && file.getName() != null) {
                                                // Wrapping the name in File and taking getName keeps
                                                // only its last path component, so the target stays
                                                // directly inside the local preset folder.
                                                File xmlFile = new File(xmlFolder, new File(file.getName()).getName());
                                                // A file is copied when no local copy exists or the
                                                // picked one is newer: picked at 5000 ms against
                                                // local at 4000 ms is copied, while equal times are
                                                // skipped.
                                                if (!xmlFile.exists() || file.lastModified() > xmlFile.lastModified()) {
                                                    // copy from docfile to xmlFile
                                                    StorageFileUtils.copyStreamToFile(getContext().getContentResolver().openInputStream(file.getUri()), xmlFile);
                                                    count++;
                                                }
                                            }
                                        }

                                        if (count > 0)
                                            ErrorReporter.showShortToast(getActivity(), getString(StringIds.presetsImported, count));
                                    }
                                }
                            } catch (Exception e) {
                                Progress.logE("m_importFolderSelectionResult", e);
                            }
                        }
                    });

    public Handler getHandler() {
        return handler;
    }

    void importPresets() {
        // The current equalizer values are saved to preferences before the import dialog is shown.
        storeSettings(service, getActivity());

        ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringIds.importPresetsTitle), getString(StringIds.importPresetsMessage), new ActionListener() {
            @Override
            public void onAction() {
                try {
                    // The picked folder is handled by importLauncher's callback.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                    }
                    importLauncher.launch(intent);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in importPresets", e, true);
                }
            }
        });
    }
}
