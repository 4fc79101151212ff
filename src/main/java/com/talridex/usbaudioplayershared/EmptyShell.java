/*
 * Declares a final class with no members, state or behavior.
 */
package com.talridex.usbaudioplayershared;

public final class EmptyShell {}
