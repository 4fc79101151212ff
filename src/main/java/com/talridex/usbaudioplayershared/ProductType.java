package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public interface ProductType {
    long getPosition();

    void refresh();

    void attachActivity(ScreenSlidePagerActivity activity);

    boolean isEnabled();

    void showMessage (Activity activity, String txt);

    String getName();

    boolean isReady();

    void reset();

    boolean isActive();

    /**
     * Skin variants that getSkinType() can return.
     */
    enum SkinType
    {
        ORIGINAL,
        SAMSUNG,
        FLUVIUS
    }

    SkinType getSkinType();

    void applySkin(Context ctx, WeakReference<MediaPlaybackService.PlaybackController> serviceRef, long position);
}
