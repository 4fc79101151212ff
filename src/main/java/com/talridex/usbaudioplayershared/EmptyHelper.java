package com.talridex.usbaudioplayershared;

public final class EmptyHelper
{
    /**
     * Has no effect; calling it changes no state.
     */
    public static void noOp()
    {
    }
}
