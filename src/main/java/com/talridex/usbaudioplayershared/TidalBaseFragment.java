/*
 * Serves as the base for Tidal screens, adding a Tidal options menu with a login item and a
 * streaming quality dialog. When the playback service is bound, it fetches the Tidal database and
 * checks the login. checkLogin may show a one-time Wi-Fi warning, restores the session if needed,
 * and then calls the listener, which applies the logged-in state on the UI thread through
 * onLoginStateChanged. The quality dialog reads and writes integer codes in the default shared
 * preferences under TidalQuality and TidalCellQuality.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class TidalBaseFragment extends BrowserFragment {
    protected boolean loginChecked = false;
    protected MediaMetadata loadingState = new MediaMetadata();
    /**
     * Set in onServiceBound and null before that or when the service has no Tidal database, so
     * every use checks it first.
     */
    TidalDatabase tidalDatabase;
    /**
     * Static, so once the Wi-Fi warning has been shown, no other instance shows it again in this
     * process.
     */
    static boolean warningShown = false;

    /**
     * Builds the dialog from its layout and preselects the saved Wi-Fi and cellular choices. On
     * confirm it saves both codes and asks the database to ensure the subscription.
     */
    private void showQualityDialog() {
        View passView = LayoutInflater.from(getActivity()).inflate(LayoutIds2.qualityDialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(StringResources.qualityDialogTitle));

        builder.setView(passView);
        final AlertDialog dialog = builder.create();

        Button confirmButton = passView.findViewById(ResourceIds.qualityOkButton);
        Button cancelButton = passView.findViewById(ResourceIds.qualityCancelButton);

        final RadioButton rbLowBitrate = passView.findViewById(ResourceIds.qualityLowBitrate);
        final RadioButton rbHighBitrate = passView.findViewById(ResourceIds.qualityHighBitrate);
        final RadioButton rbLosslessHires = passView.findViewById(ResourceIds.qualityLosslessHires);
        final RadioButton rbLossless = passView.findViewById(ResourceIds.qualityLossless);

        final RadioButton rbLowBitrateCell = passView.findViewById(ResourceIds.qualityLowBitrateCell);
        final RadioButton rbHighBitrateCell = passView.findViewById(ResourceIds.qualityHighBitrateCell);
        final RadioButton rbLossless16BitCell = passView.findViewById(ResourceIds.qualityLossless16BitCell);
        final RadioButton rbLossless16Bit48kCell = passView.findViewById(ResourceIds.qualityLossless16Bit48kCell);
        final RadioButton rbLossless16Bit44kCell = passView.findViewById(ResourceIds.qualityLossless16Bit44kCell);

        // Without a database this default still clamps saved codes 2 and 3 below, but no buttons
        // are hidden.
        TidalDatabase.TidalQuality highestQuality = TidalDatabase.TidalQuality.QUALITY_HIGH;
        if (tidalDatabase != null) {
            highestQuality = tidalDatabase.getHighestQuality();
            if (highestQuality == TidalDatabase.TidalQuality.QUALITY_HIGH) {
                // Only QUALITY_HIGH is available for this account, hide the options for values 2 and 3
                rbHighBitrate.setVisibility(View.GONE);
                rbLowBitrate.setVisibility(View.GONE);

                rbHighBitrateCell.setVisibility(View.GONE);
                rbLossless16BitCell.setVisibility(View.GONE);
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // Wi-Fi codes are 0 for rbLossless, 2 for rbLowBitrate and 3 for rbHighBitrate, with
        // anything else meaning rbLosslessHires; the default 2 preselects rbLowBitrate. With only
        // QUALITY_HIGH available, a saved 3 becomes 1 and so preselects rbLosslessHires.
        int savedQuality = preferences.getInt("TidalQuality", 2);
        if (highestQuality == TidalDatabase.TidalQuality.QUALITY_HIGH) {
            if (savedQuality == 2
                 || savedQuality == 3) {
                savedQuality = 1;
            }
        }

        switch (savedQuality) {
            case 0:
                rbLossless.setChecked(true);
                break;
            case 2:
                rbLowBitrate.setChecked(true);
                break;
            case 3:
                rbHighBitrate.setChecked(true);
                break;
            default:
                rbLosslessHires.setChecked(true);
                break;
        }

        // Cellular codes are 0 for rbLossless16Bit44kCell, 2 for rbHighBitrateCell, 3 for
        // rbLossless16BitCell and 4 for rbLowBitrateCell, with anything else meaning
        // rbLossless16Bit48kCell. The default 4 picks rbLowBitrateCell, and a clamped 2 or 3
        // becomes 1 and picks rbLossless16Bit48kCell.
        int savedQualityCell = preferences.getInt("TidalCellQuality", 4);
        if (highestQuality == TidalDatabase.TidalQuality.QUALITY_HIGH) {
            if (savedQualityCell == 2
                    || savedQualityCell == 3) {
                savedQualityCell = 1;
            }
        }

        switch (savedQualityCell) {
            case 0:
                rbLossless16Bit44kCell.setChecked(true);
                break;
            case 2:
                rbHighBitrateCell.setChecked(true);
                break;
            case 3:
                rbLossless16BitCell.setChecked(true);
                break;
            case 4:
                rbLowBitrateCell.setChecked(true);
                break;
            default:
                rbLossless16Bit48kCell.setChecked(true);
                break;
        }

        // Set up click listener
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    int finalQuality;

                    // This is the reverse of the switches above, so the codes round-trip. If none
                    // of the tested buttons is checked, the result is 1 for Wi-Fi and 4 for
                    // cellular.
                    if (rbLowBitrate.isChecked()) {
                        finalQuality = 2;
                    } else if (rbHighBitrate.isChecked()) {
                        finalQuality = 3;
                    } else if (rbLossless.isChecked()) {
                        finalQuality = 0;
                    } else {
                        finalQuality = 1;
                    }

                    int finalQualityCell;

                    if (rbHighBitrateCell.isChecked()) {
                        finalQualityCell = 2;
                    } else if (rbLossless16BitCell.isChecked()) {
                        finalQualityCell = 3;
                    } else if (rbLossless16Bit48kCell.isChecked()) {
                        finalQualityCell = 1;
                    } else if (rbLossless16Bit44kCell.isChecked()) {
                        finalQualityCell = 0;
                    } else {
                        finalQualityCell = 4;

                    }

                    // Now save the new preferences
                    SharedPreferences.Editor editPreferences = preferences.edit();
                    editPreferences.putInt("TidalQuality", finalQuality);
                    editPreferences.putInt("TidalCellQuality", finalQualityCell);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editPreferences.apply();

                    dialog.dismiss();

                    ErrorReporter.showTextBlock(getActivity(), getString(StringResources.qualitySavedTitle), getString(StringResources.qualitySavedMessage));

                    // getContext is null once the fragment is detached, and in that case the
                    // subscription is not ensured.
                    if (tidalDatabase != null && getContext() != null) {
                        tidalDatabase.ensureSubscription(null);
                    }
                } catch (Exception ex) {
                    // Any failure while saving is shown to the user instead of escaping the click
                    // handler.
                    ErrorReporter.showExceptionDialog(getActivity(),"in askQuality", ex, true );
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(MenuIds.tidalMenu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == ResourceIds.tidalLoginItem) {
                TidalLoginFragment tlLogin = new TidalLoginFragment();
                tlLogin.setMessage(getString(StringResources.tidalLoginMessage));
                tlLogin.setLoginListener(new ActionListener() {
                    @Override
                    public void onAction() {
                        // The switch to fragment index 7 goes through runOnUiThread, so it happens
                        // on the UI thread whichever thread calls the login listener.
                        ScreenSlidePagerActivity.m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ScreenSlidePagerActivity.m_activity.showFragmentByIndex(7);
                                } catch (Exception ex) {
                                    Progress.logE("uithread callback login tidal2", ex);
                                }
                            }
                        });
                    }
                });
                ScreenSlidePagerActivity.m_activity.showFragment(tlLogin, "TidalLoginFragment", null, null, false);
                return true;
            }
            else if (id == ResourceIds.tidalQualityItem) {
                showQualityDialog();
                return true;
            }

        } catch (Exception ex) {
            Progress.logE("TidalBase:onOptionsItemSelected", ex);
        }

        // Unhandled or failed items return false, so menu processing continues elsewhere.
        return false;
    }

    @Override
    protected void onServiceBound() {

        try {
            // Without a bound service there is no database to check, so the login state is left
            // unchanged.
            if (service == null)
                return;

            tidalDatabase = service.getTidalDatabase();

            // checkLogin calls onFailure once the user is logged in or the session restore has
            // called back, so that callback is where onLoginStateChanged(true) runs, while onReady
            // only logs.
            checkLogin(new PlaybackListener() {
                @Override
                public void onReady() {
                    Logger.logVerbose("no login");
                }

                @Override
                public void onFailure() {
                    try {
                        if (tidalDatabase != null) {
                            // m_activity is static and may be null, in which case the state change
                            // is skipped.
                            if (ScreenSlidePagerActivity.m_activity != null) {
                                ScreenSlidePagerActivity.m_activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            onLoginStateChanged(true);
                                        } catch (Exception ex) {
                                            Progress.logE("uithread callback login tidal onServiceConnected", ex);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(getActivity(), "Exception in onServiceConnected/checkLogin TidalBaseFragment!", ex, true);
                    }
                }
            });

        } catch (Exception ex) {
            Progress.logE("onServiceConnected TidalBaseFragment", ex);
        }
    }

    /**
     * Hook with no behaviour here; onServiceBound calls it with true on the UI thread.
     */
    protected void onLoginStateChanged(boolean loggedIn) {
        // Do nothing
    }

    /**
     * Shows the Wi-Fi warning at most once per process, only when b.isActiveNetworkConnected() is
     * true and b.isNetworkConnected() is false. It then reports the login state to listener.
     */
    protected void checkLogin(PlaybackListener listener) {
        if (service != null && service.isActiveNetworkConnected() && !service.isNetworkConnected() && !warningShown) {
            // On FLUVIUS devices the warning is skipped and warningShown stays false, so this
            // check repeats on every call.
            if (AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
                ErrorReporter.showDialogOnce(getActivity(),
                        getString(StringResources.tidalWifiWarning),
                        getString(android.R.string.ok),
                        null,
                        "TidalWiFiWarning",
                        null);
                warningShown = true;
            }
        }

        // Without a database or a listener, nothing is checked and nothing is reported.
        if (tidalDatabase != null && listener != null) {
            try {
                if (!tidalDatabase.isLoggedIn()) {
                    // When not logged in, restoreSession is given the service and its callback
                    // reports to the listener. Exceptions thrown on this path end in the error
                    // dialog below.
                    tidalDatabase.restoreSession(service.serviceRef.get(), new ActionListener() {
                        @Override
                        public void onAction() {
                            try {
                                listener.onFailure();
                            } catch (Exception ex) {
                                Progress.logE("Login Tidal cb", ex);
                            }
                        }
                    }, false);
                } else {
                    // Already logged in, so the listener is told at once on the calling thread.
                    listener.onFailure();
                }
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(getActivity(), "Failed to read username/password!", ex, true);
            }
        }
    }

}
