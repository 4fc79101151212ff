/*
 * Draws one vertical equalizer slider and turns touches on it into a gain setting on the playback
 * service. Gain is held in hundredths of a decibel from -1200 to 1200. drawAtGain maps the
 * service's value to a pixel offset, and applyLevel maps a touch offset back, so the top of the
 * track is +12 dB and the bottom -12 dB. drawBand records where the knob was last painted, and
 * updateFromTouch uses that to keep the grab point during a drag. A second touch within 500 ms
 * opens a menu to reset the band, reset all bands, or type a value. Band -1 is read through
 * getEqVolume and written through setBalance.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

public class EQBandSlider {
	/**
	 * dragOffset is the distance from the knob top to where the finger grabbed it; it is set on
	 * touch down and reused on every move so the grab point stays fixed.
	 */
	private int sliderHeight = 0, dragOffset = 0;	
	
	/**
	 * Gain bounds in hundredths of a dB; the service works in dB, so values are multiplied or
	 * divided by 100 where they cross to it.
	 */
	private final int minGain = -1200;
	private final int maxGain = 1200;

	// graphical stuff
	private final int left;
    private final int width;
	private final int height;
	private final int top;
    private final int bottom;
	
	private WeakReference<MediaPlaybackService.LocalBinder> serviceRef;
    private final int band;
    private final int bitmapHeight;

    /**
     * Knob top relative to the slider top, refreshed on each drawBand call, so hit-testing on
     * touch down uses the position from the last draw.
     */
    private int knobOffset = 0;

    private boolean dragging = false;

    private final int topLimit;
    EQGfxView gfxView;
    RectF bounds = new RectF();

    /**
     * Time of the previous touch down, seeded at construction, so even the first touch opens the
     * menu if it comes within 500 ms of creation.
     */
    private long lastTouchTime;
	
	// construct element
	EQBandSlider(int Width, int Left, int Top, int Bottom, WeakReference<MediaPlaybackService.LocalBinder> serviceRef, int Band,
                 EQGfxView gfxView) {
		left = Left;
		width = Width;
		this.serviceRef = serviceRef;
		band = Band;
		top = Top;
        bottom = Bottom;

		height = bottom - top;
        // Knob height is read once from the shared bitmap and serves as the knob's hit-area height
        // in updateFromTouch.
        bitmapHeight = ImageProvider.getInstance().placeholderBitmap.getHeight();

		resetSliderHeight();
        topLimit = Top;
        lastTouchTime = System.currentTimeMillis();
        this.gfxView = gfxView;
	}
	
	private void resetSliderHeight() {
		sliderHeight = height;
	}
	
	private void drawAtGain(Canvas canvas, Paint canvasPaint, int gain) {
		// Linear map of gain onto the track: with sliderHeight 240 and gain 0, (0+1200)/2400*240 =
		// 120, so h = 240-120 = 120; gain 1200 gives h = 0, the top.
		int y_decibels = (int)((gain - minGain) / ((double)(maxGain-minGain)) * sliderHeight);
		drawBand(canvas, canvasPaint, sliderHeight - y_decibels);
	}	

    private void invalidateView() {
        gfxView.invalidate();
    }

	public boolean onTouchDown(int x, int y, int parentViewLeft) {
	    if (y < topLimit) {
	    	return false;
	    }
	    
		if (x > 0) {
            long timeSpan = (System.currentTimeMillis() - lastTouchTime);
            // The time is updated even when the menu opens, so a third quick touch opens the menu
            // again rather than starting a drag.
            lastTouchTime = System.currentTimeMillis();
            if (timeSpan < 500) { // a second touch within 500 ms opens the menu
                showPopupMenu();
                return true;
            } else {
                updateFromTouch(x, y, false, parentViewLeft);
                // Since y >= topLimit was checked above, updateFromTouch always sets dragging
                // here, so the caller gets true and keeps sending move events.
                return dragging;
            }
		}
		
		return false;
	}

	public boolean onTouchMove(int x, int y) {
		if (dragging) {
			updateFromTouch(x, y, true, 0);
			return true;
		}
		
		return false;
	}

	public boolean onTouchUp(int x, int y) {
		// Always returns true and ends any drag, even for a touch that never started one.
		dragging = false;
		return true;
	}

	void drawBand(Canvas canvas, Paint canvasPaint, int h) {
        // Stores the knob top plus 5 dp for the next touch down's hit test.
        knobOffset = h+EQGfxView.dpToPx(5);

		canvasPaint.setColor(Color.rgb(25, 25, 25));
        // The track is a 6 dp wide rounded bar centered in the slider's width, running from top to
        // bottom.
        bounds.left = left + width/2 - EQGfxView.dpToPx(3);
        bounds.top = top;
        bounds.right = bounds.left + 2*EQGfxView.dpToPx(3);
        bounds.bottom = bottom;
        canvasPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, EQGfxView.dpToPx(3), EQGfxView.dpToPx(3), canvasPaint);

        canvasPaint.setStyle(Paint.Style.STROKE);
		// draw knob
		if (ImageProvider.getInstance().placeholderBitmap.getWidth() <= width)
		    canvas.drawBitmap(ImageProvider.getInstance().placeholderBitmap, left + (width - ImageProvider.getInstance().placeholderBitmap.getWidth())/2,top + h - ImageProvider.getInstance().placeholderBitmap.getHeight()/2, canvasPaint);
		else {
            // A bitmap wider than the slider is scaled into a box from 14 dp left of the slider to
            // 12 dp past its right edge, with its top at the knob offset instead of centered on it
            // as in the narrow case.
            final int yPos = topLimit + h;
            Rect src = new Rect(0,0,ImageProvider.getInstance().placeholderBitmap.getWidth(), ImageProvider.getInstance().placeholderBitmap.getHeight());
            Rect dst = new Rect(left + EQGfxView.dpToPx(6) - EQGfxView.dpToPx(20), yPos,
                    left + width - EQGfxView.dpToPx(6) + EQGfxView.dpToPx(18), yPos + ImageProvider.getInstance().placeholderBitmap.getHeight());
            canvas.drawBitmap(ImageProvider.getInstance().placeholderBitmap, src, dst, canvasPaint);
        }
	}

    void updateFromTouch(int x, int y, boolean dragTouchMove, int parentViewLeft) {
        // Offsets are measured from the slider top, matching knobOffset and applyLevel.
        int offset = y - topLimit;
        
        // handle drag
        if (!dragTouchMove && offset >= 0)
        {
            // do we have the start of a drag?
            if (offset < 0 || offset < knobOffset || offset >= knobOffset + bitmapHeight) {
                // A touch outside the knob's span uses half the knob height as the grab point; a
                // touch on the knob keeps its exact distance from the knob top.
                dragOffset = (bitmapHeight / 2);
            } else {
                dragOffset = offset - knobOffset;
            }

            applyLevel(offset - dragOffset);
            dragging = true;
        } else {
            // A touch down with a negative offset lands here and returns without changing the
            // level or redrawing.
            if (!dragTouchMove)
                return;

            applyLevel(offset - dragOffset);
            dragging = true;
        }
        invalidateView();
    }

	/**
	 * draws the band on the corresponding canvas object
	 * @param canvas
	 */
	public void draw(Canvas canvas, Paint canvasPaint) {

		try {
            if (band >= 0) {
                // The service reports gain in dB, and multiplying by 100 converts to the slider's
                // hundredths. If the weak reference was cleared, get() returns null and the
                // resulting exception is caught and printed, so nothing is drawn.
                float gain = serviceRef.get().getEqGain(band);
                drawAtGain(canvas, canvasPaint, (int) (gain * 100));
            }
            else if (band == -1)
            {
                float speed = serviceRef.get().getEqVolume();

                drawAtGain(canvas, canvasPaint, (int)(speed * 100));
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setServiceRef(WeakReference<MediaPlaybackService.LocalBinder> serviceRef) {
		this.serviceRef = serviceRef;
	}

    void showPopupMenu()
    {
        final CharSequence[] items = { EqualizerFragment.getInstance().getString(StringIds.resetBand), EqualizerFragment.getInstance().getString(StringIds.resetAllBands), EqualizerFragment.getInstance().getString(StringIds.enterValue)};

        AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerFragment.getInstance().getContext());
        builder.setTitle(EqualizerFragment.getInstance().getString(StringIds.bandOptions));
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    // Item indexes follow the items array: 0 resets this band to 0, 1 resets every
                    // band, 2 asks for a value.
                    if (item == 0) {
                        if (band >= 0) {
                            serviceRef.get().setEqGain(band, 0);
                        } else if (band == -1)
                        {
                            serviceRef.get().setBalance(0);
                        }
                        if (gfxView != null)
                            gfxView.clearPresetName();
                        invalidateView();
                    } else if (item == 1) {
                        if (gfxView != null)
                            gfxView.resetEqualizer();
                    } else if (item == 2) {
                        float currLevel = 0;
                        if (band >= 0) {
                            currLevel = serviceRef.get().getEqGain(band);
                        } else if (band == -1)
                        {
                            currLevel = serviceRef.get().getEqVolume();
                        }

                        final float min = -12.0f;
                        final float max = 12.0f;
						String title = String.format(EqualizerFragment.getInstance().getString(StringIds.enterValueRange),min,max);

                        ErrorReporter.showNumberInputDialog(gfxView.getContext(), title, currLevel, new ValueCallback() {

                            @Override
                            public void onValue(double value) {
                                // Typed values are clamped to the -12..12 range shown in the
                                // dialog title; for example 15.5 becomes 12.
                                if (value > max)
                                    value = max;
                                else if (value < min)
                                    value = min;

                                if (band >= 0)
                                    serviceRef.get().setEqGain(band, (float)value);
                                else if (band == -1)
                                {
                                    serviceRef.get().setBalance((float)value);
                                }

                                invalidateView();
                            }
                        });
                    }
                } catch (Exception e)
                {
                    Progress
                            .appendErrorLog("Exception in onClick popup menu EQ "
                                    + e);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void applyLevel(int y) {
		// Clamping holds drags above or below the track at the end values.
		if (y < 0)
			y = 0;
		else if (y > sliderHeight)
			y = sliderHeight;

		// Inverse of drawAtGain: with sliderHeight 240 and y 60, 180/240*2400 = 1800, minus 1200
		// gives 600, sent as 6.0 dB. The int cast truncates before minGain is added.
		int decibels = (int) ((sliderHeight - y) / ((double)sliderHeight) * (maxGain - minGain)) + minGain;
		try {
            if (band >= 0)
			    serviceRef.get().setEqGain(band, decibels / 100.0f);
            else if (band == -1)
            {
                serviceRef.get().setBalance(decibels / 100.0f);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
