/*
 * Holds one empty static method; calling it does nothing.
 */
package com.talridex.usbaudioplayershared;

public final class NativeAudioInit
{
    public static void noOp()
    {
    }
}
