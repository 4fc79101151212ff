package com.talridex.usbaudioplayerprotrial;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's ViewAnimator, registered in robolectric.properties in place of Robolectric's own
 * shadow: that one keeps the displayed child in a field of its own, while ViewSwitcher's
 * getNextView (and so TextSwitcher.setText, which the mini player and the current song screen use
 * for titles) reads the framework's field, so every second text went to a hidden child. With no
 * method of its own, the framework's ViewAnimator runs as on a phone.
 */
@Implements(ViewAnimator.class)
public class PhoneViewAnimator extends ShadowViewGroup {
}
