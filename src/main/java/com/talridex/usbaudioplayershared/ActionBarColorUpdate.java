/*
 * Tints the action-mode bar to match the artwork of the track now playing. When run, it finds the
 * close button, reads the current track from the fragment's playback binder, looks up that track's
 * cached image by title and album, and paints the button's parent with the palette's dark vibrant
 * color. If the button, binder, playlist, track, cache or palette is missing, the run ends
 * silently, and any exception is reported in a dialog.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.talridex.usbaudioplayershared.MediaPlaybackService.LocalBinder;
import com.talridex.usbplayernative.ESDTrackInfo;

class ActionBarColorUpdate implements Runnable {
    final ActionModeCallback listener;
    final ViewGroup group;

    ActionBarColorUpdate(ActionModeCallback listener, ViewGroup group) {
        this.listener = listener;
        this.group = group;
    }

    @Override
    public void run() {
        try {
            // getIdentifier returns 0 when the platform has no id by this name, so the lookup
            // finds nothing and the app's own id is tried next.
            int buttonCloseResourceId = listener.fragment.getResources().getIdentifier("action_mode_close_button", "id", "android");
            View buttonClose = group.findViewById(buttonCloseResourceId);
            if (buttonClose == null)
                buttonClose = group.findViewById(ViewIds.actionModeCloseButton);

            if (buttonClose != null) {
                LocalBinder playbackBinder = listener.fragment.service;
                if (playbackBinder == null || playbackBinder.getPlaylist() == null ||
                        playbackBinder.getPlaylist().getCurrentTrackInfo() == null) {
                    return;
                }
                ESDTrackInfo info = playbackBinder.getPlaylist().getCurrentTrackInfo();

                OneImageCache cache = AppUtils.findDefaultCache(info.getTitle(), info.getAlbum());
                if (cache == null) {
                    return;
                }

                androidx.palette.graphics.Palette p = cache.getPalette();
                if (p == null)
                    return;

                // Black is used when the palette has no dark vibrant swatch.
                int defaultColor = p.getDarkVibrantColor(Color.BLACK);
                ((View) buttonClose.getParent()).setBackgroundColor(defaultColor);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(listener.fragment.getActivity(), "in postDelayed onPrepareActionMode", e, true);
        }
    }
}
