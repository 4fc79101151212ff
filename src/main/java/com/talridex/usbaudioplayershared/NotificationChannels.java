/*
 * Wraps the NotificationChannel constructor, passing the id, name and importance through
 * unchanged.
 */
package com.talridex.usbaudioplayershared;

import android.app.NotificationChannel;

// Creates notification channels; NotificationChannel requires API 26 (Android 8.0+)
public final class NotificationChannels {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel( channelId, channelName, importance);
    };
}
