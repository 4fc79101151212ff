/*
 * Draws the current choice of one parameter of an audio insert as a text label inside
 * AdvancedGraphicsViewer, and changes that choice through a list dialog. The insert is looked up
 * by id through AppUtils.playbackBinder each time it is needed, so draw shows nothing while there
 * is no binder. hitTest accepts points in touchRectangle, and onTouchDown opens the dialog.
 * Picking label i maps i evenly onto the parameter's min–max range, and draw maps the normalized
 * value back to the nearest label.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.Parm;

import java.util.ArrayList;

public class ToolbarOptionMenu implements TouchHandler {

    private AdvancedGraphicsViewer parent;
    private Rect rectangle;
    /**
     * Id passed to the audio server's getInsert. The insert itself is never cached.
     */
    private int insertId;
    /**
     * Hit area, kept separate from rectangle, which is used only for drawing.
     */
    private Rect touchRectangle;
    private int parameterIndex;
    private int color;
    private OnTrackClickListener listener;
    /**
     * One label per selectable value. Index 0 maps to the parameter's minimum and the last index
     * to its maximum, with even steps between.
     */
    private ArrayList<String> labels;
    private boolean drawRect ;

    ToolbarOptionMenu(AdvancedGraphicsViewer par, Rect rect, int id, Rect touchRect, int paramIndex, OnTrackClickListener l, ArrayList<String> labels_, boolean drawRect_) {
        this.parent = par;
        this.rectangle = rect;
        this.insertId = id;
        this.parameterIndex = paramIndex;
        this.touchRectangle = touchRect;
        this.listener = l;
        this.labels = labels_;
        this.drawRect = drawRect_;
        this.color = OverlayItem.ACCENT_COLOR;
    }

    /**
     * Returns null when there is no playback binder. draw checks for this; in the dialog, a null
     * makes the call throw inside the try, and the error is reported.
     */
    private Insert getInsert() {
        if (AppUtils.playbackBinder != null) {
            return AppUtils.playbackBinder.getAudioServer().getInsert(insertId);
        }

        return null;
    }


    @Override
    public boolean onTouchDown(int x, int y, int index) {
        CharSequence[] cs = labels.toArray(new CharSequence[labels.size()]);
        final Activity activity = (Activity) parent.getContext();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(activity.getString(StringResources.stringLowC3));

        dialogBuilder.setItems(cs, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    Parm p = getInsert().getParms().get(parameterIndex);
                    double lowest, range;
                    double normalized;
                    if (getInsert().getParameterType(parameterIndex) == 0) {
                        // With 3 labels, picking index 1 gives normalized 0.5; for min 0 and max
                        // 10 the value set is 0 + 0.5 × 10 = 5.
                        normalized = (double) which / (double) (labels.size() - 1);
                        lowest = p.getMin();
                        range = p.getMax() - p.getMin();
                    } else {
                        normalized = (double) which / (double) (labels.size() - 1);
                        lowest = p.getMin();
                        range = p.getMax() - p.getMin();
                    }

                    double value = lowest + normalized * range;
                    p.setValueWithFlags3(value, true, false, true);

                    // Redraws the viewer so the label shows the new value before the listener is
                    // told the chosen index.
                    invalidateView();

                    if (listener != null) {
                        listener.onPositionChanged(which);
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in OnActionDown TB_OptionMenu", ex, true);
                }
            }
        });
        AlertDialog d = dialogBuilder.create();
        d.show();

        return true;
    }

    @Override
    public boolean onTouchDrag(int x, int y) {
        // Every point is accepted; touchRectangle is checked only by hitTest.
        return true;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        return true;
    }

    @Override
    public boolean hitTest(int x, int y) {
        if (touchRectangle.contains(x, y)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTap() {

    }


    @Override
    public void draw(Canvas canvas, Paint paint, Rect visibleArea) {
        if (getInsert() == null)
            return;

        // Skips drawing when rectangle lies wholly outside the visible area.
        if (visibleArea.contains(rectangle) || Rect.intersects(visibleArea, rectangle)) {

            if (drawRect) {
                // The outline uses the same colour at half its alpha; for example, alpha 255
                // shifted right by one becomes 127.
                paint.setColor(Color.argb(Color.alpha(color) >> 1, Color.red(color), Color.green(color), Color.blue(color)));
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(rectangle, paint);
            }

            paint.setColor(color);
            paint.setAntiAlias(true);

            // Rounds to the nearest label. With 3 labels, 0.6 gives 0.6 × 2 + 0.5 = 1.7, which the
            // int cast turns into index 1.
            int index = (int) (getInsert().getParms().get(parameterIndex).getValueNormalized() * (double) (labels.size() - 1) + 0.5);

            String label;
            // An index past the end, which needs a normalized value more than half a step above 1,
            // falls back to the insert's own label text.
            if (index < labels.size())
                label = labels.get(index);
            else
            {
                Logger.logError("STRANGE!");
                label = getInsert().getCurrentValueLabel(parameterIndex);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(AdvancedGraphicsViewer.dpToPx(13.0F));
            // The text is centred horizontally and sits 4 dp above the bottom edge.
            canvas.drawText(label, rectangle.centerX(), rectangle.bottom - AdvancedGraphicsViewer.dpToPx(4.0F), paint);

            // Resets the passed-in Paint so that later drawing with it starts from left alignment,
            // no anti-aliasing and black.
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(false);
            paint.setColor(Color.rgb(0, 0, 0));

        }
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    public void invalidateView() {
        parent.invalidate();
    }

    void setParameterIndex(int value) {
        // This changes which parameter is shown and edited; labels is left as it was.
        parameterIndex = value;
    }

    public void setColor(int color) {
        // Replaces OverlayItem.ACCENT_COLOR, the colour set in the constructor.
        this.color = color;
    }

}
