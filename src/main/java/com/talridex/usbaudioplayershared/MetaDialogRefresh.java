/*
 * Redraws the file list when the finished callback fires, only for entries whose isPlaying flag is
 * false; exceptions are shown in a dialog.
 */
package com.talridex.usbaudioplayershared;

class MetaDialogRefresh implements FinishedCallback {
    final FileMenuListener listener;

    MetaDialogRefresh(FileMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished() {
        try {
            if (!listener.entry.isPlaying) {
                listener.fragment.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in go showmeta folders", e, true);
        }
    }
}
