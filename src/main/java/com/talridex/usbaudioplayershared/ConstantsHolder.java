/*
 * Declares a final class that has no fields, methods or constructors.
 */
package com.talridex.usbaudioplayershared;

public final class ConstantsHolder {
}
