/*
 * Callback interface that receives a changed position as an int.
 */
package com.talridex.usbaudioplayershared;

public interface OnTrackClickListener {
    public void onPositionChanged(int position);
}
