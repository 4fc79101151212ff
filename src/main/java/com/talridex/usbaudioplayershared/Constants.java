/*
 * Declares a final class that has no members.
 */
package com.talridex.usbaudioplayershared;

public final class Constants {
}
