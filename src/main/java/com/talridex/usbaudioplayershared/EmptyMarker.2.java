package com.talridex.usbaudioplayershared;

/**
 * Declares no fields or methods, so it carries no state of its own.
 */
public final class EmptyMarker {
}
