/*
 * Builds the playback notification once album art for the current track is available, and promotes
 * the owning service to the foreground with it. It reads the queue item, art cache and playback
 * state from the service held by its UpdateNotificationTask, then takes one of two paths chosen by
 * that task: a MediaStyle notification with previous, play/pause, next and close actions, or a
 * custom RemoteViews layout. The media-style path uses a notification channel on Android O and
 * later and the older builder before that, and posts only when AppUtils reports connections.
 * Whenever a notification is built, it is passed to startForeground with id 1 and the service flag
 * is set.
 */
package com.talridex.usbaudioplayershared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.RemoteViews;

/**
 * Contains the call when the album art is ready. Will update the notification view with the
 * new album art
 */
class NotificationArtCallback implements ActionListener {
    /**
     * Supplies both the service whose state is shown and the flag that chooses between the
     * media-style and RemoteViews layouts.
     */
    final UpdateNotificationTask task;

    NotificationArtCallback(final UpdateNotificationTask updateNotificationTask) {
        task = updateNotificationTask;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    /** Called when album art has been retrieved */
    public void onAction() {
        try {
            final MediaQueue.QueueItem playingItem = task.service.queue.getCurrentQueueItem();
            // With no titled item the update is skipped only if a UPnP manager exists and is not
            // started; with no manager, or a started one, a notification with an empty title is
            // still built.
            if ((playingItem == null || playingItem.trackInfo.getTitle() == null || playingItem.trackInfo.getTitle().length() == 0) &&
                    task.service.upnpManager != null && !task.service.upnpManager.isStarted()) {
                return;
            }

            OneImageCache iCache = null;
            Bitmap bitmap = null;
            if (playingItem != null) {
                iCache = AppUtils.findDefaultCache(playingItem.trackInfo.getTitle(), playingItem.trackInfo.getAlbum());
                if (iCache != null) {
                    // The cache is asked for a bitmap with -1 dimensions; whatever width it
                    // returns is capped just below.
                    bitmap = iCache.scaledFor(new OneImageCache.Dimensions(-1, -1));

                    // Limit the width of the album art
                    if (bitmap != null && bitmap.getWidth() > 1440) {
                        // Rescales to 1440 pixels wide with the height from
                        // AppUtils.scaleDimension, given the original width, height and target
                        // width; filtering is on.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 1440,
                                AppUtils.scaleDimension(bitmap.getWidth(), bitmap.getHeight(),
                                        1440), true);
                    }
                }
            }

            final boolean showNumbers = TrackListAdapter.isShowTrackNumbers(task.service);
            // Stays empty when nothing is queued, giving the notification a blank title.
            String trackTitle = "";
            if (playingItem != null) {
                int trackNr = playingItem.trackInfo.getTrackNr();
                // A number is prefixed only when the setting is on and the number is positive,
                // e.g. track 7 gives "7. Title"; 0 leaves the bare title.
                if (showNumbers && trackNr > 0)
                    trackTitle = trackNr + ". " + task.service.getCurrentTrackTitle();
                else
                    trackTitle = task.service.getCurrentTrackTitle();
            }

            Notification notification = null;

            if (!task.useRemoteViews) {
                // Find the notification service
                NotificationManager mNotificationManager = (NotificationManager) task.service.getSystemService(Context.NOTIFICATION_SERVICE);

                // If the notification service is unavailable, notification stays null and
                // startForeground is skipped.
                if (mNotificationManager != null) {
                    ComponentName mPlaybackService = new ComponentName(task.service, MediaPlaybackService.class);

                    // Specify actions
                    final Intent previousIntent;
                    final Intent toggleIntent;
                    final Intent nextIntent;
                    final Intent exitIntent;
                    // Each command intent targets MediaPlaybackService explicitly, so the pending
                    // intents below start that service with the matching action.
                    previousIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.previous");
                    previousIntent.setComponent(mPlaybackService);
                    toggleIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.togglepause");
                    toggleIntent.setComponent(mPlaybackService);
                    nextIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.next");
                    nextIntent.setComponent(mPlaybackService);
                    exitIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand.exit");
                    exitIntent.setComponent(mPlaybackService);

                    // Used as the content intent: tapping the notification body opens
                    // ScreenSlidePagerActivity.
                    final Intent pauseIntent = new Intent(task.service, ScreenSlidePagerActivity.class);

                    // Start building the style for the template
                    Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

                    // Without a media session there is no token for the style, so the whole update
                    // returns before any notification is built or posted.
                    if (task.service.mediaSession == null)
                        return;

                    mediaStyle.setMediaSession((MediaSession.Token) task.service.mediaSession.getSessionToken().getToken());
                    // Indices 0, 1 and 2 are the first three actions added below, in order:
                    // previous, toggle and next; close shows only in the expanded view.
                    mediaStyle.setShowActionsInCompactView(0, 1, 2);

                    final Notification.Action previousAction;
                    final Notification.Action toggleAction;
                    final Notification.Action nextAction;
                    final Notification.Action exitAction;

                    Notification.Builder notificationBuilder = null;
                    // Channels exist from API 26; creating a channel with the same id on every
                    // update does not add a duplicate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String NOTIFICATION_CHANNEL_ID = "UAPP channel";
                        String NOTIFICATION_CHANNEL_NAME = "USB Audio Player PRO";

                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
                        notificationChannel.enableLights(false);
                        notificationChannel.enableVibration(false);
                        // Sound, vibration and lights are off so frequent track changes stay
                        // silent.
                        notificationChannel.setSound(null, null);
                        mNotificationManager.createNotificationChannel(notificationChannel);

                        Icon icon;
                        Notification.Action.Builder actionBuilder;
                        icon = Icon.createWithResource(task.service, DrawableIds.prevIcon);
                        // All four pending intents use request code 0 but differ in action, so the
                        // system keeps them separate.
                        actionBuilder = new Notification.Action.Builder(icon, "Prev",
                                PendingIntent.getService(task.service, 0, previousIntent, PendingIntent.FLAG_MUTABLE));
                        previousAction = actionBuilder.build();

                        // The toggle icon reflects the engine state at build time, so a later play
                        // or pause change needs another update to redraw it.
                        icon = task.service.isEnginePlaying() ? Icon.createWithResource(task.service, DrawableIds.pauseIcon) :
                                Icon.createWithResource(task.service, DrawableIds.playIcon);
                        actionBuilder = new Notification.Action.Builder(icon, "Pause",
                                PendingIntent.getService(task.service, 0, toggleIntent, PendingIntent.FLAG_MUTABLE));
                        toggleAction = actionBuilder.build();

                        icon = Icon.createWithResource(task.service, DrawableIds.nextIcon);
                        actionBuilder = new Notification.Action.Builder(icon, "Next",
                                PendingIntent.getService(task.service, 0, nextIntent, PendingIntent.FLAG_MUTABLE));
                        nextAction = actionBuilder.build();

                        icon = Icon.createWithResource(task.service, DrawableIds.closeIcon);
                        actionBuilder = new Notification.Action.Builder(icon, "Close",
                                PendingIntent.getService(task.service, 0, exitIntent, PendingIntent.FLAG_MUTABLE));
                        exitAction = actionBuilder.build();

                        // A recycled bitmap is replaced with null so building never reads freed
                        // pixels; colorization is applied only on this path.
                        notificationBuilder = new Notification.Builder(task.service, notificationChannel.getId())
                                .setSmallIcon(DrawableIds.notificationIcon)
                                .setContentTitle(trackTitle)
                                .setContentText(task.service.getArtistName() + " - " + task.service.getAlbumName())
                                .setColorized(true)
                                .setLargeIcon(bitmap != null && !bitmap.isRecycled() ? bitmap : null)
                                .setStyle(mediaStyle)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .addAction(previousAction)
                                .addAction(toggleAction)
                                .addAction(nextAction)
                                .addAction(exitAction)
                                .setContentIntent(PendingIntent.getActivity(task.service, 0, pauseIntent, PendingIntent.FLAG_MUTABLE))
                                .setAutoCancel(false)
                                .setOngoing(true);

                        // On API 31 and later the notification is shown at once rather than
                        // deferred for a newly started foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

                        notification = notificationBuilder.build();

                        // The service keeps the art only on this path; the pre-O and RemoteViews
                        // paths leave albumArt unchanged.
                        task.service.albumArt = bitmap;
                    } else {
                        // Pre-O path: same content and actions, without a channel or colorization,
                        // built with the older constructors for the builder and actions.
                        notificationBuilder = new Notification.Builder(task.service)
                                .setSmallIcon(DrawableIds.notificationIcon)
                                .setContentTitle(trackTitle)
                                .setContentText(task.service.getArtistName() + " - " + task.service.getAlbumName())
                                .setLargeIcon(bitmap != null && !bitmap.isRecycled() ? bitmap : null)
                                // Apply the media style template
                                .setStyle(mediaStyle)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .addAction(new Notification.Action(DrawableIds.prevIcon, "Prev",
                                        PendingIntent.getService(task.service, 0, previousIntent, PendingIntent.FLAG_MUTABLE)))
                                .addAction(new Notification.Action(task.service.isEnginePlaying() ? DrawableIds.pauseIcon : DrawableIds.playIcon, "Pause",
                                        PendingIntent.getService(task.service, 0, toggleIntent, PendingIntent.FLAG_MUTABLE)))
                                .addAction(new Notification.Action(DrawableIds.nextIcon, "Next",
                                        PendingIntent.getService(task.service, 0, nextIntent, PendingIntent.FLAG_MUTABLE)))
                                .addAction(new Notification.Action(DrawableIds.closeIcon, "Close",
                                        PendingIntent.getService(task.service, 0, exitIntent, PendingIntent.FLAG_MUTABLE)))
                                .setContentIntent(PendingIntent.getActivity(task.service, 0, pauseIntent, PendingIntent.FLAG_MUTABLE))
                                .setAutoCancel(false)
                                .setOngoing(true);

                        notification = notificationBuilder.build();
                    }

                    // Posting here is conditional, but startForeground below still runs with the
                    // same id 1, which also displays the notification.
                    if (AppUtils.hasConnections())
                        mNotificationManager.notify(1, notification);
                }

            } else {
                // Fills a custom layout: missing or unknown artist and album names fall back to
                // localized placeholders, art is set only for a usable bitmap, and the service
                // wires the buttons.
                RemoteViews view = new RemoteViews(task.service.getPackageName(), LayoutIds2.notificationLayout);

                String artistName = task.service.getArtistName();
                view.setTextViewText(ResourceIds.notificationTrackTitle, trackTitle);
                // MediaStore.UNKNOWN_STRING is the value the media store uses for a missing tag.
                if (artistName == null || artistName.equals(MediaStore.UNKNOWN_STRING))
                    artistName = task.service.getString(StringResources.unknownArtistName);

                String albumName = task.service.getAlbumName();
                if (albumName == null || albumName.equals(MediaStore.UNKNOWN_STRING))
                    albumName = task.service.getString(StringResources.unknownAlbumName);

                view.setTextViewText(ResourceIds.notificationArtist, artistName);
                view.setTextViewText(ResourceIds.notificationAlbum, albumName);

                if (bitmap != null && !bitmap.isRecycled())
                    view.setImageViewBitmap(ResourceIds.notificationAlbumArt, bitmap);

                // Link up various button actions using PendingIntents.
                task.service.bindNotificationButtons(task.service, view);

                // Update the play/pause image
                if (task.service.isEnginePlaying())
                    view.setImageViewResource(ResourceIds.notificationPlayPause, DrawableIds.remotePauseIcon);
                else
                    view.setImageViewResource(ResourceIds.notificationPlayPause, DrawableIds.remotePlayIcon);

                // A bare Notification filled through its public fields, so no channel is assigned
                // on this path.
                notification = new Notification();
                notification.contentView = view;

                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.icon = DrawableIds.notificationIcon;
                final Intent startMainActivityIntent = new Intent(task.service, ScreenSlidePagerActivity.class);
                startMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Unlike the media-style path, this content intent carries FLAG_ACTIVITY_NEW_TASK.
                notification.contentIntent = PendingIntent.getActivity(task.service, 0, startMainActivityIntent, PendingIntent.FLAG_MUTABLE);
            }

            if (notification != null) {
                Progress.appendLog("startForeground MPS updateNotification");
                // From API 29 the foreground service type is declared as media playback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    task.service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                else
                    task.service.startForeground(1, notification);
                // Set only after startForeground returns, so the flag records that the call was
                // made.
                task.service.startForegroundCalled = true;
            }

        } catch (OutOfMemoryError e) {
            // Large art bitmaps can exhaust memory; the error is logged and this update ends.
            Progress.appendErrorLog("Out of memory in notifyChange thread()1! " + e.getMessage());
        } catch (Exception e) {
            Progress.logE("Thread notifyChange getting album art!", e);
        }
    }
}
