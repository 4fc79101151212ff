/*
 * Runs on the UI thread after SaveMetaTask has written the tags. It closes the progress and edit
 * dialogs and copies the saved values into the in-memory trackInfo. It updates the library entry
 * when getDatabaseNr() is 1, reports to the callback and reopens the metadata dialog with the new
 * values. It does nothing when the progress dialog is no longer showing or the pager activity is
 * gone or finishing.
 */
package com.talridex.usbaudioplayershared;

class SaveMetaSuccess implements Runnable {
    final SaveMetaTask saveTask;
    final int trackNr;
    final int year;

    SaveMetaSuccess(SaveMetaTask saveTask, int trackNr, int year) {
        this.saveTask = saveTask;
        this.trackNr = trackNr;
        this.year = year;
    }

    @Override
    public void run() {
        try {
            if (this.saveTask.progressDialog.isShowing()) {
                if (ScreenSlidePagerActivity.m_activity != null && !ScreenSlidePagerActivity.m_activity.isFinishing()) {
                    this.saveTask.progressDialog.dismiss(); // dismiss the progress dialog

                    this.saveTask.clickListener.dialog.dismiss();

                    // Duration is zeroed along with the edited fields; trackNr and year come from
                    // SaveMetaTask's parsing, so an empty year field arrives here as -1.
                    SaveMetaClickListener cl = this.saveTask.clickListener;
                    // update trackInfo in memory, just in case
                    cl.item.trackInfo.setDuration(0.0);
                    cl.item.trackInfo.setTitle(cl.titleField.getText().toString());
                    cl.item.trackInfo.setAlbum(cl.albumField.getText().toString());
                    cl.item.trackInfo.setArtist(cl.artistField.getText().toString());
                    cl.item.trackInfo.setAlbumArtist(cl.albumArtistField.getText().toString());
                    cl.item.trackInfo.setComposer(cl.composerField.getText().toString());
                    cl.item.trackInfo.setGenre(cl.genreField.getText().toString());
                    cl.item.trackInfo.setTrackNr(this.trackNr);
                    cl.item.trackInfo.setYear(this.year);

                    if (cl.item.trackInfo.getDatabaseNr() == 1) {
                        // update database as well
                        if (AppUtils.playbackBinder != null)
                            AppUtils.playbackBinder.getLibrary().updateTrack(cl.item.trackInfo.getFileName(), cl.item.model);
                        else
                            Progress.appendErrorLog("Couldn't update database because service was unavailable!");
                    }

                    // The callback runs before the info dialog reopens.
                    if (cl.callback != null) cl.callback.onFinished();

                    Progress.showMetaDataDialog(cl.activity, cl.item, cl.callback);
                }
            }

        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(this.saveTask.clickListener.activity, "in save meta2", ex, true);
        }
    }
}
