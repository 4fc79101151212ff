/*
 * Declares an empty final class with no members.
 */
package com.talridex.usbaudioplayershared;

public final class Constants2 {
}
