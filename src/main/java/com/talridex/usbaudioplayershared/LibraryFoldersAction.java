/*
 * A step in a ChainedActivityHelper chain that opens the library folders selection dialog when
 * released, on API 30 and later.
 */
package com.talridex.usbaudioplayershared;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

public class LibraryFoldersAction extends ChainedActivityHelper {
    public LibraryFoldersAction(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onRelease() {
        try {
            // On older releases nothing is shown; errors while showing the dialog are logged
            // rather than thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                LibraryFoldersDialog libraryFoldersDialog = new LibraryFoldersDialog();
                libraryFoldersDialog.show(activity.getSupportFragmentManager(), "LibraryFoldersSelectionDialog");
            }
        } catch (Exception x) {
            Progress.logE("LFSDc", x);
        }
    }
}
