/*
 * Declares a final class with no fields or methods, holding no state.
 */
package com.talridex.usbaudioplayershared;

public final class PlaceholderHolder2 {
}
