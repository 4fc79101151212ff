/*
 * Posts ShowMetaDataUiRunnable for a Dropbox entry to the UI thread, and does nothing if the
 * fragment has no activity. A failure is shown in an exception dialog.
 */
package com.talridex.usbaudioplayershared;

class DropboxShowMetaDataTask implements Runnable{
    final FilePopupMenuListener listener;

    DropboxShowMetaDataTask(FilePopupMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            if (listener.fragment.getActivity() != null)
                listener.fragment.getActivity().runOnUiThread(new ShowMetaDataUiRunnable(this));
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in showFilePopUpMenu Dropbox meta", e, true);
        }
    }
}
