/*
 * Background step of the add-to-playlist action for an FTP file. It opens a stream provider from
 * browse service 14 for the share's username prefix followed by the entry path, fills in the
 * entry's track info through that provider, and wraps the track in a one-item queue list. The list
 * then goes to UpdatePlaylistRunnable on the UI thread, which asks the user for a playlist.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.IStreamProvider;

import java.util.ArrayList;

class AddToPlaylistRunnable implements Runnable {
    final FtpFileMenuListener listener;

    AddToPlaylistRunnable(FtpFileMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            IStreamProvider streamProvider = listener.fragment.service.getBrowseService(14).createStreamProvider(listener.fragment.getActivity(), listener.fragment.share.username + listener.entry.mimeType, "");

            listener.entry.trackInfo.setMetaStreamProvider(streamProvider);
            ArrayList<MediaQueue.QueueItem> entries = new ArrayList<MediaQueue.QueueItem>();

            AvCodecDecoderUtils.fillTrackInfoWithOptions(listener.entry.trackInfo, streamProvider, true, false, 0, 0);
            entries.add(new MediaQueue.QueueItem(listener.entry.trackInfo, listener.fragment.service.getBrowseService(14)));

            // If the fragment has detached while the track info was being filled, the result is
            // dropped without any prompt.
            if (listener.fragment.getActivity() == null)
                return;

            listener.fragment.getActivity().runOnUiThread(new UpdatePlaylistRunnable(this, entries));

        } catch (Exception e) {
            // Any failure in the provider or the track-info fill ends here, so no playlist prompt
            // is shown.
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "AddToPlaylist FTP", e, true);
        }
    }
}
