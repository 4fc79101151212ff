/*
 * An empty final class that cannot be subclassed and holds no state or behavior.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyMarker2  {
}
