/*
 * Declares a final class with an empty body: no fields, methods.
 */
package com.talridex.usbaudioplayershared;

public final class ReservedHolderC {
}
