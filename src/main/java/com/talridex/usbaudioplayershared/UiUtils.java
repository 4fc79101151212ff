/*
 * Final class with no members, so it holds no state and offers no methods.
 */
package com.talridex.usbaudioplayershared;

public final class UiUtils {
}
