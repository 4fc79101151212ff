/*
 * Declares a final class with no members, so it carries no state.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyHolderTwo {
}
