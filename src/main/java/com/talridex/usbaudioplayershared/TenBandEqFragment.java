/*
 * Drives the equalizer screen: a RecyclerView of band rows whose text fields, switch and spinner
 * write straight into the parameter vector of the active Insert. The active Insert is insert 2
 * when the audio server's ten-band flag is set and insert 0 otherwise. Each band owns six
 * consecutive parameters, so every row handler computes its index as adapter position times six
 * plus a fixed offset. Edits flow from row widgets into the Insert and on to TB_EQViewer, while
 * the viewer's update callback makes the adapter rebind rows. storeSettings copies both inserts
 * into shared preferences on stop and before preset import or export.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.Insert;
import com.talridex.usbplayernative.Parm;
import com.talridex.usbplayernative.ParmVector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uses the inherited service field, which onStop sets to null. Almost every handler therefore
 * checks service before touching the audio server, and onServiceBound re-reads all state once a
 * new binding exists.
 */
public class TenBandEqFragment extends ServiceFragment {
    /** Save the rootview so we can revert to it later */
    private View tenBandEqView = null;

    /**
     * Graphical view of insert 0. It is looked up in onViewCreated and only resynchronized while
     * the ten-band flag is off. It is activated through activateInsert once both the enter
     * transition and the service binding have happened.
     */
    private TB_EQViewer eqViewer;
    /**
     * Row list. onViewCreated attaches the adapter to it, and setViewerMode re-anchors it below
     * either the ten-band panel or the viewer.
     */
    private RecyclerView bandList;
    /**
     * Created only when the band list exists in the layout, so every use below checks it for null.
     */
    private BandAdapter bandAdapter;
    /**
     * Output-level field. The meter loop, the preset loader and onServiceBound write the label of
     * parameter 37 or 61 into it, and its own watcher writes typed values back to that parameter.
     */
    private EditText levelText = null;

    /**
     * Menu kept from onCreateOptionsMenu so later events can update check marks and the power
     * icon; it stays null until the menu has been created.
     */
    private Menu optionsMenu;

    /**
     * Set once activateInsert has run, so whichever of onTransitionEnd and onServiceBound comes
     * second does not call it again.
     */
    private boolean animationDone    = false;
    /**
     * Set when the shared-element enter transition ends; onServiceBound calls activateInsert
     * itself only if this is already true.
     */
    private boolean transitionDone   = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * schedules meterRunnable and is cleared by stopMeterUpdates.
     */
    private final Handler  m_handler = new Handler();

    // -------------------------------------------------------------------------
    // Conversion helper

    /**
     * Convert a user-entered text value to a 0.0–1.0 param-space value.
     */
    private double textToParamValue(Insert insert, int paramIdx, double userVal, double scaleX) {
        // Clamps userVal into the range reported by getParameterMinMaxFloat, maps it linearly to
        // 0..1, then raises it to the power 1/scaleX. With a range of 0 to 10 and input 8, scaleX
        // 1.0 returns 0.8, while scaleX 3.0 returns the cube root of 0.8, about 0.928. An input of
        // 15 clamps to 10 and returns 1.0 either way.
        float[] min = {0.0f};
        float[] max = {1.0f};
        // The one-element arrays act as out-parameters; their starting values of 0 and 1 remain if
        // the call does not fill them.
        insert.getParameterMinMaxFloat(paramIdx, min, max);
        // Clamping before normalizing keeps out-of-range typed values from producing a fraction
        // below 0 or above 1.
        if (userVal < min[0]) userVal = min[0];
        else if (userVal > max[0]) userVal = max[0];
        double normalized = (userVal - min[0]) / (max[0] - min[0]);
        // The exponent bends the curve. scaleX 3 is used for frequency and Q, and scaleX 1 for
        // gain, level and the spinner, which keeps those linear. Example: a normalized 0.125 with
        // scaleX 3 gives 0.5.
        double scaled = Math.pow(normalized, 1.0 / scaleX);
        if (scaled < 0.0) scaled = 0.0;
        else if (scaled > 1.0) scaled = 1.0;
        return scaled;
    }

    // -------------------------------------------------------------------------
    // Band row adapter

    private class BandAdapter extends RecyclerView.Adapter<BandAdapter.BandViewHolder> {

        /**
         * Binds the six widgets of one band row and installs its listeners once per holder. Each
         * listener reads getAdapterPosition at event time rather than capturing a position, so a
         * recycled row always addresses the band it currently shows.
         */
        class BandViewHolder extends RecyclerView.ViewHolder {
            final TextView            bandIndexText;
            final Switch              enabledSwitch;
            final AppCompatSpinner gainSpinner;
            final EditText            freqEdit;
            final EditText            gainEdit;
            final EditText            qEdit;

            BandViewHolder(View v) {
                super(v);
                // All six ids come from ResourceIds, so the row layout must contain each of them.
                bandIndexText = v.findViewById(ResourceIds.bandIndexText);
                enabledSwitch = v.findViewById(ResourceIds.bandEnabledSwitch);
                gainSpinner   = v.findViewById(ResourceIds.bandSpinner);
                freqEdit      = v.findViewById(ResourceIds.bandFreqEdit);
                gainEdit      = v.findViewById(ResourceIds.bandGainEdit);
                qEdit         = v.findViewById(ResourceIds.bandQEdit);

                // Spinner entries come from the gainValues array. The selected position itself is
                // the value written to the parameter, so the entry at position n stands for value
                // n in the parameter's range.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), ArrayIds.gainValues,
                        LayoutIds2.spinnerItemLayout);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // setDropDownViewTheme exists only from API 23, hence the version check; older
                // devices keep the adapter's default drop-down theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    adapter.setDropDownViewTheme(getActivity().getTheme());
                }
                gainSpinner.setAdapter(adapter);

