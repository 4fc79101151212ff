/*
 * Callback invoked with no arguments when some operation completes.
 */
package com.talridex.usbaudioplayershared;

public interface FinishedCallback
{
    void onFinished();
}
