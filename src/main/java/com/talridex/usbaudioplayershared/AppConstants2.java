/*
 * Declares an empty final class with no fields, methods or constants.
 */
package com.talridex.usbaudioplayershared;

public final class AppConstants2 {
}
