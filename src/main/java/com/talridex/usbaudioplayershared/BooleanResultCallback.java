/*
 * Callback that receives a single boolean result.
 */
package com.talridex.usbaudioplayershared;

public interface BooleanResultCallback
{
    void onResult(boolean result);
}
