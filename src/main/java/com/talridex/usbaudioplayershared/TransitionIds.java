package com.talridex.usbaudioplayershared;

/**
 * The shared element transitions of IntegerRes under the names some fragments use.
 */
public final class TransitionIds {
    public static final int primaryTheme = IntegerRes.primaryTheme;
    public static final int sharedElementTransition = IntegerRes.sharedElementTransition;
}
