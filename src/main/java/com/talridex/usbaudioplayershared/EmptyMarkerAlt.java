/*
 * Declares an empty final class with no fields or methods; it cannot be subclassed.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyMarkerAlt {
}
