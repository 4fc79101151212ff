/*
 * A dialog preference that shows a message, a large value label and a seek bar built in code,
 * configured from android-namespace XML attributes including min and max. Startup, dialog creation
 * and binding follow the same order as SeekBarPreference: the initial progress is taken first,
 * then restored from storage when the views are made, then applied again at bind time. Unlike that
 * class, the label shows the progress without any offset. The lower bound is applied to the bar
 * only on Android O and later. Each bar change is stored immediately, logged through Logger and
 * passed to the change listener.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference2 extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueView;
    private TextView messageView;
    private Context context;

    private String dialogMessage, suffix;
    /**
     * min defaults to 0. On releases before O the bar ignores it and starts at 0.
     */
    private int defaultValue, max, min = 0, progress =0;


    public SeekBarPreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android", "key");

        dialogMessage = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android","dialogMessage");

        suffix = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android","text");

        defaultValue = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android","defaultValue", 0);

        // Read from the android "min" attribute, falling back to 0 when it is absent.
        min = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android","min", 0);

        max = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android","max", 100);

    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // SeekBar.setMin exists only from API 26, so older devices skip it to avoid a
        // missing-method error.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            seekBar.setMin(min);
        }
        // Order is min, then max, then progress so the progress is clamped into the final range;
        // with min 10, max 50 and progress 30 it stays 30.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);

        messageView = new TextView(context);
        if (dialogMessage != null)
            messageView.setText(dialogMessage);
        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The stored value is reloaded on each creation, so a reopened dialog shows the last saved
        // position, with defaultValue as the fallback.
        if (shouldPersist())
            progress = getPersistedInt(defaultValue);

        // The same guarded bound, max and progress order as onBindDialogView, applied to the newly
        // built bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            seekBar.setMin(min);
        }
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        return layout;
    }

    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {
        // The label shows the bar value directly; once setMin has applied, it already lies in
        // [min, max], for example 10..50.
        String t = String.valueOf(newProgress);
        valueView.setText(suffix == null ? t : t.concat(suffix));
        // The value is stored on every change, including ones caused by setProgress during
        // creation or binding, not on dialog close.
        if (shouldPersist())
            persistInt(newProgress);
        Logger.logVerbose("persist " + newProgress);
        callChangeListener(new Integer(newProgress));
    }

    public void onStartTrackingTouch(SeekBar seek) {}
    public void onStopTrackingTouch(SeekBar seek) {}

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore, the stored int is used with the XML default as fallback, or 0 when not
        // persisting; otherwise the supplied default object is used as an Integer.
        super.onSetInitialValue(restore, defaultValue); if (restore)
            progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            progress = (Integer)defaultValue;

        Logger.logVerbose("Restore " + progress);
    }
}
