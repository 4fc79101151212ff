/*
 * An empty final class that declares no fields, constructors or methods.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyMarker3 {
}
