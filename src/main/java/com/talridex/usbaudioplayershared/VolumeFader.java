/*
 * Draws a vertical volume fader on the mixer canvas and maps touches on it to volume. Each draw
 * reads the controller's current volume and places the thumb so that the highest volume sits at
 * the top of the track. A press inside the track or a drag converts y back into a volume and
 * writes it to the controller. It also writes to the second controller when the StereoVolume
 * preference is on. setTop sets the origin for touches, and the end of a drag stores hardware
 * control preferences.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.IVolumeController;

public class VolumeFader implements OverlayRenderer {

    private int sliderHeight;
    private int position;
    /**
     * Origin for touch y coordinates, set together with position in setTop; presses above it are
     * ignored.
     */
    private int touchTop;
    RectF bounds = new RectF();
    /**
     * Pixel length of thumb travel, equal to trackSpan. setVolumeFromOffset divides by it, so a
     * track with zero height yields no usable mapping.
     */
    private int maxValue = 0;

    /**
     * Distance between the finger and the thumb's press point, kept for the whole drag so the
     * thumb does not jump to the finger.
     */
    private int touchOffset = 0;
    /**
     * Top of the thumb in track coordinates from the last draw, used to tell whether a press
     * landed on the thumb.
     */
    private int thumbY = 0;
    private boolean dragging = false;
    /**
     * Starts in dp and is converted to pixels once, in the constructor.
     */
    private int thumbInset = 17;
    private float bitmapScale = 1.0f;
    /**
     * Whether changes are mirrored to stereoController; it is re-read from preferences on each
     * press.
     */
    private boolean stereoLinked = true;

    private int minPosition = 0;
    private int maxPosition = 0;

    int currentValueLeft = 0;
    private int width;
    private int left;
    private int top;
    private int bottom;
    IVolumeController volumeController;
    IVolumeController stereoController;
    MixerFragment host;
    private int trackSpan;
    private int thumbHeight;

    /**
     * The controllers fill readOnly as an out parameter, which is ignored here. The thumb height
     * comes from the shared placeholder bitmap.
     */
    VolumeFader(int width, int left, int top, int bottom, final IVolumeController vc, IVolumeController vc2, MixerFragment host) {

        this.width = width;
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.volumeController = vc;
        this.stereoController = vc2;
        this.host = host;
        boolean[] readOnly = {false};
        minPosition = vc.getMinVolume(readOnly);
        maxPosition = volumeController.getMaxVolume(readOnly);
        trackSpan = bottom - top;
        thumbHeight = ImageProvider.getInstance().getPlaceholderBitmap().getHeight();
        thumbInset = MixerGfxView.dpToPx(thumbInset);
        initPosition();
        loadStereoPreference();
    }

    private void initPosition() {
        maxValue = trackSpan;
        sliderHeight = maxValue;
    }

    private void drawAtValue(Canvas canvas, Paint paint, int value, boolean inverted) {

        // Example: min 0, max 100, maxValue 200 and volume 75 give 0.75, so the thumb is drawn at
        // 200 - 150 = 50 px from the top. The local position is used here, not the field.
        double normalizedValue = (value - minPosition) / (double) (maxPosition - minPosition);

        // Higher volumes sit closer to the top of the track
        int position = maxValue - (int) (normalizedValue * maxValue);
        drawFader(canvas, paint, position, inverted);
    }

    /**
     * Requests a redraw through the host fragment's view, so it relies on the host having a view
     * at that moment.
     */
    private void invalidateView() {
        MixerGfxView gfxView = host.getView().findViewById(ResourceIds.mixerGfxView);
        gfxView.invalidate();
    }

    private void loadStereoPreference() {
        stereoLinked = PreferenceManager.getDefaultSharedPreferences(host.getContext()).getBoolean("StereoVolume", true);
    }

    @Override
    public boolean onTouchDown(int x, int y, int pointerIndex) {
        // Only presses at or below touchTop with x above 0 are handled. The return value says
        // whether the press began a drag.
        if (y >= touchTop && x > 0) {
            loadStereoPreference();
            handleTouch(x, y, false, pointerIndex);
            return dragging;
        }
        return false;
    }

    @Override
    public boolean onTouchMove(int x, int y) {
        // Moves are ignored unless a press inside the track started a drag.
        if (dragging) {
            handleTouch(x, y, true, 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        // Preferences are stored only after a real drag. The call always ends the drag and
        // consumes the event.
        if (dragging) {
            MediaPlaybackService.LocalBinder binder = AppUtils.playbackBinder;
            if (binder != null)
                binder.storeHardwareControlPreferences();
        }
        dragging = false;
        return true;
    }

    @Override
    public int getTop() {
        return position;
    }

    @Override
    public void setTop(int position) {
        this.position = position;
        this.touchTop = position;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {

        if (volumeController != null) {
            boolean readOnly[] = {false};
            int curVolume = volumeController.getCurrentVolume(readOnly);
            drawAtValue(canvas, paint, curVolume, false);
        }
        else
            drawAtValue(canvas, paint, 0, false);
    }

    void drawFader(Canvas canvas,
                            Paint paint,
                            int position,
                            boolean inverted) {
        // thumbY is kept in track coordinates for hit tests in handleTouch.
        thumbY = position - thumbHeight / 2;
        paint.setColor(Color.rgb(25,25,25));
        // The groove is 6 dp wide, centered on the fader, spans top to bottom and has 3 dp rounded
        // corners.
        bounds.left = left + width / 2 - MixerGfxView.dpToPx(3.0f);
        bounds.top = top;
        bounds.right = bounds.left + MixerGfxView.dpToPx(3.0f) * 2;
        bounds.bottom = bottom;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, MixerGfxView.dpToPx(3.0f), MixerGfxView.dpToPx(3.0f), paint);
        paint.setStyle(Paint.Style.STROKE);
        // A thumb that fits is drawn centered horizontally, with its vertical center at top +
        // position.
        if (ImageProvider.getInstance().placeholderBitmap.getWidth() <= width) {
            int offsetX = left + (width - ImageProvider.getInstance().placeholderBitmap.getWidth()) / 2;
            canvas.drawBitmap(ImageProvider.getInstance().placeholderBitmap,
                    offsetX,
                    top + position - (ImageProvider.getInstance().placeholderBitmap.getHeight() / 2),
                    paint);
        } else {
            // Thumb bitmap is wider than the fader: scale it into the fader's area
            int offsetY = touchTop + position - thumbInset;
            Rect thumbSrc = new Rect(0, 0, ImageProvider.getInstance().placeholderBitmap.getWidth(),
                    ImageProvider.getInstance().placeholderBitmap.getHeight());
            Rect thumbDst = new Rect(left + MixerGfxView.dpToPx(6.0f) - MixerGfxView.dpToPx(20.0f),
                    offsetY,
                    left + width - MixerGfxView.dpToPx(6.0f) + MixerGfxView.dpToPx(18.0f),
                    offsetY + (int) (ImageProvider.getInstance().placeholderBitmap.getHeight() * bitmapScale));
            canvas.drawBitmap(ImageProvider.getInstance().placeholderBitmap, thumbSrc, thumbDst, paint);
        }
    }

    /**
     * A first press must fall within the track; anything else outside a drag returns without
     * starting one. Example: thumbY 40, thumbHeight 20 and a press at 45 give an offset of -5, so
     * the volume is set for 50 and the thumb stays under the finger. A press at 100, off the
     * thumb, gives an offset of 10 and sets the volume for 90.
     */
    void handleTouch(int x, int y, boolean hasMoved, int pointerIndex) {
        int position = y - touchTop;
        if (!hasMoved && position >= 0 && position < trackSpan) {
            int pressOffset;
            if (position >= thumbY && position < thumbY + thumbHeight) {
                pressOffset = position - thumbY - thumbHeight / 2;
            } else {
                pressOffset = thumbHeight / 2;
            }
            touchOffset = pressOffset;
            setVolumeFromOffset(position - touchOffset);
            dragging = true;

        } else if (hasMoved) {
            setVolumeFromOffset(position - touchOffset);
            dragging = true;
        } else {
            return;
        }
        invalidateView();
    }

    void setVolumeFromOffset(int offset) {
        // Clamped to 0..maxValue so drags beyond the track stop at the minimum or maximum volume.
        if (offset < 0)
            offset = 0;
        else if (offset > maxValue)
            offset = maxValue;

        // Map the offset from the top of the track onto the controller's volume range
        int value = minPosition + (int)((double)(maxValue - offset) / maxValue * (maxPosition - minPosition));

        volumeController.setCurrentVolume((short)(value));
        if (stereoController != null && stereoLinked)
            stereoController.setCurrentVolume((short)(value));
    }

    @Override
    public int getHeight() {
        return sliderHeight;
    }
}
