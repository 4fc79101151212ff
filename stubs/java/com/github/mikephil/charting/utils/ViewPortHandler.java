/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members that NetworkSpeedFragment calls.
 */
package com.github.mikephil.charting.utils;

/** The area of the view that the chart draws into. */
public class ViewPortHandler {
}
