/*
 * Draws one mixer channel column on a shared canvas and routes touches to its controls. The
 * constructor sizes a three-row label section at the bottom of the strip and, when the channel has
 * a volume, stacks a fader just above it in an ItemStack. drawContents paints the unit number, the
 * channel name and a mode label looked up from the audio server, then draws the controls on top.
 * Touch down, move and up events are forwarded to the stack.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.talridex.usbplayernative.IVolumeController;

public class MixerChannelStrip {
    public final int padding;
    /**
     * These three fields are static, so each new strip overwrites the values shared by every
     * strip.
     */
    public static int itemHeight;
    public static int sectionHeight;
    public static int extraOffset;
    IVolumeController volumeController;
    VolumeFader gainSlider;
    public ItemStack controls;
    protected int width;
    protected boolean enabled;
    protected boolean visible;
    protected int top;
    protected int left;
    protected int height;
    /**
     * rowTop and rowY both hold the top of the label section, as set by updateRowPosition.
     */
    protected int rowTop;
    int rowY;
    protected View view;
    MixerFragment mixerModel;

    public MixerChannelStrip(View view, int left, int top, int height, IVolumeController nChannel, int nWidth, IVolumeController masterCtrl, MixerFragment model) {
        // padding is 5dp and serves as the side inset and the step between label rows.
        this.padding = MixerGfxView.dpToPx (5.0F);
        this.gainSlider = null;
        this.view = view;
        this.left = left;
        this.top = top;
        this.height = height;
        this.volumeController = nChannel;
        this.enabled = true;
        this.visible = false;
        this.width = nWidth;
        this.mixerModel = model;

        this.itemHeight = MixerGfxView.dpToPx (20.0F);
        this.extraOffset = 0;
        // One section holds three label rows, each itemHeight tall.
        this.sectionHeight = 3 * this.itemHeight;
        // Must run before the ItemStack is built, because the stack starts at rowTop.
        updateRowPosition();

        this.controls = new ItemStack(this.rowTop);

        // The fader is 2 pixels narrower than the strip and 20dp tall, placed so its bottom meets
        // the label section.
        int vw = this.width - 2;
        // Channels without a volume get no fader and an empty control stack.
        if (this.volumeController.hasVolume()) {
            gainSlider = new VolumeFader(vw, this.left, MixerGfxView.dpToPx (20.0F), this.rowTop - MixerGfxView.dpToPx (20.0F), nChannel, masterCtrl, this.mixerModel);
            controls.addItem(gainSlider);
        }
    }

    private void updateRowPosition() {
        // Example: if 20dp is 40 px, sectionHeight is 120, and with height 400 and extraOffset 0,
        // rowY is 400 - 120 = 280.
        int sectSize = this.sectionHeight + this.extraOffset;
        this.rowY = this.height - sectSize;
        this.rowTop = this.rowY;
    }

    public static int getPreferredHeight() {
        // Fixed at 56dp, independent of any strip's own height.
        return MixerGfxView.dpToPx (56.0F);
    }

    private void drawLabels(Canvas c, Paint p) {
        // sw is the usable width inside the padding on both sides, and each label is centred
        // within it.
        int sw = this.width - this.padding * 2;
        p.setColor(ErrorReporter.colorPalette[2]);
        int inset = MixerGfxView.dpToPx(5.0F);
        // The text size is one row height minus 5dp.
        p.setTextSize(this.itemHeight-inset);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);

        String top32ChannelName = "Unit " + Integer.toString(this.volumeController.getID());
        String bottomChannelName = this.volumeController.getName();
        String modeLabel;
        int mode = 0;
        // The feature function comes from the app-wide playback binder if present, otherwise from
        // the activity's binder; with neither, mode stays 0 and the label reads ???.
        if (AppUtils.playbackBinder != null) {
            mode = AppUtils.playbackBinder.getAudioServer().functionOfFeature(this.volumeController.getID());
        } else if (ScreenSlidePagerActivity.m_activity != null && ScreenSlidePagerActivity.m_activity.getPlaybackService() != null) {
            mode = ScreenSlidePagerActivity.m_activity.getPlaybackBinder().getAudioServer().functionOfFeature(this.volumeController.getID());
        }

        // A mode that is negative or above 3 gives an empty label.
        if (mode == 0)
            modeLabel = "???";
        else if (mode==1)
            modeLabel = "Gain";
        else if (mode==2)
            modeLabel = "Mon";
        else if (mode==3)
            modeLabel = "Out vol";
        else
            modeLabel = "";



        float labelWidth = p.measureText(top32ChannelName);
        // Example: sw 90 and text 50 wide give leftPadding 20; text wider than sw gives a negative
        // value, so it runs past both edges.
        int leftPadding = (int)((sw - labelWidth)/2.0F);
        // Baselines step by padding plus half a row: rowY plus one, two and three such steps for
        // the three labels.
        c.drawText(top32ChannelName, this.left+this.padding+leftPadding, this.rowY + this.padding+this.itemHeight/2, p);

        labelWidth = p.measureText(bottomChannelName);
        leftPadding = (int)((sw - labelWidth)/2.0F);
        c.drawText(bottomChannelName, this.left+this.padding+leftPadding, this.rowY + (this.padding+this.itemHeight/2)*2, p);

        labelWidth = p.measureText(modeLabel);
        leftPadding = (int)((sw - labelWidth)/2.0F);
        c.drawText(modeLabel, this.left+this.padding+leftPadding, this.rowY + (this.padding+this.itemHeight/2)*3, p);

        // Leaves the shared Paint in non-antialiased stroke mode after this call.
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
    }

    public boolean onTouchEvent(int x, int y, int pid) {
        // Returns whether the stack reports the touch as inside one of its controls, and pid
        // identifies the pointer to the stack.
        boolean inside = this.controls.dispatchTouchDown(x, y, pid);
        return inside;
    }

    public void onDrag(int x, int y) {
        // Move and up events are forwarded without a pointer id.
        this.controls.dispatchTouchMove(x, y);
    }

    public void onRelease(int x, int y) {
        this.controls.dispatchTouchUp(x, y);
    }

    protected void drawContents(Canvas c, Paint p) {
        // Labels are drawn first so the controls paint over them.
        this.drawLabels(c, p);
        this.controls.drawItems(c, p);
    }
}
