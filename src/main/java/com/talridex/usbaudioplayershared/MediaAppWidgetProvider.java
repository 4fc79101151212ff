package com.talridex.usbaudioplayershared;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.RemoteViews;

/**
 * Home screen widget showing the playing track with previous, play/pause and next buttons. It
 * uses the notification's layout. The widget host's update requests go to the running service
 * (command "appwidgetupdate"), which answers with performUpdate.
 */
public class MediaAppWidgetProvider extends AppWidgetProvider {
    private static MediaAppWidgetProvider instance = null;

    public static synchronized MediaAppWidgetProvider getInstance() {
        if (instance == null)
            instance = new MediaAppWidgetProvider();
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent updateIntent = new Intent("com.talridex.usbaudioplayershared.musicservicecommand");
        updateIntent.setPackage(context.getPackageName());
        updateIntent.putExtra("command", "appwidgetupdate");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Shows the service's current track and play state on the given widgets, or on all of this
     * provider's widgets when appWidgetIds is null.
     */
    void performUpdate(MediaPlaybackService service, int[] appWidgetIds, int width, int height) {
        RemoteViews views = new RemoteViews(service.getPackageName(), LayoutIds2.notificationLayout);

        String artistName = service.getArtistName();
        if (artistName == null || artistName.equals(MediaStore.UNKNOWN_STRING))
            artistName = service.getString(StringResources.unknownArtistName);
        String albumName = service.getAlbumName();
        if (albumName == null || albumName.equals(MediaStore.UNKNOWN_STRING))
            albumName = service.getString(StringResources.unknownAlbumName);

        views.setTextViewText(ResourceIds.notificationTrackTitle, service.getCurrentTrackTitle());
        views.setTextViewText(ResourceIds.notificationArtist, artistName);
        views.setTextViewText(ResourceIds.notificationAlbum, albumName);
        views.setImageViewResource(ResourceIds.notificationPlayPause,
                service.isEnginePlaying() ? DrawableIds.remotePauseIcon : DrawableIds.remotePlayIcon);
        service.bindNotificationButtons(service, views);

        AppWidgetManager manager = AppWidgetManager.getInstance(service);
        if (appWidgetIds != null)
            manager.updateAppWidget(appWidgetIds, views);
        else
            manager.updateAppWidget(new ComponentName(service, MediaAppWidgetProvider.class), views);
    }
}
