/*
 * Declares an empty final class with no fields or methods.
 */
package com.talridex.usbaudioplayershared;

public final class ReservedPlaceholderA {}
