/*
 * Declares an empty final class, which no class can extend and which has no members.
 */
package com.talridex.usbaudioplayershared;

public final class UtilHolder {
}
