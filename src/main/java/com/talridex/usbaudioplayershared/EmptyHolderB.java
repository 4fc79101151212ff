/*
 * Declares a final class that has no fields, constructors or methods.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyHolderB {
}
