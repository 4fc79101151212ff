package com.talridex.usbaudioplayershared;

/**
 * View animations loaded with AnimationUtils or set on switchers; each is the animation in R.
 */
public final class AnimResources {
    public static final int ITEM_FADE_IN = R.anim.item_fade_in;
    public static final int fadeIn = R.anim.fade_in;
    public static final int headerAnimation = R.anim.header_animation;
    public static final int itemFadeIn = R.anim.item_fade_in;
    public static final int sectionAppear = R.anim.section_appear;
    public static final int slideIn = R.anim.slide_in;
    public static final int slideInAnimRes = R.anim.slide_in;
    public static final int slideOut = R.anim.slide_out;
    public static final int slideOutAnimRes = R.anim.slide_out;
}
