/*
 * Receives the user's playlists and shows a dialog for choosing where to add the stored tracks.
 * The menu starts with the new-playlist label and then lists each playlist title in result order,
 * so dialog row i refers to result[i - 1], an offset that PlaylistChoiceListener relies on. The
 * manager, activity and track list are kept for that listener and NewPlaylistCallback.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

class PlaylistFetchCallback extends ResultCallback<ESDPlayList> {
    PlaylistFetchCallback(LocalDatabase manager, Activity context, ArrayList tracks) 
    {
        this.manager = manager;
        this.activity = context;
        this.trackList = tracks;
    }

    final LocalDatabase manager;
    final Activity activity;
    final ArrayList trackList;
    @Override
    public void onResult(ArrayList<ESDPlayList> result) {
        try {
            ArrayList<String> menuItems = new ArrayList<String>();
            menuItems.add(activity.getString(StringIds.newPlaylistOption));

            // A null result still shows a dialog that contains only the new-playlist entry.
            if (result != null) {
                for (int i = 0; i < result.size(); i++)
                    menuItems.add(result.get(i).getTitle());
            }

            CharSequence[] items = menuItems.toArray(new CharSequence[menuItems.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(items, new PlaylistChoiceListener(this, menuItems, result));
            android.app.AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(activity, "Veltabex askToAddToPlayList3", ex, true);
        }
    }
}
