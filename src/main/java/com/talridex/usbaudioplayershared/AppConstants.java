/*
 * Declares a final class with no members, so it holds nothing.
 */
package com.talridex.usbaudioplayershared;

public final class AppConstants {
}
