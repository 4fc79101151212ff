/*
 * Empty final class; it declares no fields, methods or constructors.
 */
package com.talridex.usbaudioplayershared;

public final class ReservedHelpers
{
}
