/*
 * Touch overlay that shows a vertical window of mixer channel strips, each stripSpan pixels tall.
 * rebuildStrips reads every volume controller from the audio server and clamps scrollOffset. It
 * then creates strips only for controllers that have volume, up to the number of rows that fit,
 * pairing each with a neighbouring "Left"/"Right" sub unit that shares its ID. On touch down, the
 * row is found from y. If the strip takes the touch it becomes active and gets the later moves and
 * the release. Otherwise the gesture scrolls the window by one unit per stripSpan pixels dragged.
 * Each scroll step and refresh rebuilds the strips and invalidates the MixerGfxView so drawOverlay
 * repaints.
 */
package com.talridex.usbaudioplayershared;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.talridex.usbplayernative.IVolumeController;
import com.talridex.usbplayernative.IVolumeControllerVector;

import java.util.ArrayList;

// This is the area where the faders/gauges are shown
public class HardwareMixerDisplay implements ViewOverlayTouchHandler {
    /**
     * Ordered top to bottom, so a strip's list index is also its row number.
     */
    private final ArrayList<MixerChannelStrip> strips = new ArrayList<>();
    MixerFragment mixerFragment;
    /**
     * Index of the strip that took the current touch, or -1 when none did.
     */
    int activeStrip = -1;
    private boolean scrolling = false;
    /**
     * y of the previous move event while scrolling, used to compute each move's delta.
     */
    private int anchorY = -1;
    /**
     * Drag distance accumulated since the last one-unit scroll step.
     */
    private int scrollRemainder = 0;
    private final int containerSize;
    private final int stripSize;
    private final int stripSpan;
    private int scrollOffset;
    private int visibleCount;
    public HardwareMixerDisplay(int containerSize, int stripSize, MixerFragment mixerFragment) {
        this.containerSize = containerSize;
        this.stripSize = stripSize;
        this.mixerFragment = mixerFragment;
        // Row height, used to turn a y coordinate into a row and a row into a y position.
        this.stripSpan = MixerChannelStrip.getPreferredHeight();
        this.scrollOffset = 0;
    }

    /**
     * position is the strip's y offset in pixels, row number times stripSpan.
     */
    private MixerChannelStrip createStrip(IVolumeController controller, int position, IVolumeController subUnitController) {
        MixerGfxView mixerView = this.mixerFragment.getView().findViewById(ResourceIds.mixerGfxView);
        return new MixerChannelStrip(mixerView.getParentLayout(), position, 0, this.stripSize, controller, MixerChannelStrip.getPreferredHeight(), subUnitController, mixerFragment);
    }

    private int visibleStripCount(IVolumeControllerVector units) {
        // The smaller of the unit count and the number of whole rows that fit: for example,
        // containerSize 1000 and stripSpan 300 give 3 rows, and 2 units give 2.
        return units.size() < containerSize / stripSpan ? units.size() : containerSize / stripSpan;
    }

    @Override
    public boolean onTouchMove(int y, int x, long event) {
        if (scrolling) {
            int dy = y - anchorY;
            scrollRemainder += dy;
            anchorY = y;
            // Example with stripSpan 300: moves of 120, 120 and 90 reach 330, so offset drops by
            // one and the remainder resets to 0, discarding the extra 30.
            if (scrollRemainder >= stripSpan) {
                // scrolled up one unit
                scrollRemainder = 0;
                if (scrollOffset > 0)
                    scrollOffset--;
                refresh();
            } else if (scrollRemainder <= -stripSpan) {
                // scrolled down one unit
                scrollRemainder = 0;
                IVolumeControllerVector units = AppUtils.playbackBinder.getAudioServer().getAllVolumeControllers();

                visibleCount  = visibleStripCount(units);
                scrollOffset ++;
                // Keeps the window inside the list: with 10 units and 3 visible rows the offset
                // stops at 7.
                if (scrollOffset + visibleCount >= units.size())
                    scrollOffset = units.size() - visibleCount;
                refresh();
            }
            return true;
        }

        int activeU = activeStrip;
        if (activeU == -1)
            return false;
        // Subtracting the active strip's offset gives the position relative to that strip.
        int stripY = y - activeU * stripSpan;

        strips.get(activeU).onDrag(stripY, x);
        return true;
    }

