/*
 * Fills a track's detail fields on a worker thread when they are not filled yet, then posts a
 * ShowMetaDataRunnable to the UI thread so the dialog opens there. For the fill, a stream provider
 * is created from the item's model, and it is deleted afterwards whenever one was created, even if
 * filling throws. An exception before the UI hand-off is logged and shown in an error dialog. In
 * that case the metadata dialog never opens and the finished callback never runs.
 */
package com.talridex.usbaudioplayershared;

import androidx.fragment.app.FragmentActivity;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

class ShowMetaDataTask implements Runnable {
    final ESDTrackInfo trackInfo;
    final MediaQueue.QueueItem item;
    final FragmentActivity activity;
    /**
     * The menu sets this to true for any track whose database number is not 1.
     */
    final boolean needsFilesSearchOperaration;
    final FinishedCallback finishedCallback;

    ShowMetaDataTask(final ESDTrackInfo trackInfo, final MediaQueue.QueueItem item, final FragmentActivity activity, final boolean needsFilesSearchOperaration, final FinishedCallback finishedCallback){
        this.trackInfo  = trackInfo;
        this.item = item;
        this.activity = activity;
        this.needsFilesSearchOperaration = needsFilesSearchOperaration;
        this.finishedCallback = finishedCallback;
    }

    @Override
    public void run(){
        try {
            // When details are already filled, the stream work is skipped and the dialog opens at
            // once.
            if (!trackInfo.getDetailsFilled()) {
                IStreamProvider streamProvider = item.model.createStreamProvider(activity, item.trackInfo.getFileName(), "ShowMeta");
                try {
                    // Fills trackInfo, but the file name is read from item.trackInfo; the menu
                    // passes the same object for both.
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, needsFilesSearchOperaration, false, 0, 0);
                } finally {
                    if (streamProvider != null)
                        NativeProviderFactory.deleteIStreamProvider(streamProvider);
                }
            }
            activity.runOnUiThread(new ShowMetaDataRunnable(this));
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in thread showMetaDataDialog");
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity,"in thread showMetaDataDialog", ex, true);
        }
    }
}
