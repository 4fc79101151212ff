/*
 * Background half of the SMB file popup's metadata action. It opens the entry's file over SMB with
 * the browser fragment's credentials and attaches a read-only stream provider to its track info.
 * It then passes control to ShowMetaDataUiTask on the UI thread, and any failure shows an error
 * dialog.
 */
package com.talridex.usbaudioplayershared;

import com.talridex.usbplayernative.JavaInputStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

class SmbShowMetaDataTask implements Runnable {
    final FilePopupListener listener;
    SmbShowMetaDataTask(FilePopupListener l) { listener = l; }

    @Override
    public void run() {
        try {
            SmbFile file = new SmbFile(listener.entry.trackInfo.getFileName(),
                    SambaFileBrowserFragment.auth);
            JavaInputStreamProvider streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(file, "r"));
            listener.entry.trackInfo.setMetaStreamProvider(streamProvider);
            // The provider is set before the UI task is posted, so that task can read it.
            listener.fragment.getActivity().runOnUiThread(new ShowMetaDataUiTask(this));
        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in showFilePopUpMenu SMB meta", e, true);
        }
    }
}
