/*
 * Declares the queries and actions the app needs from a product type: license, trial, demo and
 * purchase state, a purchase flow, flags for disabled purchasing and blocked browsers, a
 * search-suggestions authority, a device type, lifecycle hooks for refresh, activity attachment
 * and release, and skin application.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

public interface ProductType {
    long getInstallDateOverride();

    void refresh();

    void attachActivity(ScreenSlidePagerActivity activity);

    boolean isEnabled();

    void purchase (Activity activity, String txt);

    String getSuggestionsAuthority();

    boolean isReady();

    void release();

    boolean isLicensed();

    boolean isTrial();

    boolean isDemoVersion();

    boolean isPurchased();

    boolean isPurchasingDisabled();

    boolean isExternalBrowserBlocked();

    /**
     * Device types that getDeviceType() can return.
     */
    enum DeviceType
    {
        ORIGINAL,
        SAMSUNG,
        FLUVIUS
    }

    DeviceType getDeviceType();

    void applySkin(Context ctx, WeakReference<MediaPlaybackService.LocalBinder> serviceRef, long position);
}
