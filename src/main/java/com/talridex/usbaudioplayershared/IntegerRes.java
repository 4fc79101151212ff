/*
 * Groups integer resource identifiers for three themes and one transition as constants, so other
 * classes can refer to them by name.
 */
package com.talridex.usbaudioplayershared;

public final class IntegerRes {
    public static final int primaryTheme = 2132017152;
    public static final int secondaryTheme = 2132017153;
    public static final int tertiaryTheme = 2132017154;
    /**
     * Transitions, like the three above: each inflated with TransitionInflater.
     */
    public static final int sharedElementTransition = R.transition.shared_element_transition;
    /**
     * An alias that holds the same transition id.
     */
    public static final int sharedElementTransitionId = sharedElementTransition;
}
