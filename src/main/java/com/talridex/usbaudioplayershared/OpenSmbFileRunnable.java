/*
 * Background job behind the play and play-all items of a file's popup menu. ISO images go to
 * SambaShareProvider.handleIsoFile with a flag set for play all, followed by a queue-changed
 * notification. Any other file gets a native stream provider over a read-only SMB file and is
 * either played at once or appended to the queue as one item.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.JavaInputStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

class OpenSmbFileRunnable implements Runnable {
    final FilePopupListener listener;
    final String title;
    OpenSmbFileRunnable(FilePopupListener l, String aTitle) { listener = l; title = aTitle; }

    @Override
    public void run() {
        try {
            SmbFile file = new SmbFile(listener.entry.trackInfo.getFileName(), SambaFileBrowserFragment.auth);
            if (listener.entry.title.endsWith(".iso")) {
                SambaShareProvider.handleIsoFile(listener.fragment.service.serviceRef.get(), file, listener.fragment.service.getBrowseService(3), title.contentEquals(listener.fragment.getString(R.string.play_all)), true);
                listener.fragment.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
            } else {
                JavaInputStreamProvider streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(file, "r"));
                listener.entry.trackInfo.setMetaStreamProvider(streamProvider);
                if (title.contentEquals(listener.fragment.getString(R.string.play))) {
                    listener.fragment.service.playInfo(listener.entry.trackInfo, 3, true);
                } else {
                    // For a non-ISO file, play all appends only this one track, with false as the
                    // second argument.
                    listener.fragment.service.addQueueItem(new QueueItem(listener.entry.trackInfo, listener.fragment.service.getBrowseService(3)), false);
                }
            }
        } catch (Exception e) {
            Progress.logE("onMenuItemClick SambaFBF", e);
        }

    }
}
