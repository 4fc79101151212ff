/*
 * Declares an empty final class that has no fields, methods or constructors of its own.
 */
package com.talridex.usbaudioplayershared;

public final class PlaceholderHolder3 {
}
