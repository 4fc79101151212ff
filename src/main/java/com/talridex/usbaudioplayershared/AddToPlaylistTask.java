/*
 * Background job behind the add-to-playlist item of a file's popup menu. It opens the entry's SMB
 * file read-only, attaches a native stream provider to the entry's track info and fills in the
 * track details from that stream. It then hands a one-item queue list to AddToPlaylistUiTask on
 * the UI thread.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.JavaInputStreamProvider;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.NativeProviderFactory;

import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

class AddToPlaylistTask implements Runnable {
    final FilePopupListener listener;
    AddToPlaylistTask(FilePopupListener l) { listener = l; }

    @Override
    public void run() {
        try {
            SmbFile file = new SmbFile(listener.entry.trackInfo.getFileName(),
                    SambaFileBrowserFragment.auth);

            JavaInputStreamProvider streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(file, "r"));
            listener.entry.trackInfo.setMetaStreamProvider(streamProvider);
            ArrayList<QueueItem> items = new ArrayList<>();
            AvCodecDecoderUtils.fillTrackInfoWithOptions(listener.entry.trackInfo, streamProvider, true, false, 0, 0);
            items.add(new QueueItem(listener.entry.trackInfo, listener.fragment.service.getBrowseService(3)));

            // The fragment may have been detached while the file was being read; in that case no
            // prompt is shown.
            if (listener.fragment.getActivity() == null)
                return;

            listener.fragment.getActivity().runOnUiThread(new AddToPlaylistUiTask(this, items));
        } catch (Exception e) {
            Progress.logE("add_to_playlist smb1", e);
        }
    }
}
