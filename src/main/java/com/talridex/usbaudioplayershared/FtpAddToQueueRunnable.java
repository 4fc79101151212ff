/*
 * Background action for an FTP file's Play or Add to queue menu item. An .iso entry goes to
 * ArtistItem.handleISOFile, followed by a queue-changed broadcast. Any other file gets a stream
 * provider set on the entry's own trackInfo and is then played or appended to the queue. The
 * remote path in both cases is share.username concatenated with entry.mimeType.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.IStreamProvider;

class FtpAddToQueueRunnable implements Runnable {
    final FtpFileMenuListener listener;
    final String title;

    FtpAddToQueueRunnable(FtpFileMenuListener listener, String _title) {
        this.listener = listener;
        title = _title;
    }

    @Override
    public void run() {
        try {
            if (listener.entry.title.endsWith(".iso")) {
                // Handle ISO file
                ArtistItem.handleISOFile(listener.fragment.service.serviceRef.get(), listener.fragment.share.username + listener.entry.mimeType, listener.fragment.service.getBrowseService(14), title.contentEquals(listener.fragment.getString(StringResources.play)), true);

                listener.fragment.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
            } else {
                String title2 = "";

                IStreamProvider streamProvider = listener.fragment.service.getBrowseService(14).createStreamProvider(listener.fragment.getActivity(), listener.fragment.share.username + listener.entry.mimeType, title2);

                // The provider is set on the entry's stored trackInfo object itself, and that same
                // object is passed to playInfo or the new queue item below.
                listener.entry.trackInfo.setMetaStreamProvider(streamProvider);

                // Any title other than play is treated as add to queue; FtpFileMenuListener starts
                // this task only for those two titles.
                if (title.contentEquals(listener.fragment.getString(StringResources.play))) {
                    listener.fragment.service.playInfo(listener.entry.trackInfo, 14, true);
                } else {
                    listener.fragment.service.addQueueItem(new MediaQueue.QueueItem(listener.entry.trackInfo, listener.fragment.service.getBrowseService(14)), false);
                }
            }

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "AddToQueue FTP", e, true);
        }
    }
}
