/*
 * An empty final class with no fields or methods; it carries no state or behavior.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyMarker {
}