                // Fires both on a user choice and when onBindViewHolder calls setSelection, so the
                // handler compares against the stored value before writing.
                gainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        try {
                            if (service != null) {
                                // Picks insert 0, then switches to insert 2 when the ten-band flag
                                // is set. Every handler below repeats this choice, so a mode
                                // change takes effect on the next event without rebinding
                                // listeners.
                                Insert insert = service.getAudioServer().getInsert(0);
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10())
                                    insert = service.getAudioServer().getInsert(2);
                                if (insert != null) {
                                    if (pos >= 0) { // valid position
                                        // getAdapterPosition returns RecyclerView.NO_POSITION (-1)
                                        // while the holder is detached or pending layout; the
                                        // check drops the event instead of writing to a negative
                                        // parameter index.
                                        final int dynPos = getAdapterPosition();
                                        if (dynPos < 0) return;

                                        final ParmVector parmVector = insert.getParms();
                                        // Offset 4 of the band's six-parameter block; band 3
                                        // (position 2) uses index 16.
                                        int gainIdx = dynPos * 6 + 4;

                                        final Parm gainParm = parmVector.get(gainIdx);

                                        // Reads the stored fraction and maps it back to display
                                        // units exactly as onBindViewHolder does, so both sides
                                        // agree on the integer.
                                        double valNormalized = parmVector.get(gainIdx).getValueNormalized();
                                        float[] min = {0.0f};
                                        float[] max = {1.0f};
                                        insert.getParameterMinMaxFloat(gainIdx, min, max);
                                        // Rebuilds the integer the spinner shows. With a range of
                                        // 0 to 4 and a normalized value of 0.5, 0 + 0.5 * 4 + 0.5
                                        // = 2.5, which truncates to 2. Adding 0.5 before the cast
                                        // rounds non-negative values to the nearest integer.
                                        int oldIntVal = (int) (min[0] + valNormalized * (max[0] - min[0]) + 0.5);

                                        // Only a differing position is written, which stops the
                                        // setSelection call in onBindViewHolder from echoing the
                                        // same value back into the Insert.
                                        if (oldIntVal != pos) {
                                            double minD = gainParm.getMin();
                                            double maxD = gainParm.getMax();
                                            // The spinner position is taken as a value in the
                                            // getParameterMinMaxFloat range, the same units as the
                                            // read above, and is normalized linearly to 0..1 for
                                            // setValue.
                                            double newVal = textToParamValue(insert, gainIdx, pos, 1.0);
                                            parmVector.get(gainIdx).setValue(newVal);

                                            // The viewer is hidden in ten-band mode and mirrors
                                            // insert 0, so it is only resynchronized when the flag
                                            // is off.
                                            if (eqViewer != null) { // Keep the visualizer in sync
                                                if (!service.getAudioServer().getUseEQ10())
                                                    eqViewer.syncControlsFromInsert(insert);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final Exception err) {
                            // Any failure, including a missing audio server, is logged, and the
                            // spinner keeps showing the new selection.
                            Progress.logE("onItemSelected TBEQ", err);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // Do nothing
                    }
                });

                // Offset 2 of each block holds the on/off flag. It reads as on when its normalized
                // value exceeds 0.5 and is written as exactly 1.0 or 0.0.
                enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (service != null) {
                                Insert insert = service.getAudioServer().getInsert(0);
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10())
                                    insert = service.getAudioServer().getInsert(2);
                                if (insert != null) {
                                    final int dynPos = getAdapterPosition();
                                    if (dynPos < 0) return;

                                    final ParmVector parmVector = insert.getParms();
                                    int valIdx     = dynPos * 6 + 2;
                                    // Band 1 (position 0) uses index 2, and band 10 (position 9)
                                    // uses index 56.
                                    boolean oldVal = parmVector.get(valIdx).getValueNormalized() > 0.5;

                                    // Skipping equal states keeps the setChecked call in
                                    // onBindViewHolder from triggering a redundant write.
                                    if (oldVal != isChecked) {
                                        final double newVal = isChecked ? 1.0 : 0.0;
                                        parmVector.get(valIdx).setValue(newVal);

                                        if (eqViewer != null) { // Keep the visualizer in sync
                                            if (!service.getAudioServer().getUseEQ10())
                                                eqViewer.syncControlsFromInsert(insert);
                                        }
                                    }
                                }
                            }
                        } catch (final Exception err) {
                            Progress.logE("onCheckedChanged TBEQ", err);
                        }
                    }
                });

                // Frequency field of a band, offset 0 of its block. Typed text is parsed as a
                // number in the parameter's display range and mapped with scaleX 3.
                freqEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Adjust-pan mode pans the window so the focused field stays visible above
                        // the soft keyboard instead of resizing the layout; every editable field
                        // sets it again before an edit.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (service != null) {
                                Insert insert = service.getAudioServer().getInsert(0);
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10()) {
                                    insert = service.getAudioServer().getInsert(2);
                                }

                                if (insert != null) {
                                    final int dynPos = getAdapterPosition();
                                    if (dynPos < 0) return;

                                    // Band 5 (position 4) uses index 24.
                                    int freqIdx = dynPos * 6;
                                    // getCurrentValueLabel gives the text the Insert currently
                                    // displays for this parameter.
                                    String freqLabel = insert.getCurrentValueLabel(freqIdx);
                                    String freqStr = s.toString();
                                    // Returning when the text equals the current label stops
                                    // onBindViewHolder's setText from writing the value straight
                                    // back. Empty text returns too, so clearing a field before
                                    // typing leaves the parameter unchanged.
                                    if (freqLabel.compareTo(freqStr) == 0 || (s.length() <= 0))
                                        return;

                                    final ParmVector parmVector = insert.getParms();
                                    // Text that is not a number throws NumberFormatException here;
                                    // the catch below logs it and the parameter keeps its previous
                                    // value.
                                    double userFreq = Double.parseDouble(freqStr);
                                    // With a hypothetical range of 20 to 20020, typing 2520
                                    // normalizes to 0.125, and scaleX 3 stores 0.5.
                                    double scaledNormalized = textToParamValue(insert, freqIdx, userFreq, 3.0);

                                    parmVector.get(freqIdx).setValue(scaledNormalized);
                                    if (eqViewer != null) { // Keep the visualizer in sync
                                        if (!service.getAudioServer().getUseEQ10())
                                            eqViewer.syncControlsFromInsert(insert);
                                    }
                                }
                            }
                        } catch (final Exception err) {
                            Progress.logE("onTextChanged TBEQ", err);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Do nothing
                    }
                });

                // Gain field, offset 1 of the block, mapped linearly with scaleX 1.0 behind the
                // same label and empty-text guards as the frequency field.
                gainEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (service != null) {
                                Insert insert = service.getAudioServer().getInsert(0);
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10())
                                    insert = service.getAudioServer().getInsert(2);

                                if (insert != null) {
                                    final int dynPos = getAdapterPosition();
                                    if (dynPos < 0) return;

                                    // Band 2 (position 1) uses index 7.
                                    int gainIdx = dynPos * 6 + 1;
                                    String gainLabel = insert.getCurrentValueLabel(gainIdx);
                                    String gainStr = s.toString();
                                    if (gainLabel.compareTo(gainStr) == 0 || (s.length() <= 0))
                                        return;

                                    final ParmVector parmVector = insert.getParms();
                                    double userGain = Double.parseDouble(gainStr);
                                    // Linear example with a hypothetical range of -12 to 12:
                                    // typing 6 gives (6 + 12) / 24 = 0.75.
                                    double scaledNormalized = textToParamValue(insert, gainIdx, userGain, 1.0);

                                    parmVector.get(gainIdx).setValue(scaledNormalized);
                                    if (eqViewer != null) { // Keep the visualizer in sync
                                        if (!service.getAudioServer().getUseEQ10())
                                            eqViewer.syncControlsFromInsert(insert);
                                    }
                                }
                            }
                        } catch (final Exception err) {
                            Progress.logE("onTextChanged TBEQ", err);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Do nothing
                    }
                });

                // Q field, offset 3 of the block, mapped with the same cube-root curve as
                // frequency, so the lower part of the range takes up more of the 0..1 span.
                qEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (service != null) {
                                Insert insert = service.getAudioServer().getInsert(0);
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10())
                                    insert = service.getAudioServer().getInsert(2);

                                if (insert != null) {
                                    final int dynPos = getAdapterPosition();
                                    if (dynPos < 0) return;

                                    // Band 4 (position 3) uses index 21.
                                    int qIdx = dynPos * 6 + 3;
                                    String qLabel = insert.getCurrentValueLabel(qIdx);
                                    String qStr = s.toString();
                                    if (qLabel.compareTo(qStr) == 0 || (s.length() <= 0))
                                        return;

                                    final ParmVector parmVector = insert.getParms();
                                    double userQ = Double.parseDouble(qStr);
                                    // With scaleX 3, a value one eighth of the way through the
                                    // range lands at 0.5 in parameter space.
                                    double scaledNormalized = textToParamValue(insert, qIdx, userQ, 3.0);

                                    parmVector.get(qIdx).setValue(scaledNormalized);
                                    if (eqViewer != null) { // Keep the visualizer in sync
                                        if (!service.getAudioServer().getUseEQ10())
                                            eqViewer.syncControlsFromInsert(insert);
                                    }
                                }
                            }
                        } catch (final Exception err) {
                            Progress.logE("onTextChanged TBEQ", err);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Do nothing
                    }
                });
            }
        }

        public BandAdapter() {
        }

        @Override
        public BandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, because RecyclerView adds the row itself.
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds2.bandRowLayout, parent, false);
            return new BandViewHolder(row);
        }

        @Override
        public int getItemCount() {
            // The row count follows the audio server's ten-band flag: 10 rows when it is set,
            // otherwise 6, and also 6 whenever the service or audio server is missing. Callers
            // must call notifyDataSetChanged after the flag changes, as the menu and preset
            // handlers do.
            if (service != null) {
                if (service.getAudioServer() != null) {
                    boolean usingTenBand = service.getAudioServer().getUseEQ10();
                    return usingTenBand ? 10 : 6;
                }
                return 6;
            } else
                return 6;
        }

        @Override
        public void onBindViewHolder(BandViewHolder holder, int position) {
            try {
                // Guards against binding a position left over from a larger count, such as a row
                // requested just after a switch from 10 to 6 bands.
                if (position >= getItemCount()) return;

                // Without a context or service no labels can be read, so the row keeps whatever
                // recycled content it had.
                if (getContext() == null) return;
                if (service == null) return;

                // Two-digit, one-based label: position 0 shows 01 and position 9 shows 10.
                holder.bandIndexText.setText(String.format("%02d", position + 1));

                Insert insert = service.getAudioServer().getInsert(0);
                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10())
                    insert = service.getAudioServer().getInsert(2);

                if (insert != null) {
                    // Block offsets for one band: frequency +0, gain +1, on/off +2, Q +3 (gainIdx
                    // + 2) and spinner value +4. Position 2 gives 12, 13, 14, 15 and 16.
                    int freqIdx = position * 6;
                    int gainIdx = freqIdx + 1;
                    int qIdx    = gainIdx + 2;
                    int filtIdx = qIdx + 1;

                    String freqString = insert.getCurrentValueLabel(freqIdx);
                    String gainString = insert.getCurrentValueLabel(gainIdx);
                    String qString    = insert.getCurrentValueLabel(qIdx);

                    // Each setText fires the row's TextWatcher, which returns early because the
                    // text now equals the current label.
                    holder.freqEdit.setText(freqString);
                    holder.gainEdit.setText(gainString);
                    holder.qEdit.setText(qString);

                    // Read the current parameter value and convert through
                    // getParameterMinMaxFloat so that the spinner selection
                    // matches the stored value, not just the param-space value.
                    ParmVector parmVector = insert.getParms();
                    double valNormalized = parmVector.get(filtIdx).getValueNormalized();
                    float[] min = {0.0f};
                    float[] max = {1.0f};
                    insert.getParameterMinMaxFloat(filtIdx, min, max);
                    int intVal = (int) (min[0] + valNormalized * (max[0] - min[0]) + 0.5);
                    // Setting the selection only when it differs avoids firing onItemSelected
                    // needlessly; when it does fire, the handler sees the same integer and writes
                    // nothing.
                    if (holder.gainSpinner.getSelectedItemPosition() != intVal)
                        holder.gainSpinner.setSelection(intVal);

                    int enabledIdx = freqIdx + 2;
                    // Uses the same 0.5 threshold as the switch listener.
                    boolean enabled = parmVector.get(enabledIdx).getValueNormalized() > 0.5;
                    if (enabled != holder.enabledSwitch.isChecked())
                        holder.enabledSwitch.setChecked(enabled);
                }
            } catch (Exception e) {
                // Binding errors are shown to the user in a dialog, while listener errors are only
                // logged.
                ErrorReporter.showExceptionDialog(getActivity(), "onBindViewHolder TB EQ", e, true);
            }
        }
    }

    /** Switch band-list and EQ-display visibility based on the current mode */
    private void setViewerMode(boolean useTenBand) {
        // Dereferences tenBandEqView, eqViewer and bandList without checks, so onViewCreated must
        // have run before any caller reaches this.
        LinearLayout tenBandPanel = tenBandEqView.findViewById(ResourceIds.tenBandPanel);
        if (useTenBand) {
            eqViewer.setVisibility(View.GONE);
            tenBandPanel.setVisibility(View.VISIBLE);
            // Anchor band list to just below the ten-band panel
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, ResourceIds.tenBandPanel);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The list is made visible explicitly here because the landscape case in the other
            // branch may have hidden it.
            bandList.setVisibility(View.VISIBLE);
            bandList.setLayoutParams(lp);
            // Start the output-level update loop
            startMeterUpdates();
        } else {
            // The meter loop belongs to ten-band mode, so it is cancelled before the viewer is
            // shown.
            stopMeterUpdates();
            eqViewer.setVisibility(View.VISIBLE);
            tenBandPanel.setVisibility(View.GONE);
            // Anchor band list below the EQ viewer (hidden in landscape)
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, ResourceIds.tbEqViewer);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bandList.setLayoutParams(lp);
            // In landscape only the viewer is shown and the band list is hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                bandList.setVisibility(View.GONE);
        }
    }

    /** Update the power icon of the enable/disable menu item */
    private void updatePowerIcon(MenuItem powerItem) {
        // Reads only insert 0's mute state; the enable menu item sets insert 2 to the same state.
        // Not muted selects powerIconOff and muted selects powerIconOn.
        if (service != null) {
            boolean muted = service.getAudioServer().getInsert(0).getMute();
            if (!muted) {
                powerItem.setIcon(DrawableIds.powerIconOff);
            } else {
                powerItem.setIcon(DrawableIds.powerIconOn);
            }
        }
    }

    /** Periodically refreshes the output-level text from the active insert */
    private final Runnable meterRunnable = new Runnable() {
        // Each tick copies a label into levelText while the engine plays: parameter 37 on insert
        // 0, or parameter 61 on insert 2 in ten-band mode. It then reposts itself after 500 ms.
        // The loop ends by itself once the fragment is not visible or the service is gone. An
        // exception also ends it, because the repost is skipped.
        @Override
        public void run() {
            try {
                if (isVisible() && service != null) {
                    if (service.isEnginePlaying()) {
                        Insert insert = service.getAudioServer().getInsert(0);

                        int paramIndex = 37;
                        if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10()) {
                            insert = service.getAudioServer().getInsert(2);
                            paramIndex = 61;
                        }

                        if ((insert != null) && (levelText != null)) {
                            String strVal = insert.getCurrentValueLabel(paramIndex);
                            levelText.setText(strVal);
                        }
                    }
                    // The tick reposts even while the engine is idle, so the display resumes as
                    // soon as playback starts.
                    m_handler.postDelayed(this, 500);
                }
            } catch (Exception e) {
                Logger.logError("Exception " + e.getMessage() + " in m_updateMetersRunnable");
            }
        }
    };

    // SAF import / export launcher

    ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Copies every .xml document from the chosen tree into the app's private
                    // TBEQPresets folder. A file is copied only when the local copy is missing or
                    // older than the source, and the number copied is reported in a toast.
                    try {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                // The result data contains a URI for the document or directory that
                                // the user selected.
                                Uri uri = data.getData();
                                if (uri != null) {
                                    DocumentFile rootFolder = DocumentFile.fromTreeUri(getContext(), uri);
                                    // listFiles returns only direct children, so presets in
                                    // subfolders of the chosen tree are not imported.
                                    DocumentFile[] files = rootFolder.listFiles();
                                    int count = 0;
                                    final String privateFolderStr = new File(MediaPlaybackService
                                            .getAppSpecificPrivateFolder(getContext()), "TBEQPresets")
                                            .getAbsolutePath();
                                    for (DocumentFile file : files) {
                                        if (file.getName().endsWith(".xml") && file.isFile()) {
                                            if (file.getName() != null) {
                                                // Wrapping the name in File and taking getName keeps
                                                // only its last path segment, so the copy lands
                                                // directly in the private folder.
                                                File storageFile = new File(privateFolderStr, new File(file.getName()).getName());
                                                // Because of the timestamp comparison, re-importing
                                                // the same folder copies nothing unless a source
                                                // file was modified after its local copy.
                                                if (!storageFile.exists()
                                                        || (file.lastModified() > storageFile.lastModified())) {
                                                    InputStream is = getContext().getContentResolver()
                                                            .openInputStream(file.getUri());
                                                    StorageFileUtils.copyStreamToFile(is, storageFile);
                                                    count++;
                                                }
                                            }
                                        }
                                    }
                                    // No toast appears when nothing was copied.
                                    if (count > 0) {
                                        ErrorReporter.showShortToast(getActivity(), getString(StringResources.presetsImportedCount, count));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as an unreadable tree, is logged and no toast appears;
                        // files copied before the failure stay copied.
                        Progress.logE("m_importFolderSelectionResult", e);
                    }
                }
            });

    /**
     * Finds a TBEQPresets subfolder in the chosen tree or creates it, then writes each local .xml
     * preset there unless a same-named document is at least as new.
     */
    ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    try {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                Uri uri = data.getData();
                                if (uri != null) {
                                    boolean foundFolder = false;
                                    DocumentFile rootFolder = DocumentFile.fromTreeUri(getContext(), uri);
                                    DocumentFile[] files = rootFolder.listFiles();
                                    DocumentFile privateFolder = null;
                                    for (DocumentFile file : files) {
                                        // Matched by exact name; the first match wins.
                                        if (file.getName().contentEquals("TBEQPresets")) {
                                            privateFolder = file;
                                            foundFolder = true;
                                            break;
                                        }
                                    }
                                    if (!foundFolder) {
                                        // createDocument with the directory MIME type creates the
                                        // subfolder, and fromTreeUri wraps the returned URI so it
                                        // can be listed.
                                        Uri newPrivateFolderUri = DocumentsContract.createDocument(
                                                getContext().getContentResolver(),
                                                rootFolder.getUri(),
                                                DocumentsContract.Document.MIME_TYPE_DIR,
                                                "TBEQPresets");
                                        privateFolder = DocumentFile.fromTreeUri(getContext(), newPrivateFolderUri);
                                    }
                                    // Listed once before the loop, so comparisons use the folder's
                                    // contents as they were before this export.
                                    DocumentFile[] privateFolderFiles = privateFolder.listFiles();

                                    // The sources are the TBEQPresets directory in the
                                    // app-specific private folder, the same folder the import
                                    // callback fills.
                                    File[] filesToWrite = new File(
                                            MediaPlaybackService.getAppSpecificPrivateFolder(getContext()),
                                            "TBEQPresets").listFiles();
                                    // File.listFiles returns null when that directory does not
                                    // exist, so an export with no saved presets writes nothing and
                                    // shows no toast.
                                    if (filesToWrite != null) {
                                        int count = 0;
                                        for (File fileToWrite : filesToWrite) {
                                            if (fileToWrite.getName().endsWith(".xml") && fileToWrite.isFile()) {
                                                // Look if newer version is already there
                                                boolean newerAlreadyThere = false;
                                                for (DocumentFile existingFile : privateFolderFiles) {
                                                    if (existingFile.getName().contentEquals(fileToWrite.getName())) {
                                                        // Equal timestamps count as already there. An older
                                                        // document is deleted so the fresh copy does not sit
                                                        // beside it.
                                                        if (existingFile.lastModified() >= fileToWrite.lastModified())
                                                            newerAlreadyThere = true;
                                                        else
                                                            existingFile.delete();
                                                        break;
                                                    }
                                                }
                                                if (newerAlreadyThere)
                                                    continue;
                                                // Create outputstream
                                                Uri documentUri = DocumentsContract.createDocument(
                                                        getContext().getContentResolver(),
                                                        privateFolder.getUri(),
                                                        "application/xml",
                                                        fileToWrite.getName());
                                                // A null document URI skips the file without
                                                // counting it.
                                                if (documentUri != null) {
                                                    try (InputStream ins = new FileInputStream(fileToWrite);
                                                         OutputStream out = getContext().getContentResolver()
                                                                .openOutputStream(documentUri, "w")) {
                                                        // Copies in 64 KiB chunks until read returns 0 or
                                                        // less; try-with-resources closes both streams even
                                                        // when a write fails.
                                                        byte[] buffer = new byte[65536];
                                                        int len;
                                                        while ((len = ins.read(buffer)) > 0) {
                                                            out.write(buffer, 0, len);
                                                        }
                                                        ins.close();
                                                        out.flush();
                                                        out.close();
                                                        count++;
                                                    } catch (Exception e) {
                                                        // A failed copy is logged and the loop moves on, so
                                                        // one bad file does not stop the rest of the export.
                                                        Progress.logE("Copy doc to SAF", e);
                                                    }
                                                }
                                            }
                                        }
                                        if (count > 0) {
                                            ErrorReporter.showShortToast(getActivity(), getString(StringResources.presetsExportedCount, count));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Failures outside a single file copy, such as folder creation, end the
                        // export here with a log entry.
                        Progress.logE("m_exportFolderSelectionResult", e);
                    }
                }
            });

    /**
     * Saves both inserts to preferences, then shows an explanatory text and launches the folder
     * picker only when the user confirms. The result arrives in exportLauncher's callback.
     */
    void exportPresets() {
        storeSettings(service);

        ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringResources.exportPresetsTitle),
                getString(StringResources.exportPresetsMessage), new ActionListener() {
            @Override
            public void onAction() {
                try {
                    // ACTION_OPEN_DOCUMENT_TREE lets the user pick a folder; the callback uses its
                    // tree URI to list and create documents.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Optionally, specify a URI for the directory that should be opened in
                        // the system file picker when it loads.
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                    }
                    exportLauncher.launch(intent);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in TBexportPresets", e, true);
                }
            }
        });
    }

    /**
     * Works like exportPresets but hands the picked tree to importLauncher.
     */
    void importPresets() {
        storeSettings(service);

        ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringResources.importPresetsTitle),
                getString(StringResources.importPresetsMessage), new ActionListener() {
            @Override
            public void onAction() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Optionally, specify a URI for the directory that should be opened in
                        // the system file picker when it loads.
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                    }
                    importLauncher.launch(intent);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in importPresets2", e, true);
                }
            }
        });
    }

    /**
     * Static, so it can run with only a binder. It writes insert 0's mute flag, every parameter of
     * insert 0 under TBEQParm keys, and every parameter of insert 2 under TBEQ10Parm keys to the
     * default shared preferences. It also writes the autogain and ten-band flags. It does nothing
     * for one device type and logs any failure.
     */
    static void storeSettings(MediaPlaybackService.LocalBinder binder) {
        try {
            if (binder != null) {
                if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
                    Context context = binder.getServiceRef().get();
                    SharedPreferences settings_gui = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = settings_gui.edit();

                    AudioServer audioServer = binder.getAudioServer();
                    boolean enabled20Band = audioServer.getInsert(0).getMute();
                    editor.putBoolean("TBEQEnabled", enabled20Band);
                    ParmVector parmVector = binder.getAudioServer().getInsert(0).getParms();
                    for (int i = 0; i < parmVector.size(); i++) {
                        // getValue is stored, not getValueNormalized, narrowed to float; a vector
                        // of n parameters writes keys TBEQParm0 through TBEQParm(n-1).
                        editor.putFloat("TBEQParm" + i, (float) parmVector.get(i).getValue());
                    }
                    ParmVector parmVector10band = binder.getAudioServer().getInsert(2).getParms();
                    for (int i = 0; i < parmVector10band.size(); i++) {
                        editor.putFloat("TBEQ10Parm" + i, (float) parmVector10band.get(i).getValue());
                    }
                    // TBEQAutoGain stores isTBEQAutoGain(), which is the flag the autogain menu item
                    // toggles.
                    editor.putBoolean("TBEQAutoGain", binder.isTBEQAutoGain());
                    editor.putBoolean("TBEQ10Enabled", binder.getAudioServer().getUseEQ10());
                    // apply writes asynchronously, so the method returns before the preferences
                    // reach disk.
                    editor.apply();
                }
            }
        } catch (Exception e) {
            Progress.logE("storeSettings TB_EQ", e);
        }

    }

    /**
     * Removing pending callbacks first keeps a single loop running even on repeated calls, as
     * setViewerMode makes on each switch to ten-band mode. The first tick comes after 500 ms.
     */
    public void startMeterUpdates() {
        m_handler.removeCallbacks(meterRunnable);
        m_handler.postDelayed(meterRunnable, 500);
    }

    public void stopMeterUpdates() {
        m_handler.removeCallbacks(meterRunnable);
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clear existing menu items to avoid duplicates
        menu.clear();
        // Inflate the menu resource file
        inflater.inflate(MenuIds.tenBandEqMenu, menu);
        // Kept so later handlers can change check marks. The power icon is set at once, but
        // updatePowerIcon leaves it untouched until a service is bound.
        optionsMenu = menu;
        MenuItem i = optionsMenu.findItem(ResourceIds.menuEnable);
        if (i != null) {
            updatePowerIcon(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view inflated on an earlier call, detaching it from its old parent first,
        // because a view can have only one parent.
        if (tenBandEqView != null) {
            ViewGroup parent = (ViewGroup) tenBandEqView.getParent();
            if (parent != null)
                parent.removeView(tenBandEqView);
        } else {
            // Inflated once per fragment instance and kept in tenBandEqView.
            tenBandEqView = inflater.inflate(LayoutIds2.eqFragmentLayout, container, false);
        }

        // The transition is set on the parent fragment when there is one, and on this fragment
        // otherwise.
        Fragment receivingElement = (getParentFragment() != null) ? getParentFragment() : this;
        final Transition transition = TransitionInflater.from(getContext())
                .inflateTransition(ThemeIds.secondaryTheme);
        receivingElement.setSharedElementEnterTransition(transition);

        transition.addListener(new Transition.TransitionListener() {

            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // If the service is already bound, the insert is activated here; otherwise
                // onServiceBound does it later, seeing transitionDone set.
                if (eqViewer != null && service != null) {
                    if (!animationDone) {
                        eqViewer.activateInsert();
                        animationDone = true;
                    }
                }
                // Set whether or not activation happened here, so onServiceBound can complete it.
                transitionDone = true;
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });

        return tenBandEqView;
    }

    @Override
    public void onDestroy() {
        // Cancels any pending meter tick before the fragment goes away.
        stopMeterUpdates();
        try {
            // Looks the viewer up again and hands it a null connection, detaching it from the
            // binder before the fragment is destroyed.
            TB_EQViewer view = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
            if (view != null)
                view.setServiceConnection(null);
        } catch (Exception err) {
            Progress.appendErrorLog("Exception in onDestroy TBEQ " + err);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();
            if (id == ResourceIds.menuAbout) {
                ErrorReporter.showTextBlock(getActivity(), getString(StringResources.aboutTitle), getString(StringResources.aboutText)); // About

                return true;
            } else if (id == ResourceIds.menuEnable) { // Enable/disable
                // Inverts insert 0's mute and applies the same state to insert 2, so the two
                // inserts end up with matching mute states.
                Insert insert = service.getAudioServer().getInsert(0);
                boolean enable = !insert.getMute();
                insert.setMute(enable);
                Insert insert10band = service.getAudioServer().getInsert(2);
                insert10band.setMute(enable);

                updatePowerIcon(item);
                return true;
            } else if (id == ResourceIds.menuReset) { // Reset
                TB_EQViewer view = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
                if (view != null) {
                    // Outside ten-band mode the viewer resets its own insert. In ten-band mode
                    // insert 2 is reset and the ten-band layout is applied again.
                    if (!service.getAudioServer().getUseEQ10()) {
                        view.resetToDefaults();
                    } else {
                        Insert insert10band = service.getAudioServer().getInsert(2);
                        insert10band.resetAll();

                        setViewerMode(true);
                        // This setText passes through levelText's watcher, which writes 0.0 into
                        // parameter 61 unless its label already reads 0.0.
                        levelText.setText("0.0");
                    }
                    if (bandAdapter != null) {
                        // Rebinding every row reloads labels, switches and spinners from the reset
                        // parameters.
                        bandAdapter.notifyDataSetChanged();
                    }
                }
                return true;
            } else if (id == ResourceIds.menuLoadPreset) { // Load
                // The dialog belongs to the viewer; its callback receives the chosen preset as a
                // LabeledFloatList.
                TB_EQViewer view = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
                if (view != null) {
                    view.showLoadPresetDialog(new ValueChangeListener() {
                        @Override
                        public void onValueChanged(LabeledFloatList value) {
                            try {
                                // The loaded preset decides the mode. setUseEQ10 runs before
                                // setViewerMode and the adapter refresh, so both see the new flag
                                // and row count.
                                service.getAudioServer().setUseEQ10(value.isTenBand());
                                setViewerMode(value.isTenBand());

                                // Refresh band list after EQ10 toggle
                                if (bandAdapter != null) {
                                    bandAdapter.notifyDataSetChanged();
                                }

                                if (optionsMenu != null) {
                                    optionsMenu.findItem(ResourceIds.menuTenBandMode)
                                            .setChecked(service.getAudioServer().getUseEQ10());
                                }

                                // Same level-parameter choice as meterRunnable, refreshed at once
                                // instead of waiting for the next tick.
                                Insert insert = service.getAudioServer().getInsert(0);
                                int paramIndex = 37;
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10()) {
                                    insert = service.getAudioServer().getInsert(2);
                                    paramIndex = 61;
                                }

                                if ((insert != null) && (levelText != null)) {
                                    String strVal = insert.getCurrentValueLabel(paramIndex);
                                    levelText.setText(strVal);
                                }
                            } catch (final Exception e) {
                                Progress.logE("showPresets cb", e);
                            }
                        }
                    });
                }
                return true;
            } else if (id == ResourceIds.menuSavePreset) { // Save
                TB_EQViewer view = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
                if (view != null) {
                    view.showSavePresetDialog(service.getAudioServer().getUseEQ10());
                }
                return true;
            } else if (id == ResourceIds.menuDeletePreset) { // Delete
                TB_EQViewer view = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
                if (view != null) {
                    view.deletePreset();
                }
                return true;
            } else if (id == ResourceIds.menuImportPresets) { // Import
                importPresets();
                return true;
            } else if (id == ResourceIds.menuExportPresets) { // Export
                exportPresets();
                return true;
            } else if (id == ResourceIds.menuAutoGain) { // Autogain
                if (service != null) {
                    // Flips the service's autogain flag; storeSettings later persists it as
                    // TBEQAutoGain.
                    service.setTBEQAutoGain(!service.isTBEQAutoGain());
                    if (optionsMenu != null) {
                        optionsMenu.findItem(ResourceIds.menuAutoGain).setChecked(service.isTBEQAutoGain());
                    }
                }
                return true;
            } else if (id == ResourceIds.menuTenBandMode) { // 10-band EQ mode toggle
                if (service != null && service.getAudioServer() != null) {
                    // The row count depends on this flag, so the adapter is notified right after
                    // the change.
                    boolean newMode = !service.getAudioServer().getUseEQ10();
                    service.getAudioServer().setUseEQ10(newMode);
                    setViewerMode(service.getAudioServer().getUseEQ10());

                    // Refresh band list after EQ10 toggle
                    if (bandAdapter != null) {
                        bandAdapter.notifyDataSetChanged();
                    }

                    if (optionsMenu != null) {
                        optionsMenu.findItem(ResourceIds.menuTenBandMode)
                                .setChecked(service.getAudioServer().getUseEQ10());
                    }
                    if (service.getAudioServer().getUseEQ10()) {
                        // Passes the key TenBandEQ and is reached only when the new mode is
                        // ten-band.
                        ErrorReporter.showTitledTextBlockOnce(getActivity(), "TenBandEQ",
                                getString(StringResources.tenBandEqInfo), "Info");
                    }
                }
            }
        } catch (Exception err) {
            Progress.appendErrorLog("Exception in onOptionsItemSelected TBEQActivity " + err);
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            if (service != null) {
                // Check marks are refreshed from the service each time the menu is prepared.
                menu.findItem(ResourceIds.menuAutoGain).setChecked(service.isTBEQAutoGain());
                menu.findItem(ResourceIds.menuTenBandMode)
                        .setChecked(service.getAudioServer().getUseEQ10());

                // Import and export items stay visible only under scoped storage; otherwise both
                // are hidden.
                if (!MediaPlaybackService.isScopedStorage()) {
                    MenuItem importMenuItem = menu.findItem(ResourceIds.menuImportPresets);
                    MenuItem exportMenuItem = menu.findItem(ResourceIds.menuExportPresets);
                    importMenuItem.setVisible(false);
                    exportMenuItem.setVisible(false);
                }
            }
        } catch (Exception e) {
            Progress.logE("TB_EQ onPrepareOptionsMenu", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Toneboosters EQ");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Persists both inserts before dropping the service reference. After this, every handler
        // that checks service does nothing until the next binding.
        if (service != null) {
            storeSettings(service);
        }
        service = null;
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lookups go through tenBandEqView, the view kept across onCreateView calls.
        eqViewer = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
        bandList = tenBandEqView.findViewById(ResourceIds.bandList);
        if (bandList != null) {
            bandAdapter = new BandAdapter();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // The viewer reports -1 to ask for every row to be rebound, or a band index to rebind
            // just that row. Indices at or beyond the current row count are ignored.
            eqViewer.setUpdateCallback(new OnTrackClickListener() {
                @Override
                public void onPositionChanged(int pos) {
                    try {
                        if (pos == -1) {
                            // Refresh whole GUI
                            for (int i = 0; i < bandAdapter.getItemCount(); i++) {
                                bandAdapter.notifyItemChanged(i);
                            }
                        } else if (pos < bandAdapter.getItemCount()) {
                            bandAdapter.notifyItemChanged(pos);
                        }
                    } catch (final Exception err) {
                        Progress.logE("go EQ updateCB", err);
                    }
                }
            });

            bandList = tenBandEqView.findViewById(ResourceIds.bandList);
            // A fixed size lets RecyclerView skip re-measuring itself when row contents change.
            bandList.setHasFixedSize(true);
            bandList.setAdapter(bandAdapter);
            bandList.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Its watcher works like the band-field watchers but targets parameter 37 on insert 0,
            // or 61 on insert 2, mapped linearly.
            levelText = tenBandEqView.findViewById(ResourceIds.outputLevelText); // Output level
            if (levelText != null) {
                TextWatcher tw = new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            if (service != null) {
                                Insert insert = service.getAudioServer().getInsert(0);
                                int paramIndex = 37;
                                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10()) {
                                    insert = service.getAudioServer().getInsert(2);
                                    paramIndex = 61;
                                }

                                if (insert != null) {
                                    String strVal = insert.getCurrentValueLabel(paramIndex);
                                    String strNew = s.toString();
                                    // The label check stops setText calls from the meter loop and
                                    // onServiceBound from writing the displayed value back into
                                    // the parameter.
                                    if ((strVal.compareTo(strNew) == 0) || (s.length() <= 0))
                                        return;
                                    ParmVector parmVector = insert.getParms();
                                    double userVal = Double.parseDouble(strNew);
                                    double scaledVal = textToParamValue(insert, paramIndex, userVal, 1.0);
                                    parmVector.get(paramIndex).setValue(scaledVal);

                                    if (eqViewer != null) { // Keep the visualizer in sync
                                        if (!service.getAudioServer().getUseEQ10())
                                            eqViewer.syncControlsFromInsert(insert);
                                    }
                                }
                            }
                        } catch (final Exception err) {
                            Progress.logE("onTextChanged TBEQ", err);
                        }
                    }
                };
                levelText.addTextChangedListener(tw);
            }
        }

        // Applies the mode here only when a service is already bound; otherwise onServiceBound
        // applies it.
        if (service != null) {
            if (service.getAudioServer() != null) {
                setViewerMode(service.getAudioServer().getUseEQ10());
            }
        }
    }

    /**
     * Runs once the service connection arrives. It refreshes the power icon, hands the service to
     * the viewer, fills the level field and restores check marks. It then applies the view mode,
     * rebinds all rows and activates the insert if the enter transition has already ended.
     */
    @Override
    public void onServiceBound() {
        try {
            if (optionsMenu != null) {
                MenuItem i = optionsMenu.findItem(ResourceIds.menuEnable);
                if (i != null) {
                    updatePowerIcon(i);
                }
            }
            TB_EQViewer view = tenBandEqView.findViewById(ResourceIds.tbEqViewer);
            if (view != null) {
                view.setServiceConnection(service);
                view.onLayoutChanged();
            }
            Insert insert = service.getAudioServer().getInsert(0);

            // The toast is triggered when the first of insert 0's other values exceeds 0.5.
            if (insert != null && insert.getOtherValues().get(0) > 0.5) {
                ErrorReporter.showLongToast(getActivity(), "Demo limit: one minute of processing per playback!");
            }

            if (levelText != null) {
                int paramIndex = 37;
                if (service.getAudioServer() != null && service.getAudioServer().getUseEQ10()) {
                    insert = service.getAudioServer().getInsert(2);
                    paramIndex = 61;
                }
                if (insert != null) {
                    String strVal = insert.getCurrentValueLabel(paramIndex);
                    levelText.setText(strVal);
                }
            }

            if (optionsMenu != null) {
                optionsMenu.findItem(ResourceIds.menuAutoGain).setChecked(service.isTBEQAutoGain());
            }

            // Set initial view mode and refresh band list
            if (service.getAudioServer() != null) {
                // Reapplied here because onViewCreated may have run before the service was bound.
                setViewerMode(service.getAudioServer().getUseEQ10());
            }
            if (bandAdapter != null) {
                bandAdapter.notifyDataSetChanged();
            }

            // Pairs with onTransitionEnd: whichever of the two runs later makes the single
            // activateInsert call.
            if (!animationDone && transitionDone) {
                eqViewer.activateInsert();
                animationDone = true;
            }
        } catch (Exception err) {
            // Errors are appended to the error log, and the remaining setup steps after the
            // failing one are skipped.
            Progress.appendErrorLog("Exception in onServiceConnected TB_EQ " + err);
        }
    }

}
