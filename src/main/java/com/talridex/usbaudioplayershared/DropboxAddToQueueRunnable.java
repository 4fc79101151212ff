/*
 * Carries out a Dropbox file's popup-menu action in the background: it either plays the entry or
 * adds it to the queue, chosen by comparing menuTitle with localized strings. Entries whose title
 * ends in .iso or .cue go to the model's handlers, and the service then broadcasts a queue-changed
 * notice. Any other file gets a track info with a stream provider attached only for the duration
 * of the play or queue call. Exceptions are logged, not shown.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;

class DropboxAddToQueueRunnable implements Runnable{
    final FilePopupMenuListener listener;
    final String menuTitle;
    DropboxAddToQueueRunnable(FilePopupMenuListener listener, String menuTitle)
    {
        this.listener = listener;
        this.menuTitle = menuTitle;
    }

    @Override
    public void run() {
        String fileName = listener.entry.mimeType;

        try {
            if (listener.entry.title.endsWith(".iso")) {
                // The last argument is true only when menuTitle matches the add_to_queue string.
                DropboxModel.handleIsoFile(listener.fragment.service.serviceRef.get(), listener.entry, listener.fragment.getModel(), menuTitle.contentEquals(listener.fragment.getString(R.string.add_to_queue)));
                // Notify list for new queue
                listener.fragment.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
            } else if (listener.entry.title.endsWith(".cue")) {
                listener.fragment.getModel().handleCueFile(listener.entry, listener.fragment.entries, null, null);
                // Notify list for new queue
                listener.fragment.service.serviceRef.get().notifyChange("com.talridex.usbaudioplayershared.queuechanged");
            } else {
                ESDTrackInfo trackInfo = listener.fragment.getModel().createTrackInfo(listener.entry);
                IStreamProvider streamProvider = listener.fragment.getModel().createStreamProvider(listener.fragment.getContext(), fileName, "");
                try {
                    trackInfo.setMetaStreamProvider(streamProvider);

                    // Any title other than the play string, add to queue included, falls through
                    // to addQueueItem.
                    if (menuTitle.contentEquals(listener.fragment.getString(R.string.play))) {
                        listener.fragment.service.playInfo(trackInfo, 17, true);
                    } else
                        listener.fragment.service.addQueueItem(new QueueItem(trackInfo, listener.fragment.getModel()), false);
                } finally {
                    // Detaching before deleting means the track info no longer refers to the
                    // provider once it is freed. This runs even when playInfo or addQueueItem
                    // throws.
                    trackInfo.setMetaStreamProvider(null);

                    NativeProviderFactory.deleteIStreamProvider(streamProvider);
                }
            }
        } catch (Exception e) {
            Progress.logE("Dropbox add to queue", e);
        }
    }
}
