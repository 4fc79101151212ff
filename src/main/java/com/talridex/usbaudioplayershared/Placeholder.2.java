package com.talridex.usbaudioplayershared;

/**
 * Holds no members and cannot be subclassed.
 */
public final class Placeholder {
}
