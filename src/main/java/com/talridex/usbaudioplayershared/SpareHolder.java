/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.talridex.usbaudioplayershared;

public final class SpareHolder {
}
