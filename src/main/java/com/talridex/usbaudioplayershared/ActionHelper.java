/*
 * Holds one static method whose body does nothing when called.
 */
package com.talridex.usbaudioplayershared;

public final class ActionHelper {
    public static void noOp() {}
}
