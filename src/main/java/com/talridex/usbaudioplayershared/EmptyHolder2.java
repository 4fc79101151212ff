/*
 * Declares a final class that has no fields or methods of its own.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyHolder2 {
}
