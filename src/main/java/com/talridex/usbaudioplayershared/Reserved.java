/*
 * Declares an empty final class with no members or behavior.
 */
package com.talridex.usbaudioplayershared;

public final class Reserved {}
