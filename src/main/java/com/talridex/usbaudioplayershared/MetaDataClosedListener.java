/*
 * Redraws the track list by telling the owning popup listener's adapter its data changed once the
 * metadata dialog reports it has finished.
 */
package com.talridex.usbaudioplayershared;

class MetaDataClosedListener implements FinishedCallback {
    final PopupMenuClickListener popupListener;

    MetaDataClosedListener(PopupMenuClickListener popupListener) {
        this.popupListener = popupListener;
    }

    @Override
    public void onFinished() {
        this.popupListener.trackListAdapter.notifyDataSetChanged();
    }
}
