/*
 * Builds and runs the volume panel: a seek bar, minus and plus buttons, a label naming the kind of
 * volume control in use, on/off switches and buttons for the effect screens, and a bit-perfect
 * card. One normalized `volume` field (0 to 1) is shared by every path. The read methods
 * (`readCurrentVolume`, `readHardwareVolume`, the cast and UPnP branches) fill it in, the seek bar
 * and buttons change it, and `refreshVolumeUi` pushes it to the seek bar and label. `onCreateView`
 * inflates the view or reuses it, `onViewCreated` calls `setupGfxView` and then `setupControls`,
 * and `onViewStateRestored` sets the switches from the binder. A hide timer pops the panel off the
 * back stack after 4 seconds without input; each interaction cancels it first and restarts it when
 * done.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.transition.Fade;
import androidx.transition.Transition;

import com.talridex.usbplayernative.IVolumeController;
import com.talridex.usbplayernative.Insert;

import java.util.ArrayList;

public class VolumeFragment extends ServiceFragment {
    /**
     * Set by `setupGfxView`; the preference listener and `refreshVolumeState` call `invalidate` on
     * it so the graphic redraws after a volume change.
     */
    TopGfxView gfxView;
    /**
     * Built with no Looper argument, so it binds to the thread that creates the fragment;
     * `hideRunnable` runs on that thread.
     */
    private Handler hideHandler = new Handler();
    private SeekBar volumeSeekBar;
    /**
     * Normalized level from 0 to 1, shared by the read, write and display methods. It stays 0.75
     * until `readCurrentVolume` or a user action replaces it.
     */
    private float volume = 0.75f;
    /**
     * When false, `startHideTimer` posts nothing and the panel stays open; `cancelHideTimer` still
     * removes any pending hide.
     */
    boolean hideEnabled = true;
    /**
     * Held in a field because `SharedPreferences` keeps only weak references to its listeners. A
     * listener stored nowhere else could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Kept across `onCreateView` calls so the same view tree, with its listeners, is reused
     * instead of being inflated again.
     */
    protected View volumeView;

    /**
     * Closes the panel by popping the back stack, but only while an activity is attached and the
     * fragment is visible, so a late post on a detached fragment does nothing. If the activity's
     * sheet was expanded before the panel opened, it is expanded again. Any exception is logged
     * rather than thrown on the handler thread.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (getActivity() != null && isVisible()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    // A static activity reference, checked for null before use because it can be
                    // cleared independently of this fragment.
                    ScreenSlidePagerActivity m = ScreenSlidePagerActivity.m_activity;
                    if (m!= null && m.sheetWasExpanded)
                        m.expandSheet();
                }
            } catch (Exception e)
            {
                Logger.logError("Exception " + e.getMessage() + " in m_hideRunnable FxFragment");
            }
        }
    };

    /**
     * Takes the shared binder from `AppUtils.playbackBinder`, which may still be null here.
     * `onResume` calls `bindToService` when that shared binder is null.
     */
    public VolumeFragment() {
        bindOnResume = true;
        service = AppUtils.playbackBinder;
    }

    /**
     * Uses the given binder instead of the shared one. Passing `hideEnabled` false keeps the panel
     * on screen with no auto-hide.
     */
    public VolumeFragment(MediaPlaybackService.LocalBinder service, boolean hideEnabled) {
        bindOnResume = true;
        this.service = service;
        this.hideEnabled = hideEnabled;
    }

    /**
     * Keeps a level inside 0 to 1; for example 1.05 becomes 1.0 and -0.05 becomes 0.0. Both
     * comparisons are false for NaN, so a NaN input is returned unchanged.
     */
    private float clampVolume(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * True only when a service, a current queue item and its track info all exist and the service
     * reports it can play at the track's rate. A true result disables the minus and plus buttons
     * in `setupControls`.
     */
    private boolean isCurrentTrackSupported() {
        if (service != null) {
            MediaQueue.QueueItem currentItem = service.getCurrentItem();
            if (currentItem != null && currentItem.trackInfo != null) {
                return service.canPlayAtTrackRate(currentItem.trackInfo);
            }
        }
        return false;
    }

    /**
     * Returns without change when the layout has no bit-perfect card. The card stays visible and
     * clickable when the service or its reference is missing, when bit-perfect is already on, or
     * when the driver method is not 0. Otherwise the card is taken out of the grid so the other
     * cells close the gap.
     */
    private void setupBitPerfectCard() {
        CardView cardView = volumeView.findViewById(R.id.bitPerfectCardView);
        if (cardView == null) {
            return;
        }
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        int driverMethod = AudioPlayer.getDriverMethod(defaultSharedPreferences, getContext());
        if (service == null || service.serviceRef == null || service.serviceRef.get() == null
                || service.serviceRef.get().bitPerfect
                || driverMethod != 0) {
            cardView.setVisibility(View.VISIBLE);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (service != null)
                            showBitPerfectDialog();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick bitPerfectCardView", e, true);
                    }
                }
            });
        } else {
            GridLayout gridLayout = volumeView.findViewById(R.id.volumeGrid);

            // Finds the card by identity among the grid's direct children and removes only the
            // first match.
            for (int i = 0; i < gridLayout.getChildCount(); i++) {
                if (cardView == gridLayout.getChildAt(i)) {
                    gridLayout.removeViewAt(i);
                    break;
                }
            }
        }
    }

    /**
     * The effect switches are enabled only when the bit-perfect setting is 0 or less; for example
     * 0 enables them and 1 disables them. On the FLUVIUS device type the switches are not looked
     * up.
     */
    private void updateSwitchesEnabled() {
        int bitPerfectSetting = MediaPlaybackService.getBitPerfectSetting(getContext(), service);
        boolean enableState = bitPerfectSetting <= 0;
        if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
             SwitchCompat editSwitchEqualizer = volumeView.findViewById(R.id.editSwitchEqualizer);
            SwitchCompat editSwitchParmEq = volumeView.findViewById(R.id.editSwitchParmEq);
            SwitchCompat editSwitchMorphIt = volumeView.findViewById(R.id.editSwitchMorphIt);
            SwitchCompat switchBalance = volumeView.findViewById(R.id.switchBalance);
            SwitchCompat switchCrossfeed = volumeView.findViewById(R.id.switchCrossfeed);

            editSwitchEqualizer.setEnabled(enableState);
            editSwitchParmEq.setEnabled(enableState);
            editSwitchMorphIt.setEnabled(enableState);
            switchBalance.setEnabled(enableState);
            switchCrossfeed.setEnabled(enableState);
        }
    }

    /**
     * Maps the seek bar position to a level; for example progress 50 of max 100 gives 0.5. The
     * `volume` field is updated even when `binder` is null, and exceptions are only printed.
     */
    private void applyVolumeProgress(int progress, MediaPlaybackService.LocalBinder binder) {
        try {
            float clampedVolume = clampVolume(((float) progress) / volumeSeekBar.getMax());
            volume = clampedVolume;
            if (binder != null)
                binder.setVolumeLevel(clampedVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single-choice list opens with the current bit-perfect setting preselected. A tap closes
     * the dialog before the new mode is applied.
     */
    private void showBitPerfectDialog() {
        AlertDialog.Builder localAlertDialog = new AlertDialog.Builder(getContext());
        localAlertDialog.setTitle(getString(R.string.bitPerfect));
        int bitPerfectSetting = MediaPlaybackService.getBitPerfectSetting(getContext(), service);
        localAlertDialog.setSingleChoiceItems(ArrayIds.bitPerfectModes, bitPerfectSetting, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface localDialog, int which) {
                try {
                    localDialog.dismiss();
                    // Only indices 0 to 2 are applied. After the mode changes, the effect switches
                    // are re-enabled or disabled to match it.
                    if (which >= 0 && which <= 2 && service != null) {
                        service.setBitPerfectMode(which);
                        updateSwitchesEnabled();
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in showBitPerfectSelectionDialog", e, true);
                }
            }
        });
        localAlertDialog.create().show();
    }

    /**
     * Only stores the binder's volume preferences. A null binder does nothing.
     */
    public static void saveVolumePrefs(MediaPlaybackService.LocalBinder binder)
    {
        try
        {
            if (binder != null) {
                binder.storeVolumePreferences();
            }
        } catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in storeVolumePrefs", e, true);
        }
    }

    /**
     * Wires every control in the panel and tints it from album art. Apart from the seek bar's
     * enabled state, nothing is set up unless the service has an audio server.
     */
    void setupControls()
    {
        volumeSeekBar = volumeView.findViewById(R.id.volumeSeekBar);

        final boolean bDsdStream = isDsdEncoded();
        final int mode = getPlaybackMode();

        // The seek bar is disabled when UPnP is not ready, when the play mode is 0 or less, or for
        // a DSD stream outside mode 2. For example, a DSD stream in mode 1 is disabled and one in
        // mode 2 is enabled.
        if ((service != null && !service.isUpnpReadyToPlay()) || mode <= 0 || (bDsdStream && mode != 2)) {
            volumeSeekBar.setEnabled(false);
        } else {
            volumeSeekBar.setEnabled(true);
        }

        if (service != null && service.getAudioServer() != null) {
            // The level is read before the UI refresh so the seek bar and label start from the
            // service's value, not the 0.75 default.
            readCurrentVolume();
            refreshVolumeUi();

            // These stay null on the FLUVIUS device type; the tinting code below checks
            // `editSwitchParmEq` for null to tell whether the switches were looked up.
            SwitchCompat switchEQ = null;
            SwitchCompat editSwitchParmEq = null;
            SwitchCompat editSwitchMorphIt = null;
            SwitchCompat switchBalance = null;
            SwitchCompat switchCrossfeed = null;

            if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
                 switchEQ = volumeView.findViewById(R.id.editSwitchEqualizer);
                 editSwitchParmEq = volumeView.findViewById(R.id.editSwitchParmEq);
                 editSwitchMorphIt = volumeView.findViewById(R.id.editSwitchMorphIt);
                 switchBalance = volumeView.findViewById(R.id.switchBalance);
                 switchCrossfeed = volumeView.findViewById(R.id.switchCrossfeed);

                // Sets the enabled state from the bit-perfect setting before any listener is
                // attached.
                updateSwitchesEnabled();

                // One switch drives inserts 0 and 2 together, unmuting both when checked. Settings
                // are stored and the hide timer restarted only when insert 0 exists. Insert 2 is
                // toggled whenever it exists, even if insert 0 does not.
                editSwitchParmEq.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (service == null )
                                return;

                            // Each handler cancels the hide timer before it acts and restarts it
                            // afterwards, so the panel cannot close partway through a change.
                            cancelHideTimer();

                            Insert pi = service.getAudioServer().getInsert(0);
                            if (pi != null) {

                                pi.setMute(!isChecked);
                                TenBandEqFragment.storeSettings(service);
                                startHideTimer();

                                if (pi.getOtherValues().get(0) > 0.5 && isChecked) {
                                    service.isEnginePlaying();
                                }
                            }

                            pi = service.getAudioServer().getInsert(2);
                            if (pi != null)
                                pi.setMute(!isChecked);

                        } catch (Exception e) {
                            Progress.logE("onCheckedChanged parmEqSwitch", e);
                        }
                    }
                });

                // Toggles the mute on insert 1 and stores the MorphIt settings, returning early if
                // the service or its audio server is missing.
                editSwitchMorphIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            cancelHideTimer();

                            if (service == null || service.getAudioServer() == null)
                                return;
                            Insert pi = service.getAudioServer().getInsert(1);
                            if (pi != null) {

                                pi.setMute(!isChecked);
                                MorphItFragment.storeSettings(service);
                                startHideTimer();

                                if (pi.getOtherValues().get(0) > 0.5 && isChecked) {
                                    service.isEnginePlaying();
                                }
                            }
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "MorphIt switch", e, true);
                        }
                    }
                });

                // Passes the checked state to the service's balance flag and persists it through
                // `BalanceFragment`.
                switchBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (service == null)
                                return;

                            cancelHideTimer();

                            service.setBalanceEnabled(isChecked);
                            BalanceFragment.storeBalanceSettings(service);
                            startHideTimer();
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "Balance switch", e, true);
                        }
                    }
                });

                // Passes the checked state to the service's crossfeed flag and persists it through
                // `AppContext`.
                switchCrossfeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (service == null)
                                return;

                            cancelHideTimer();

                            service.setCrossFeedEnabled(isChecked);
                            AppContext.storeCrossFeedSettings(service);
                            startHideTimer();
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "Crossfeed switch", e, true);
                        }
                    }
                });

                // The equalizer, parametric EQ and MorphIt buttons get click handlers only on the
                // ORIGINAL device type.
                if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL)
                {
                    volumeView.findViewById(R.id.eq_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                if (service == null)
                                    return;

                                cancelHideTimer();

                                // While a bit-perfect mode is active (setting above 0), the screen
                                // is not opened and a short toast is shown instead.
                                if (MediaPlaybackService.getBitPerfectSetting(getContext(), service) > 0) {
                                    Toast.makeText(getContext(), getString(R.string.bitPerfect) + "!", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The tapped button is handed to `showFragment` as the shared
                                // element for the transition into the next screen.
                                ArrayList<View> al = new ArrayList<View>();

                                al.add(volumeView.findViewById(R.id.eq_button));
                                ScreenSlidePagerActivity.m_activity.showFragment(new EqualizerFragment(), "EQActivity", al, null, true);
                            } catch (Exception e) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick eq_button volume", e, true);
                            }
                        }
                    });
                    volumeView.findViewById(R.id.parm_eq_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                cancelHideTimer();

                                if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.ORIGINAL) {
                                    Progress.ShowErrorDialog("The parametric EQ requires an in-app purchase and is not available in this version!");
                                    return;
                                }

                                if (MediaPlaybackService.getBitPerfectSetting(getContext(), service) > 0) {
                                    Toast.makeText(getContext(), getString(R.string.bitPerfect) + "!", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                ArrayList<View> al = new ArrayList<View>();

                                al.add(volumeView.findViewById(R.id.parm_eq_button));
                                ScreenSlidePagerActivity.m_activity.showFragment(new TenBandEqFragment(), "TB_EQActivity", al, null, true);

                            } catch (Exception e) {
                                Progress.logE("onClick parm_eq_button", e);
                            }
                        }
                    });
                    volumeView.findViewById(R.id.morphit_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                cancelHideTimer();

                                if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.ORIGINAL) {
                                    Progress.ShowErrorDialog("MorphIt requires an in-app purchase and is not available in this version!");
                                    return;
                                }

                                if (MediaPlaybackService.getBitPerfectSetting(getContext(), service) > 0) {
                                    Toast.makeText(getContext(), getString(R.string.bitPerfect) + "!", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                ArrayList<View> al = new ArrayList<View>();

                                al.add(volumeView.findViewById(R.id.morphit_button));
                                ScreenSlidePagerActivity.m_activity.showFragment(new MorphItFragment(), "TB_MorphItActivity", al, null, true);
                            } catch (Exception e) {
                                Progress.logE("onClick morphit_button", e);
                            }
                        }
                    });
                }

                // Unlike the three buttons above, the balance button is wired on every device type
                // that reaches this branch.
                volumeView.findViewById(R.id.balance_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            cancelHideTimer();

                            if (MediaPlaybackService.getBitPerfectSetting(getContext(), service) > 0) {
                                Toast.makeText(getContext(), getString(R.string.bitPerfect) + "!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ArrayList<View> al = new ArrayList<View>();

                            al.add(volumeView.findViewById(R.id.balance_button));
                            ScreenSlidePagerActivity.m_activity.showFragment(new BalanceFragment(), "BalanceActivity", al, null, true);
                        } catch (Exception e) {
                            Progress.logE("onClick balance_button", e);
                        }
                    }
                });
                volumeView.findViewById(R.id.crossfeed_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            cancelHideTimer();

                            if (MediaPlaybackService.getBitPerfectSetting(getContext(), service) > 0) {
                                Toast.makeText(getContext(), getString(R.string.bitPerfect) + "!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ArrayList<View> al = new ArrayList<View>();

                            al.add(volumeView.findViewById(R.id.crossfeed_button));
                            // Opens the crossfeed screen, which is the `AppContext` fragment,
                            // after the same bit-perfect check as the balance button.
                            ScreenSlidePagerActivity.m_activity.showFragment(new AppContext(), "CrossFeedActivity", al, null, true);
                        } catch (Exception e) {
                            Progress.logE("onClick crossfeed_button", e);
                        }
                    }
                });

                // The mixer screen opens with no bit-perfect check.
                volumeView.findViewById(R.id.hardware_volume_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            cancelHideTimer();

                            final ArrayList<View> al = new ArrayList<>();

                            al.add(volumeView.findViewById(R.id.hardware_volume_button));

                            ScreenSlidePagerActivity.m_activity.showFragment(new MixerFragment(), "MixerActivity", al, null, true);
                        } catch (Exception e) {
                            Progress.logE("onClick hardware_volume_button", e);
                        }
                    }
                });

                // Passes the checked state to the service's equalizer flag and stores the
                // equalizer settings with the current context.
                switchEQ.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            cancelHideTimer();

                            // Enable/Disable EQ
                            service.setEqEnabled(isChecked);
                            EqualizerFragment.storeSettings(service, getContext());
                            startHideTimer();
                        } catch (Exception e) {
                            Progress.logE("onCheckedChanged EQ", e);
                        }
                    }
                });

                // Runs last in this branch, so removing the card from the grid happens after all
                // grid children are wired.
                setupBitPerfectCard();
            }

            // Only changes made by the user are sent to the service, so the `setProgress` call in
            // `refreshVolumeUi` does not send the value back. Touching the bar cancels the hide
            // timer. Preferences are saved once, on release, not on each step.
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        try {
                            applyVolumeProgress(progress, service);
                            updateVolumeLabel(isDsdEncoded(), service);
                        } catch (Exception e) {
                            Progress.logE("onProgressChanged FxFragment seekbar", e);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    cancelHideTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    saveVolumePrefs(service);
                    startHideTimer();
                }
            });

            // Both buttons are enabled first, then disabled when `isCurrentTrackSupported` is
            // true. Click handlers are attached only in the other case.
            TextView deviceMinusButton = volumeView.findViewById(R.id.minus_volume_button);
            TextView devicePlusButton = volumeView.findViewById(R.id.plus_volume_button);
            deviceMinusButton.setEnabled(true);
            devicePlusButton.setEnabled(true);

            if (isCurrentTrackSupported()) {
                deviceMinusButton.setEnabled(false);
                devicePlusButton.setEnabled(false);
            } else {
                deviceMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (service == null)
                                return;

                            cancelHideTimer();

                            // Lowers the level by one step and clamps it; for example, with a step
                            // of 0.05 the level goes from 0.75 to 0.70, and from 0.03 to 0.0. The
                            // new level is applied, saved, and shown.
                            volume = clampVolume(volume - MediaPlaybackService.getVolumeStep(ScreenSlidePagerActivity.m_activity));
                            service.setVolumeLevel(volume);
                            saveVolumePrefs(service);
                            refreshVolumeUi();
                            startHideTimer();
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick minus volume", e, true);
                        }
                    }
                });

                devicePlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            cancelHideTimer();

                            // The `volume` field changes even when the activity or service is
                            // missing. The new level is applied, saved and shown only when both
                            // exist.
                            volume = clampVolume(volume + MediaPlaybackService.getVolumeStep(ScreenSlidePagerActivity.m_activity));
                            if (ScreenSlidePagerActivity.m_activity != null && service != null) {
                                service.setVolumeLevel(volume);
                                saveVolumePrefs(service);
                                refreshVolumeUi();
                                startHideTimer();
                            }
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick plus volume", e, true);
                        }
                    }
                });
            }

            // Responds only to the "VolumeControl" key: it rereads the level and redraws the
            // graphic view. Any exception is logged.
            prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    try {
                        if (key.contentEquals("VolumeControl")) {
                            readCurrentVolume();
                            gfxView.invalidate();
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.logError("Exception in onSharedPreferenceChanged");
                    }
                }
            };

            // Registered on the default preferences, the same store that `setupBitPerfectCard` and
            // `updateVolumeLabel` read.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            pref.registerOnSharedPreferenceChangeListener(prefListener);

            // Album-art tinting happens only when "ColouredBackground2" is "0"; because the
            // default is "0", a missing key also tints.
            if (pref.getString("ColouredBackground2", "0").contentEquals("0")) {
                MediaQueue.QueueItem item = service.getCurrentItem();
                if (item != null && item.trackInfo != null && item.model != null) {
                    try {
                        // Looks up a cached image by the current track's title and album; nothing
                        // is tinted when none is found.
                        OneImageCache img = AppUtils.findDefaultCache(item.trackInfo.getTitle(), item.trackInfo.getAlbum());

                        if (img != null) {
                            androidx.palette.graphics.Palette bmp = img.getPalette();
                            // Serves as both the starting value of `colorEnabled` and the color of
                            // every thumb filter below.
                            final int colorUninitialized = -1;
                            int colorEnabled = colorUninitialized;

                            androidx.palette.graphics.Palette.Swatch dominantColor = bmp.getDominantSwatch();
                            androidx.palette.graphics.Palette.Swatch mostSaturatedColor = bmp.getVibrantSwatch();
                            androidx.palette.graphics.Palette.Swatch mostSaturatedMutedColor = bmp.getMutedSwatch();
                            // The vibrant swatch is preferred and the muted swatch is the
                            // fallback. With neither, `colorEnabled` keeps the value of
                            // `colorUninitialized`.
                            if (mostSaturatedColor != null)
                                colorEnabled = mostSaturatedColor.getRgb();
                            else if (mostSaturatedMutedColor != null)
                                colorEnabled = mostSaturatedMutedColor.getRgb();

                            // Thumb filters are applied whenever an image was found, using
                            // `colorUninitialized` with SRC_IN so the drawable's shape takes that
                            // single color.
                            volumeSeekBar.getThumb().setColorFilter(colorUninitialized, PorterDuff.Mode.SRC_IN);
                            if (editSwitchParmEq != null) {
                                switchEQ.getThumbDrawable().setColorFilter(colorUninitialized, PorterDuff.Mode.SRC_IN);
                                editSwitchParmEq.getThumbDrawable().setColorFilter(colorUninitialized, PorterDuff.Mode.SRC_IN);
                                editSwitchMorphIt.getThumbDrawable().setColorFilter(colorUninitialized, PorterDuff.Mode.SRC_IN);
                                switchBalance.getThumbDrawable().setColorFilter(colorUninitialized, PorterDuff.Mode.SRC_IN);
                                switchCrossfeed.getThumbDrawable().setColorFilter(colorUninitialized, PorterDuff.Mode.SRC_IN);
                            }

                            // Track and progress tints are applied only when the palette has a
                            // dominant swatch, but the color itself comes from the vibrant or
                            // muted swatch chosen above.
                            if (dominantColor != null) {
                                volumeSeekBar.getProgressDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.SRC_IN);
                                if (editSwitchParmEq != null) {
                                    switchEQ.getTrackDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.SRC_IN);
                                    editSwitchParmEq.getTrackDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.SRC_IN);
                                    editSwitchMorphIt.getTrackDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.SRC_IN);
                                    switchBalance.getTrackDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.SRC_IN);
                                    switchCrossfeed.getTrackDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.SRC_IN);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("VolumeDialog seekbar", e);
                    }
                }
            }
        }
    }

    /**
     * Builds the label from the output mode. Mode 1 shows software volume, or bit-perfect with a
     * hi-res driver and a rate the service can play. Mode 3 branches on the play mode: 0 gives
     * no-control or bit-perfect, 1 gives software or DSD volume, 2 gives hardware volume in dB.
     * Mode 5 shows cast volume and mode 6 shows UPnP volume. Any other mode leaves the label
     * empty.
     */
    void updateVolumeLabel(boolean isDsdEncoded, MediaPlaybackService.LocalBinder binder)
    {
        if (binder == null || getContext() == null)
            return;

        // Despite its name, this holds the play mode from `getPlaybackMode`, not a queue length.
        final int queueLength = getPlaybackMode();
        String s = "";
        int rating = binder.getOutputMode();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (rating == 1) {
            s = getString(R.string.softwareVolume);
            if (AudioPlayer.usesHiResDriver(pref, getContext())) {
                MediaQueue.QueueItem currentItem = binder.getCurrentItem();
                if (currentItem != null && currentItem.trackInfo != null && binder.canPlayAtTrackRate(currentItem.trackInfo)) {
                    s = getString(R.string.bitPerfect);
                }
            }
        } else if (rating == 3) {
            if (queueLength != 0) {
                if (queueLength != 1) {
                    if (queueLength == 2) {
                        s = getString(R.string.hardwareVolume);
                        boolean[] res = new boolean[1];
                        res[0] = false;
                        IVolumeController volActual = binder.getAudioServer().getVolumeController();

                        if (volActual != null && volActual.hasVolume()) {
                            // Worked example for the conversion below: a raw value of -2560 is
                            // shown as -10.0 dB. The dB part is added only when the controller
                            // sets the success flag.
                            int value = volActual.getCurrentVolume(res);
                            // the hardware volume is given in steps of 1/256 dB
                            if (res[0])
                                s += String.format(" %.1f dB", (((double) value) / 256.0));
                        }
                    }
                } else {
                    if (!isDsdEncoded) {
                        s = getString(R.string.softwareVolume);
                    } else {
                        s = getString(R.string.dsdVolume);
                    }
                }
            } else {
                if (MediaPlaybackService.getBitPerfectSetting(getActivity(), binder) == 0)
                    s = getString(R.string.noVolumeControl);
                else
                    s = getString(R.string.bitPerfect);
            }
        }
        else if (rating == 5) {
            s = getString(R.string.castVolume);
            if (binder.getServiceRef().get().castHandler != null) {
                int max = binder.getServiceRef().get().castHandler.getMaxVolume();
                // Scales the normalized level to the cast device's range and truncates; for
                // example 0.5 with a maximum of 20 shows 10.
                s += String.format(" %d", (int)(volume * max));
            }
        }
        else if (rating == 6) {
            s = getString(R.string.upnpVolume);
            if (binder.getServiceRef().get().upnpHandler != null) {
                int volPercent = binder.getServiceRef().get().upnpHandler.getVolumePercent();
                s += String.format(" %d", volPercent);
            }
        }

        // The match is on the label text, so only the software-volume label gets a dB suffix,
        // computed as 20·log10(volume). For example 0.5 gives -6.0dB and 1.0 gives 0.0dB.
        // `String.format` uses the default locale, so the decimal separator can differ.
        if (s.contentEquals(getString(R.string.softwareVolume))) {
            double logVol = Math.log10(volume) * 20.0;
            s += String.format(" %.1fdB", logVol);
        }

        TextView tv = volumeView.findViewById(R.id.volume_label);
        tv.setText(s);
    }

    /**
     * The product is truncated, so 0.756 with max 100 sets progress 75. Progress is skipped under
     * the same mode and DSD conditions that disable the bar in `setupControls`, but the label is
     * updated every time.
     */
    void refreshVolumeUi() {
        final boolean bDsdStream = isDsdEncoded();
        int seekbarVolume = (int) (volume * volumeSeekBar.getMax());
        final int mode = getPlaybackMode();

        if (!(seekbarVolume < 0 || mode <= 0 || (bDsdStream && mode != 2)))
            volumeSeekBar.setProgress(seekbarVolume);
        updateVolumeLabel(bDsdStream, service);
    }

    /**
     * Returns 0 without a service, which disables the seek bar and skips progress updates.
     */
    int getPlaybackMode() {
        return (service != null) ? service.getPlayMode() : 0;
    }

    /**
     * `gfxView` is assigned even when the layout has no such view, in which case it is null and
     * nothing is initialized.
     */
    public void setupGfxView() {
        TopGfxView topGfxView = volumeView.findViewById(R.id.topgfxView);
        gfxView = topGfxView;

        if (topGfxView != null) {
            gfxView.init();
            gfxView.setActive(true);
        }
    }

    /**
     * True only when the shared binder exists and the service reports both mono enabled and DSD
     * encoding. An exception is logged and gives false.
     */
    boolean isDsdEncoded() {
        boolean result = false;
        try {
            if (AppUtils.playbackBinder != null && service.isMonoEnabled() && service.isDsdEncoded())
                result = true;
        }
        catch (Exception e)
        {
            Progress.appendErrorLog("Exception in isDSDEncoded " + e);
        }
        return result;
    }

    /**
     * Fills `volume` from the active output. For cast (output mode 5) it uses current / max, for
     * example 7 of 20 gives 0.35. For UPnP (mode 6) it uses percent / 100, then repeats that when
     * the asynchronous query reports back. Both of these return early after refreshing the UI.
     * Otherwise play mode 1 takes the service's software level, and volume control mode 2 reads
     * the hardware level.
     */
    public void readCurrentVolume() {
        try {
            if (ScreenSlidePagerActivity.m_activity == null || service == null)
                return;
            if (service != null &&
                    service.getServiceRef() != null &&
                    service.getServiceRef().get() != null &&
                    service.getServiceRef().get().audioServer != null) {
                if (service.getOutputMode() == 5 && service.getServiceRef().get().castHandler != null && service.getServiceRef().get().castHandler.getMaxVolume() > 0) {
                    int max = service.getServiceRef().get().castHandler.getMaxVolume();
                    int actual = service.getServiceRef().get().castHandler.getVolume();
                    volume = ((float) actual) / max;
                    refreshVolumeUi();
                    return;
                } else if (service.getOutputMode() == 6 && service.getServiceRef().get().upnpHandler != null) {
                    int actual = service.getServiceRef().get().upnpHandler.getVolumePercent();
                    volume = actual / 100f;
                    refreshVolumeUi();

                    // The callback ignores the value it receives and rereads the handler's stored
                    // percent before refreshing.
                    service.getServiceRef().get().upnpHandler.queryVolume(new VolumeCallback() {
                        @Override
                        public void onValueChanged(int value) {
                            try {
                                int actual = service.getServiceRef().get().upnpHandler.getVolumePercent();
                                volume = actual / 100f;
                                refreshVolumeUi();
                            } catch (Exception e) {
                                Progress.logE("", e);
                            }
                        }
                    });
                    return;
                }
            }

            // When neither condition holds, `volume` keeps its previous value.
            final int mode = getPlaybackMode();
            if (mode == 1) {
                volume = service.getVolume();
            } else if (service.getVolumeControlMode() == 2) {
                readHardwareVolume();
            }

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in loadVolumePrefs()", e, true);
        }
    }

    /*
     * Reads the volume level from the hardware volume controls.
     */
    public void  readHardwareVolume() {
        try {
            // The guards are repeated here so the method can also be called on its own, not only
            // from readCurrentVolume.
            if (ScreenSlidePagerActivity.m_activity == null || service == null || service.getVolumeControlMode() != 2 || service.getAudioServer() == null)
                return;

            IVolumeController volumeActual = service.getAudioServer().getVolumeController();

            if (volumeActual == null || !volumeActual.hasVolume())
                return;

            // `res` carries the flag from the current-volume call. `res2` is passed to both the
            // min and max calls, so whatever the later call leaves in it decides the check below.
            boolean[] res = new boolean[1];
            res[0] = false;
            boolean[] res2 = new boolean[1];
            res2[0] = false;

            int actual = volumeActual.getCurrentVolume(res);
            final int hardwMin = volumeActual.getMinVolume(res2);
            final int hardwMax = volumeActual.getMaxVolume(res2);

            if (res[0] && res2[0]) {
                // Maps the hardware range onto 0 to 1; for example min -12800, max 0 and actual
                // -6400 give 0.5. The result is not clamped here.
                volume = (float) (actual - hardwMin) / (float) (hardwMax - hardwMin);
                refreshVolumeUi();
            }

        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in setVolumeFromHardwareControls()", e, true);
        }

    }

    /**
     * Removing any pending post first keeps a single hide scheduled; each call pushes the hide
     * back to 4000 ms from now.
     */
    public void startHideTimer() {
        try {
            if (hideEnabled) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 4000);
            }
        } catch (Exception e) {
            Progress.logE("startHideTimer volume", e);
        }
    }

    /**
     * Runs whatever `hideEnabled` is, so a pending hide is always removed.
     */
    public void cancelHideTimer() {
        try {
            hideHandler.removeCallbacks(hideRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // refresh the UI, and restart the hide timer
    public void refreshVolumeState() {
        // Reading comes first so the refreshed seek bar and label show the service's current
        // level; the graphic is redrawn from the same value.
        readCurrentVolume();
        refreshVolumeUi();
        gfxView.invalidate();
        startHideTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so the reused view is detached from its old container
        // before being returned again.
        if (volumeView != null) {
            // re-use the existing view
            ViewGroup parent = (ViewGroup) volumeView.getParent();
            if (parent != null)
                parent.removeView(volumeView);
        } else {
            if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
                volumeView = inflater.inflate(LayoutIds2.volumeFluvius, container, false);
            else
                volumeView = inflater.inflate(LayoutIds2.volumeDefault, container, false);
        }

        // When nested inside another fragment, the transitions are set on the parent, since that
        // is the fragment being shown.
        Fragment targetFragment = getParentFragment() != null ? getParentFragment() : this;

        targetFragment.setSharedElementEnterTransition(androidx.transition.TransitionInflater.from(getContext()).inflateTransition(R.transition.tertiary_theme));

        Transition t = new Fade();
        t.setDuration(400);
        targetFragment.setEnterTransition(t);

        GridLayout gridLayout = volumeView.findViewById(R.id.volumeGrid);
        if ( gridLayout != null) {
            // The effects grid uses three columns in landscape and two otherwise.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridLayout.setColumnCount(3);
            } else {
                gridLayout.setColumnCount(2);
            }
        }

        return volumeView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null)
        {
            // Sets the action bar title whenever the panel resumes, if the activity has an action
            // bar.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.volumeTitle));

            // Binds only when the shared binder is still null, which pairs with the default
            // constructor that read it.
            if (AppUtils.playbackBinder == null)
                bindToService();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The graphic view is set up before the controls, so the preference listener registered in
        // `setupControls` finds `gfxView` already assigned.
        setupGfxView();
        setupControls();

        if (hideEnabled)
            startHideTimer();

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        try {
            SwitchCompat editSwitchEqualizer = null;
            SwitchCompat editSwitchParmEq = null;
            SwitchCompat editSwitchMorphIt = null;
            SwitchCompat switchBalance = null;
            SwitchCompat switchCrossfeed = null;

            if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
                editSwitchEqualizer = volumeView.findViewById(R.id.editSwitchEqualizer);
                editSwitchParmEq = volumeView.findViewById(R.id.editSwitchParmEq);
                editSwitchMorphIt = volumeView.findViewById(R.id.editSwitchMorphIt);
                switchBalance = volumeView.findViewById(R.id.switchBalance);
                switchCrossfeed = volumeView.findViewById(R.id.switchCrossfeed);

                // Falls back to the shared binder if this fragment has none yet.
                if (service == null && AppUtils.playbackBinder != null)
                    service = AppUtils.playbackBinder;

                if (service != null) {
                    updateSwitchesEnabled();
                    editSwitchEqualizer.setChecked(service.isEqEnabled());

                    if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL &&
                            service.getAudioServer() != null) {
                        // The parametric EQ and MorphIt switches show checked when inserts 0 and 1
                        // are unmuted, which matches how their listeners set the mute.
                        editSwitchParmEq.setChecked(!service.getAudioServer().getInsert(0).getMute());
                        editSwitchMorphIt.setChecked(!service.getAudioServer().getInsert(1).getMute());
                    }

                    switchBalance.setChecked(service.isBalanceEnabled());
                    switchCrossfeed.setChecked(service.isCrossFeedEnabled());
                } else {
                    // Without any binder the switches cannot be filled, so the panel closes
                    // itself. An exception while restoring also closes it.
                    if (getActivity() != null)
                        getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        } catch (Exception e) {
            if (getActivity() != null)
                getActivity().getSupportFragmentManager().popBackStack();
        }
    }

}
