/*
 * Looks up a stream provider for the listener's entry, stores it on the entry's track info, and
 * then posts MetaDataDialogRunnable to the UI thread. Any exception shows an error dialog instead
 * of the metadata dialog.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.IStreamProvider;

/**
 * Attaches a stream provider to the file's track info off the UI thread, then posts the metadata
 * dialog.
 */
class FtpShowMetaDataRunnable implements Runnable {
    final FtpFileMenuListener listener;

    FtpShowMetaDataRunnable(FtpFileMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String title = "";
            IStreamProvider streamProvider = listener.fragment.service.getBrowseService(14).createStreamProvider(listener.fragment.getActivity(), listener.fragment.share.username + listener.entry.mimeType, title);

            listener.entry.trackInfo.setMetaStreamProvider(streamProvider);
            // Posted only after setMetaStreamProvider has run, so the dialog never starts before
            // the track info carries the provider.
            listener.fragment.getActivity().runOnUiThread(new MetaDataDialogRunnable(this));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in showFilePopUpMenu Meta FTP", e, true);
        }
    }
}
