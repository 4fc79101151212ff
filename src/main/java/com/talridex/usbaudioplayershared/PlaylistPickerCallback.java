/*
 * Builds and shows the playlist picker once the user's playlists arrive. Labels start with the
 * new-playlist entry, followed by each playlist title in order. The same labels and playlist lists
 * go to PlaylistItemClickListener, which relies on that offset of one to map a tapped item back to
 * its playlist. A null playlist list leaves only the new-playlist entry.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

class PlaylistPickerCallback extends ResultCallback<ESDPlayList> {
  final TidalDatabase tidalDatabase;
    final Activity activity;
    final ArrayList selectedTracks;

    PlaylistPickerCallback(TidalDatabase tidalDatabase, Activity activity, ArrayList selectedTracks) {
       this.tidalDatabase = tidalDatabase;
        this.activity = activity;
        this.selectedTracks = selectedTracks;
    }

    @Override
    public void onResult(ArrayList<ESDPlayList> playLists) {
        try {
            ArrayList labels = new ArrayList<String>();
            labels.add(activity.getString(StringResources.stringLowQ6));
            if (playLists != null) {
                for (int i = 0; i < playLists.size(); i++)
                    labels.add(playLists.get(i).getTitle());
            }

            // convert dynamic array to static
            CharSequence [] staticLabels = (CharSequence [])(labels.toArray(new CharSequence[0]));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Items are shown in label order, so item positions passed to onClick match indexes in
            // labels.
            builder.setItems(staticLabels, new PlaylistItemClickListener(this, labels, playLists));
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(activity, "TIDAL askToAddToPlayList3", e, true);
        }
    }
}