    @Override
    public void drawOverlay(Canvas canvas, Paint paint) {
        // draw each unit name and value
        for (int i = 0; i < strips.size(); i++) {
            strips.get(i).drawContents(canvas, paint);
        }

        // With no strips at all, a message is drawn instead of faders.
        if (strips.size() == 0)
        {
            paint.setColor(ErrorReporter.colorPalette[2]);
            paint.setTextSize(MixerGfxView.dpToPx(20));
            paint.setAntiAlias(true); // Enabling anti-aliasing
            canvas.drawText(mixerFragment.getString(StringResources.noMixerControls), 20, 100, paint);
            paint.setAntiAlias(false); // Disabling anti-aliasing
        }
    }


    @Override
    public boolean onTouchUp(int y, int x, long event) {
        int activeU = activeStrip;
        if (activeU >= 0 && activeU < strips.size()) {
            // The modulo gives the position within whichever row y falls in; the release is always
            // consumed and both touch modes are reset.
            int stripY = y % stripSpan;
            strips.get(activeStrip).onRelease(stripY, x);
        }
        scrolling = false;
        activeStrip = -1;

            return true;


    }

    @Override
    public boolean onTouchDown(int y, int x, int pointerId, long event) {
        // Integer division picks the row: for y 650 and stripSpan 300 the row is 2 and stripY is
        // 50. Touches below the last strip are ignored, and the method returns false either way.
        int activeU = y / stripSpan;
        if (activeU < strips.size()) {
            int stripY = y % stripSpan;
            if (!strips.get(activeU).onTouchEvent(stripY, x, pointerId)) {
                // wasn't eaten; scroll instead
                scrolling = true;
                anchorY = y;
                scrollRemainder = 0;
            } else {
                // eaten
                activeStrip = activeU;
            }
        }
        return false;
    }

    public void rebuildStrips() {
        try
        {
            // Without a binder or audio server the current strips stay as they are.
            if (AppUtils.playbackBinder == null || AppUtils.playbackBinder.getAudioServer() == null)
                return;

            strips.clear();

            IVolumeControllerVector units = AppUtils.playbackBinder.getAudioServer().getAllVolumeControllers();

            visibleCount = visibleStripCount(units);
            // Pulls the offset back when the list has shrunk: for example, 5 units with 3 visible
            // rows turn an offset of 4 into 2.
            if (scrollOffset + visibleCount >= units.size())
                scrollOffset = units.size() - visibleCount;

            int currentPosition = 0;
            // Controllers without volume take no row, so the rows may cover more than visibleCount
            // controllers.
            for (int i = 0; i + scrollOffset < units.size(); i++) {
                // Find matching left/right sub units
                int unitIndex = i + scrollOffset;
                if (units.get(unitIndex) != null)
                {
                    if (units.get(unitIndex).hasVolume())
                    {
                        IVolumeController localSubUnit = null;
                        // The right neighbour is checked second, so if both neighbours match, the
                        // "Right" unit becomes the sub unit.
                        if (unitIndex > 0) {
                            if (units.get(unitIndex - 1).getID() == units.get(unitIndex).getID()) {
                                if (units.get(unitIndex - 1).getName().contentEquals("Left"))
                                    localSubUnit = units.get(unitIndex-1);
                            }
                        }

                        if (unitIndex + 1 < units.size()) {
                            if (units.get(unitIndex + 1).getID() == units.get(unitIndex).getID()) {
                                if (units.get(unitIndex + 1).getName().contentEquals("Right"))
                                    localSubUnit = units.get(unitIndex+1);
                            }
                        }

                        strips.add(createStrip(units.get(unitIndex), currentPosition * stripSpan, localSubUnit));

                        currentPosition++;
                        // Stops as soon as every visible row has a strip.
                        if (currentPosition >= visibleCount)
                            break;
                    }
                }
                else
                {
                    Log.e("Mixer","Unit was null!");
                }
            }

        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(mixerFragment.getActivity(), "in createChannelGUIs", e, true);
        }

    }

    public void refresh() {
        // The view is rebuilt first and then invalidated, so the redraw shows the new strips.
        rebuildStrips();
        MixerGfxView mixerView = mixerFragment.getView().findViewById(ResourceIds.mixerGfxView);
        mixerView.invalidate();
    }
}
