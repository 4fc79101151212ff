/*
 * Final class with no fields, methods or explicit constructors.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyHolderC {
}
