/*
 * Deletes one file on a background thread, using the popup entry's mimeType as its SMB path, then
 * asks the UI thread to relist the folder; a failure shows an error dialog instead of refreshing.
 */
package com.talridex.usbaudioplayershared;

import jcifs.smb.SmbFile;

class DeleteFileRunnable implements Runnable {
    final DeleteConfirmCallback callback;
    DeleteFileRunnable(DeleteConfirmCallback c) { callback = c; }

    @Override
    public void run() {
        try {
            SmbFile file = new SmbFile(callback.listener.entry.mimeType, SambaFileBrowserFragment.auth);
            file.delete();
            callback.listener.fragment.getActivity().runOnUiThread(
                    new RefreshAfterDeleteRunnable(this));
        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(callback.listener.fragment.getActivity(), "in showFilePopUpMenu SMB delete", e, true);
        }
    }
}
