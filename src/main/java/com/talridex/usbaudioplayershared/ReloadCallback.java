package com.talridex.usbaudioplayershared;

/**
 * Runs the reload that PostProcessQueueTask deferred once tidalDatabase initialization completes,
 * then clears the postProcessingQueue flag set in onPreExecute.
 */
class ReloadCallback implements ActionListener {
    final PostProcessQueueTask task;

    ReloadCallback(PostProcessQueueTask postProcessQueueTask) {
        this.task = postProcessQueueTask;
    }

    @Override
    public void onAction() {
        try {
            this.task.loadTask.queue.postReloadQueue(this.task.loadTask.service, this.task.resumePos);
            this.task.loadTask.queue.postProcessingQueue = false;
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in postReloadQueue TIDAL NEW", e, true);
        }
    }
}
