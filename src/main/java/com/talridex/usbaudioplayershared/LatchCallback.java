/*
 * Bridges a BooleanResultCallback to a CountDownLatch: any result, true or false, counts the latch
 * down once and releases a thread waiting in await.
 */
package com.talridex.usbaudioplayershared;

import java.util.concurrent.CountDownLatch;

class LatchCallback implements BooleanResultCallback {
    final PostProcessQueueTask task;
    final CountDownLatch latch;

    LatchCallback(PostProcessQueueTask postProcessQueueTask, CountDownLatch countDownLatch) {
        this.task = postProcessQueueTask;
        this.latch = countDownLatch;
    }

    @Override
    public void onResult(boolean z) {
        this.latch.countDown();
    }
}
