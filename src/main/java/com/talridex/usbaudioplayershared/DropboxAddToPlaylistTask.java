/*
 * Runs off the UI thread to turn the chosen Dropbox entry into a one-item list of queue items and
 * hand it to the UI thread for adding to a playlist. It opens a stream provider for the entry's
 * mimeType path, fills a track info through it, and releases the provider. Only then does it post
 * AddToPlaylistUiRunnable with the list.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.util.ArrayList;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

class DropboxAddToPlaylistTask implements Runnable{
    final FilePopupMenuListener listener;
    DropboxAddToPlaylistTask(FilePopupMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run() {
        String fileName = listener.entry.mimeType;

        try {
            IStreamProvider streamProvider = listener.fragment.getModel().createStreamProvider(listener.fragment.getContext(), fileName, "");
            // A null provider ends the task silently, with no log and no UI update.
            if (streamProvider == null)
                return;

            final ArrayList<QueueItem> songs = new ArrayList<QueueItem>();
            try {
                ESDTrackInfo trackInfo = listener.fragment.getModel().createTrackInfo(listener.entry);

                AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, true, false, 0, 0);
                songs.add(new QueueItem(trackInfo, listener.fragment.service.getBrowseService(17)));
            } finally {
                // Freed in finally, so the native provider is released even when filling the track
                // info throws.
                NativeProviderFactory.deleteIStreamProvider(streamProvider);
            }

            // The fragment may have lost its activity while the task ran. With no activity there
            // is no UI thread to post to, so the built list is dropped.
            if (listener.fragment.getActivity() == null)
                return;

            listener.fragment.getActivity().runOnUiThread(new AddToPlaylistUiRunnable(this, songs));

        } catch (Exception e) {
            Progress.logE("Dropbox add to playlist", e);
        }
    }
}
