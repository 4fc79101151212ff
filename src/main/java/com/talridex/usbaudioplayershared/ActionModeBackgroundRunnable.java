/*
 * Recolors an action mode bar from the view group it is given. It looks up the close button first
 * by the platform's own id and then by the app's id. It then paints that button's parent with a
 * color from the palette cached for the current track's artwork. Nothing changes when the button,
 * playback binder, playlist, current track, cache entry or palette is missing.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

class ActionModeBackgroundRunnable implements Runnable {
    final AdapterActionModeCallback callback;
    final ViewGroup viewGroup;

    ActionModeBackgroundRunnable(AdapterActionModeCallback callback, ViewGroup viewGroup) {
        this.callback = callback;
        this.viewGroup = viewGroup;
    }

    @Override
    public void run() {
        int closeButtonId = callback.adapter.activity.getResources().getIdentifier("action_mode_close_button", "id", "android");
        View v = viewGroup.findViewById(closeButtonId);
        if (v == null)
            v = viewGroup.findViewById(ResourceIds.actionModeCloseButton);

        // Tint the action mode bar with a color of the current track's artwork
        if (v != null && AppUtils.playbackBinder != null && AppUtils.playbackBinder.getPlaylist() != null && AppUtils.playbackBinder.getPlaylist().getCurrentTrackInfo() != null) {
            OneImageCache cache = AppUtils.findDefaultCache(AppUtils.playbackBinder.getPlaylist().getCurrentTrackInfo().getTitle(),
                    AppUtils.playbackBinder.getPlaylist().getCurrentTrackInfo().getAlbum());
            if (cache != null) {
                androidx.palette.graphics.Palette palette = cache.getPalette();
                if (palette != null) {
                    View parent = (View)v.getParent();
                    // Black is used when the palette has no dark vibrant swatch.
                    parent.setBackgroundColor(palette.getDarkVibrantColor(Color.BLACK));
                }
            }
        }
    }
}
