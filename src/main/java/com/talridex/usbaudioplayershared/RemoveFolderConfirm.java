/*
 * Removes the picked folder from the stored set of SAF top folders once confirmed, saves the set,
 * and shows the root list again.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

class RemoveFolderConfirm implements PlaybackListener {
    final DirMenuListener listener;

    RemoveFolderConfirm(DirMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onFailure() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(listener.fragment.getContext());
        // Work on a copy; the set returned by the preferences must not be modified
        Set<String> topDirs = new HashSet<>(prefs.getStringSet("SAFtopfolders", new HashSet<>()));
        // Stops at the first match; a set holds each string once, and breaking also avoids
        // changing the set while it is still being iterated.
        for (String dir : topDirs) {
            if (dir.contentEquals(listener.entry.mimeType)) {
                topDirs.remove(dir);
                break;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("SAFtopfolders", topDirs);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        listener.fragment.showRoots();
    }
}
