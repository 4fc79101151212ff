/*
 * Shows a dialog for choosing where audio goes: a fixed first "no cast device" row, then
 * Chromecast routes, then UPnP renderers, all in one RecyclerView whose row numbers are offset by
 * these groups. The playback service is bound in onResume and unbound in onStop. Once it connects,
 * the route and renderer lists are filled, the fragment registers itself with the UPnP service so
 * that onFinished refreshes the renderers, and a route listener refreshes the Chromecast routes.
 * The connect button turns the selected row back into a route or device and switches playback
 * output, using per-device limits that the settings dialogs store in the default
 * SharedPreferences. A static purchase dialog, whose options depend on how many days the app has
 * been installed, is also kept here and is shown after a UPnP connection.
 */
package com.talridex.usbaudioplayershared;

import app.upnp.UpnpManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.AudioServer;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jupnp.model.meta.Device;

/**
 * Represents a fragment that will help with the connection (or disconnection) to a Casting device
 */
public class CastEntrySelectorFragment extends androidx.fragment.app.DialogFragment implements FinishedCallback {
    protected RecyclerView entryList;
    protected CastDeviceAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Set in onServiceConnected from the service and cleared in onStop, so it is null until the
     * service has connected.
     */
    CastHandler castHandler = null;
    /**
     * Route at index i is shown at adapter row 1 + i, because row 0 is the fixed no-device entry.
     */
    ArrayList<androidx.mediarouter.media.MediaRouter.RouteInfo> chromecastRoutes = new ArrayList<>();
    /**
     * Device at index i is shown at adapter row 1 + chromecastRoutes.size() + i; the list is
     * replaced as a whole on each refresh rather than changed in place.
     */
    ArrayList<Device> upnpDevices = new ArrayList<>();

    /**
     * Non-null while the playback service is bound; onResume checks it to avoid binding twice, and
     * onStop clears it after unbinding.
     */
    private AppUtils.ServiceToken serviceBinding = null;
    /**
     * Set when the service connects and cleared on disconnect, which is why every use first checks
     * it and its service reference for null.
     */
    protected MediaPlaybackService.LocalBinder serviceBinder = null;

    /**
     * Shows nothing but an info text when already licensed. Otherwise it fills the three purchase
     * options with prices and hides some of them by install age. A non-empty message is shown as
     * an info block after the close button dismisses the dialog; message must not be null, because
     * its length is read.
     */
    public static void showPurchaseDialog(LayoutInflater inflater, Activity activity, final MediaPlaybackService service, final String message) {
        if (AppConfig.listener.isLicensed()) {
            ErrorReporter.showTextBlock(activity, activity.getString(StringIds.infoTitle), activity.getString(StringIds.alreadyLicensedMessage));
            return;
        }

        View promptView = inflater.inflate(LayoutIds2.purchaseDialog, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(StringIds.purchaseDialogTitle));
        alertDialogBuilder.setView(promptView);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        Button closeButton = promptView.findViewById(ViewIds.purchaseCloseButton);
        Button purchaseButton = promptView.findViewById(ViewIds.purchaseButton);

        final RadioButton radioBut0 = promptView.findViewById(ViewIds.optionOneRadio);
        final RadioButton radioBut1 = promptView.findViewById(ViewIds.optionTwoRadio);
        final RadioButton radioBut2 = promptView.findViewById(ViewIds.optionThreeRadio);
        // The three product identifiers come from StorageFileUtils.xorString; sku0 is declared
        // final so the purchase click listener can capture it.
        final String sku0 = StorageFileUtils.xorString("", '\u0015');
        String sku1 = StorageFileUtils.xorString("", '(');
        String sku2 = StorageFileUtils.xorString("", '!');

        // The price map may be null, so each later lookup checks for null first and then checks
        // that the key is present.
        final Map<String, String> prices = service.getPriceMap();

        // The same day count drives both which options are shown here and which SKU the purchase
        // handler picks later.
        final long daysInstalled = getDaysInstalled(activity);

        // Example: 2000 days takes this branch and hides all three options; 400 days hides only
        // option one; 200 days leaves all three visible. 5 * 365 is 1825 days.
        if (daysInstalled >= 5 * 365) {
            TextView priceDescriptionTV = promptView.findViewById(ViewIds.priceDescription);
            TextView priceTitleTV = promptView.findViewById(ViewIds.priceTitle);
            final TextView ownedItemsTV = promptView.findViewById(ViewIds.ownedItems);
            priceDescriptionTV.setVisibility(View.GONE);
            priceTitleTV.setText(activity.getString(StringIds.longInstallPriceTitle));

            radioBut0.setVisibility(View.GONE);
            radioBut1.setVisibility(View.GONE);
            radioBut2.setVisibility(View.GONE);

            // Option three is checked for long installs; the purchase handler also forces sku2 for
            // them, so the visible selection does not decide the purchase.
            radioBut2.setChecked(true);
            if (prices != null && prices.containsKey(sku2)) {
                ownedItemsTV.setText(activity.getString(StringIds.ownedItemsLabel)+prices.get(sku2));
                ownedItemsTV.setVisibility(View.VISIBLE);
            }
        } else if (daysInstalled > 365) {
            radioBut0.setVisibility(View.GONE);
        }

        // Option two is the default selection for every install age.
        radioBut1.setChecked(true);

        // A price is appended to an option label only when the map has that SKU; otherwise the
        // layout's own text stays.
        if (prices != null) {
            if (prices.containsKey(sku0))
                radioBut0.setText(activity.getString(StringIds.purchaseOptionOne)+" Price: " + prices.get(sku0));
            if (prices.containsKey(sku1))
                radioBut1.setText(activity.getString(StringIds.purchaseOptionTwo)+" Price: " + prices.get(sku1));
            if (prices.containsKey(sku2))
                radioBut2.setText(activity.getString(StringIds.purchaseOptionThree)+" Price: " + prices.get(sku2));
        }


        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The SKU is chosen in order: sku0 by default, then sku1 or sku2 by the
                    // checked radio button, then forced to sku2 for installs of 1825 days or more.
                    // Example: 1200 days with option two checked logs a verbose line and buys
                    // sku1.
                    String sku = sku0;
                    if (radioBut1.isChecked())
                    {
                        if (daysInstalled > 3 * 365)
                            Progress.appendVerboseLog("Dishonest choice: daysInstalled = "+daysInstalled);
                        sku = sku1;
                    }
                    else if (radioBut2.isChecked())
                    {
                        sku = sku2;
                    }
                    if (daysInstalled >= 5 * 365) {
                        // ignore other selection and just buy premium feature
                        sku = sku2;
                    }
                    // The dialog is dismissed before the purchase flow starts; the purchase goes
                    // through the static activity reference, not the activity passed in.
                    alertDialog.dismiss();

                    AppConfig.listener.purchase(ScreenSlidePagerActivity.m_activity, sku);
                } catch (Exception ex) {
                    // Any failure in starting the purchase is shown as an exception dialog instead
                    // of being rethrown from the click handler.
                    ErrorReporter.showExceptionDialog(activity, "in purchase FP", ex, true);
                }
            }
        });

        // An empty message gives a plain close button; a non-empty one shows the message as an
        // info block after the dialog closes.
        if (message.length() == 0)
        {
            closeButton.setText(StringIds.closeText);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringIds.infoTitle), message);
                }
            });
        }

        alertDialog.show();
    }

    /**
     * Returns whole days between the install time and now, or 0 if anything fails, for example the
     * package lookup. A result of 0 leaves every purchase option visible.
     */
    public static long getDaysInstalled(Activity activity)
    {
        try {
            // firstInstallTime is in milliseconds since the epoch, the same unit as
            // System.currentTimeMillis.
            long installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
            long overrideInstallDate = AppConfig.listener.getInstallDateOverride();
            // The override is used only when it is positive and earlier than the real install
            // time, so it can only make the install look older, never newer.
            if (overrideInstallDate > 0 && overrideInstallDate < installed) {
                installed = overrideInstallDate;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(installed);

            // the current time is never taken as earlier than this fixed date
            Long creationDate = 1712568490396L;                 long now = System.currentTimeMillis();
            // Clamping now upward keeps a clock set in the past from shrinking the day count below
            // what the fixed bound gives.
            if (now < creationDate)
                now = creationDate;

            // The conversion truncates, so 47 hours counts as 1 day and 23 hours as 0.
            return TimeUnit.DAYS.convert(now - installed, TimeUnit.MILLISECONDS);
        }
        catch (Exception ex)
        {
        }
        return 0;
    }

    /**
     * Selects the row of the renderer the UPnP handler is currently using. If any link in the
     * chain from binder to UDN is null, or the UDN is not in upnpDevices, the current selection is
     * left unchanged.
     */
    private void highlightConnectedDevice()
    {
        if (serviceBinder == null || serviceBinder.serviceRef == null || serviceBinder.serviceRef.get() == null
            || serviceBinder.serviceRef.get().getUpnpHandler() == null || serviceBinder.serviceRef.get().getUpnpHandler().getSelectedRenderer() == null
                || serviceBinder.serviceRef.get().getUpnpHandler().getSelectedRenderer().getDevice() == null || serviceBinder.serviceRef.get().getUpnpHandler().getSelectedRenderer().getDevice().getIdentity() == null
                || serviceBinder.serviceRef.get().getUpnpHandler().getSelectedRenderer().getDevice().getIdentity().getUdn() == null)
        {
            return;
        }
        // Devices are matched by UDN string, so the same renderer is found again even after the
        // list has been fetched anew.
        String udn = serviceBinder.serviceRef.get().getUpnpHandler().getSelectedRenderer().getDevice().getIdentity().getUdn().toString();
        for (int i = 0; i < upnpDevices.size(); i++) {
            if (upnpDevices.get(i).getIdentity().getUdn().toString().contentEquals(udn))
            {
                // Example: with 2 Chromecast routes and the match at device index 1, the selected
                // row is 1 + 2 + 1 = 4.
                adapter.setSelectedPosition(1 + chromecastRoutes.size() + i);
                return;
            }
        }
    }

    /**
     * Called by the UPnP service, with which this fragment registers in onServiceConnected, when a
     * renderer scan finishes. It does nothing if the fragment is no longer attached to an
     * activity.
     */
    @Override
    public void onFinished()
    {
        if (getActivity() == null)
            return;
        // The list and the adapter are touched only on the UI thread, because the callback may
        // arrive on another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (serviceBinder != null && serviceBinder.serviceRef != null && serviceBinder.serviceRef.get() != null && serviceBinder.serviceRef.get().getUPnPService() != null) {
                        // The new list must be in place before highlightConnectedDevice runs,
                        // because it computes row numbers from the list's indices.
                        upnpDevices = serviceBinder.serviceRef.get().getUPnPService().getRemoteRenderers();
                        highlightConnectedDevice();
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Progress.logE("scanNow", ex);
                }
            }
        });
    }

    /**
     * Maps adapter rows to the three groups: row 0 is the no-device entry, then the routes, then
     * the UPnP devices. selectedPosition holds the adapter row that the connect button will act
     * on.
     */
    class CastDeviceAdapter extends RecyclerView.Adapter<CastDeviceAdapter.DeviceViewHolder> {
        /**
         * Starts at 0, so the no-device entry is selected until the user or
         * highlightConnectedDevice picks another row.
         */
        int selectedPosition = 0;

        /**
         * Opens a dialog holding a sample-rate and a resolution limit for one Chromecast route,
         * stored under "Chromecast|" plus the route id with a suffix. It returns without a dialog
         * if the service is not bound.
         */
        private void showChromecastSettings(final androidx.mediarouter.media.MediaRouter.RouteInfo route)
        {
            try {
                if (serviceBinder == null || serviceBinder.serviceRef == null || serviceBinder.serviceRef.get() == null)
                    return;

                View promptView = LayoutInflater.from(CastEntrySelectorFragment.this.getContext()).inflate(LayoutIds2.chromecastSettings, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(CastEntrySelectorFragment.this.getContext());
                builder.setView(promptView);
                String name = route.getName();
                // Routes with an empty name are shown by their id, so the dialog title is never
                // just the prefix.
                if (name.length() == 0)
                    name = route.getId();
                builder.setMessage(CastEntrySelectorFragment.this.getString(StringIds.settingsFor) + " " + name);
                final AlertDialog dialog = builder.create();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(serviceBinder.serviceRef.get());

                final String key = "Chromecast|"+route.getId();

                Button saveButton = (Button) promptView.findViewById(ViewIds.saveButton);
                final Spinner sampleRateSpinner = (Spinner) promptView.findViewById(ViewIds.sampleRateSpinner);
                final Spinner resolutionSpinner = (Spinner) promptView.findViewById(ViewIds.resolutionSpinner);

                // Spinner positions map to this array by index, so the spinner entries must list
                // the same six rates in the same order.
                final int sampleRates[] = {44100, 48000, 88200, 96000, 176400, 192000};
                // The default is 96000 when nothing is stored. Example: a stored 88200 is at index
                // 3, so the spinner shows its fourth entry; a value not in the table leaves the
                // spinner where it was.
                int sampleRate = prefs.getInt(key + "|||LimitSampleRate", 96000);
                if (sampleRate > 0) {
                    for (int i = 0; i < 6; i++) {
                        if (sampleRates[i] == sampleRate) {
                            sampleRateSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                final int resolutions[] = {16, 24, 32};
                // The default is 32 bits; 24 selects index 1.
                int resolution = prefs.getInt(key + "|||LimitResolution", 32);
                if (resolution > 0) {
                    for (int i = 0; i < 3; i++) {
                        if (resolutions[i] == resolution) {
                            resolutionSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            int pos = sampleRateSpinner.getSelectedItemPosition();
                            // A position outside the table is logged and that key is left as it
                            // was, rather than storing a wrong rate.
                            if (pos >= 0 && pos < sampleRates.length) {
                                editor.putInt(key + "|||LimitSampleRate", sampleRates[pos]);
                            } else {
                                Progress.appendErrorLog("sampleRatePos out of range! " + pos);
                            }

                            pos = resolutionSpinner.getSelectedItemPosition();
                            if (pos >= 0 && pos < resolutions.length
                            ) {
                                editor.putInt(key + "|||LimitResolution", resolutions[pos]);
                            } else {
                                Progress.appendErrorLog("resolutionPos out of range! " + pos);
                            }
                            // apply writes asynchronously; the dialog closes without waiting for
                            // the write to finish.
                            editor.apply();
                            dialog.dismiss();
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(getActivity(), "openSettingsDialogChromeCast", ex, true);
                        }
                    }
                });

                dialog.show();
            }
            catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in openSettingsDialogChromeCast2", e, true);
            }
        }

        /**
         * Opens a dialog of per-renderer options keyed by the device UDN: booleans under the bare
         * key or a suffix, plus sample-rate and resolution limits. The connect button reads the
         * same keys when this device is chosen.
         */
        void showUpnpSettings(final Device device)
        {
            try {
                if (serviceBinder == null || serviceBinder.serviceRef == null || serviceBinder.serviceRef.get() == null)
                    return;

                View promptView = LayoutInflater.from(CastEntrySelectorFragment.this.getContext()).inflate(LayoutIds2.upnpSettings, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(CastEntrySelectorFragment.this.getContext());
                builder.setView(promptView);
                String name = device.getDetails().getFriendlyName();
                // An empty friendly name falls back to the device display string for the dialog
                // title.
                if (name.length() == 0)
                    name = device.getDisplayString();
                builder.setMessage(CastEntrySelectorFragment.this.getString(StringIds.settingsFor) + " " + name);
                final AlertDialog dialog = builder.create();

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(serviceBinder.serviceRef.get());

                final String key = device.getIdentity().getUdn().toString();

                Button saveButton = (Button) promptView.findViewById(ViewIds.saveButton);
                final CheckBox isEnabledCB = (CheckBox) promptView.findViewById(ViewIds.enabledCheckBox);
                final CheckBox isGaplessCB = (CheckBox) promptView.findViewById(ViewIds.gaplessCheckBox);
                final CheckBox isEnabledAgainCB = (CheckBox) promptView.findViewById(ViewIds.enabledAgainCheckBox);
                final CheckBox isUpsamplingAllowedCB = (CheckBox) promptView.findViewById(ViewIds.upsamplingCheckBox);
                final CheckBox isBitPerfectCB = promptView.findViewById(ViewIds.bitPerfectCheckBox);
                final CheckBox isProxyAllowedCB = promptView.findViewById(ViewIds.proxyCheckBox);
                final Spinner sampleRateSpinner = (Spinner) promptView.findViewById(ViewIds.sampleRateSpinner);
                final Spinner resolutionSpinner = (Spinner) promptView.findViewById(ViewIds.resolutionSpinner);
                final ImageButton infoButton = (ImageButton) promptView.findViewById(ViewIds.infoButton);
                final ImageButton proxyInfoButton = promptView.findViewById(ViewIds.proxyInfoButton);
                TextView codecsTV = promptView.findViewById(ViewIds.codecsText);

                isEnabledCB.setChecked(prefs.getBoolean(key, false));
                isGaplessCB.setChecked(prefs.getBoolean(key + "|||IsGapless", false));
                isEnabledAgainCB.setChecked(prefs.getBoolean(key, false));
                isUpsamplingAllowedCB.setChecked(prefs.getBoolean(key + "|||Upsampling", false));
                isBitPerfectCB.setChecked(prefs.getBoolean(key + "|||BitPerfect", false));
                isProxyAllowedCB.setChecked(prefs.getBoolean(key + "|||Proxy", false));

                // The proxy option can only be changed while bit-perfect is checked; the listener
                // below keeps this true as the bit-perfect box is toggled.
                isProxyAllowedCB.setEnabled(isBitPerfectCB.isChecked());

                isBitPerfectCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        isProxyAllowedCB.setEnabled(isChecked);
                    }
                });

                // Index 0 holds 0, so saving with the first spinner entry stores 0. On the next
                // open the sampleRate > 0 check skips the search and leaves the spinner at its
                // initial position.
                final int sampleRates[] = {0, 44100, 48000, 88200, 96000, 192000, 384000};
                // Without a stored value the limit defaults to 192000, which is index 5.
                int sampleRate = prefs.getInt(key + "|||LimitSampleRate", 192000);
                if (sampleRate > 0) {
                    for (int i = 0; i < 7; i++) {
                        if (sampleRates[i] == sampleRate) {
                            sampleRateSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                final int resolutions[] = {16, 24, 32};
                int defaultResolution = 24;
                // Renderers whose friendly name starts with one particular manufacturer prefix
                // default to 32 bits; all others default to 24.
                if (device.getDetails() != null && device.getDetails().getFriendlyName().startsWith("Shanling Corporation"))
                    defaultResolution = 32;
                int resolution = prefs.getInt(key + "|||LimitResolution", defaultResolution);
                if (resolution > 0) {
                    for (int i = 0; i < 3; i++) {
                        if (resolutions[i] == resolution) {
                            resolutionSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                // The renderer's supported formats are joined with spaces for display, which
                // leaves a trailing space; an empty list shows an empty line.
                ArrayList<UpnpManager.AudioFormatInfo> formats = serviceBinder.serviceRef.get().getUPnPService().getFormats(device);
                String codecs = "";
                for (UpnpManager.AudioFormatInfo dsi : formats) {
                    codecs += dsi.format+" ";
                }
                codecsTV.setText(codecs);

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Booleans are always written. Each integer limit is written only when its
                        // spinner position is valid, otherwise the old value is kept and an error
                        // is logged.
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(key, isEnabledCB.isChecked());
                            editor.putBoolean(key + "|||IsGapless", isGaplessCB.isChecked());
                            editor.putBoolean(key, isEnabledAgainCB.isChecked());
                            editor.putBoolean(key + "|||Upsampling", isUpsamplingAllowedCB.isChecked());
                            editor.putBoolean(key + "|||BitPerfect", isBitPerfectCB.isChecked());
                            editor.putBoolean(key + "|||Proxy", isProxyAllowedCB.isChecked());

                            int pos = sampleRateSpinner.getSelectedItemPosition();
                            if (pos >= 0 && pos < sampleRates.length) {
                                editor.putInt(key + "|||LimitSampleRate", sampleRates[pos]);
                            } else {
                                Progress.appendErrorLog("sampleRatePos out of range! " + pos);
                            }

                            pos = resolutionSpinner.getSelectedItemPosition();
                            if (pos >= 0 && pos < resolutions.length
                            ) {
                                editor.putInt(key + "|||LimitResolution", resolutions[pos]);
                            } else {
                                Progress.appendErrorLog("resolutionPos out of range! " + pos);
                            }

                            editor.apply();
                            dialog.dismiss();
                        } catch (Exception ex) {
                            Logger.logError("Exception "+ex);
                        }
                    }
                });
                // Both info buttons only show fixed help text, and any failure in showing it is
                // ignored.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ErrorReporter.showTextBlock(getActivity(), getString(StringIds.upnpInfoTitle), getString(StringIds.upnpInfoText));
                        } catch (Exception ex) {
                        }
                    }
                });
                proxyInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ErrorReporter.showTextBlock(getActivity(), "Proxy", getString(StringIds.proxyInfoText));
                        } catch (Exception ex) {
                        }
                    }
                });

                dialog.show();
            }
            catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "in openSettingsDialog", e, true);
            }
        }

        /**
         * Row 0 gets the fixed title with no settings button. Every other row is first shifted
         * down by one, then looked up in the routes and, past them, in the devices. Example: with
         * 2 routes, row 3 becomes position 2, which is device index 0.
         */
        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, int position) {
            try {
                if (position == 0) {
                    holder.titleView.setText(getString(StringIds.firstEntryTitle));
                    holder.settingsButton.setVisibility(View.INVISIBLE);
                    holder.radioButton.setChecked(position == selectedPosition);
                    return;
                } else
                    position--;

                if (position >= 0 && position < chromecastRoutes.size()) {
                    // Chromecast rows get a suffix so they can be told apart from UPnP devices of
                    // the same name.
                    holder.titleView.setText(chromecastRoutes.get(position).getName() + " (Chromecast)");
                    holder.settingsButton.setVisibility(View.VISIBLE);
                } else {
                    int devicePosition = position - chromecastRoutes.size();
                    if (devicePosition >= 0 && devicePosition < upnpDevices.size()) {
                        String name = upnpDevices.get(devicePosition).getDetails().getFriendlyName();
                        if (name.length() == 0) {
                            name = upnpDevices.get(devicePosition).getDisplayString();
                        }
                        holder.titleView.setText(name + "");
                        holder.settingsButton.setVisibility(View.VISIBLE);
                    }
                }
                // position was reduced by one above, so adding 1 back compares the original
                // adapter row with selectedPosition.
                holder.radioButton.setChecked(position+1 == selectedPosition);
            } catch (Exception exc) {
                Progress.logE("onBindViewHolder CastEntrySelectedFragment", exc);
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds2.castEntryRow, parent, false);
            return new DeviceViewHolder(view);
        }

        /**
         * Ignores rows outside 0 to routes + devices inclusive, so a stale index from an older
         * list size cannot become the selection.
         */
        void setSelectedPosition(int selectedPosition) {
            if (selectedPosition >= 0 && selectedPosition < chromecastRoutes.size() + upnpDevices.size() + 1) {
                this.selectedPosition = selectedPosition;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the fixed no-device row, so the count is never below 1, even with
            // empty lists.
            return 1 + chromecastRoutes.size() + upnpDevices.size();
        }

        /**
         * Tapping either the title or the radio button selects the row. Rebinding all rows then
         * makes the radio buttons act as a single choice.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final RadioButton radioButton;
            final ImageButton settingsButton;

            public DeviceViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(ViewIds.entryTitle);
                radioButton = view.findViewById(ViewIds.entryRadio);
                settingsButton = view.findViewById(ViewIds.entrySettingsButton);

                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A negative value means the holder is not currently bound to a row,
                            // so the tap is ignored.
                            int index = getBindingAdapterPosition();
                            if (index >= 0) {
                                selectedPosition = index;
                                notifyDataSetChanged();
                            }
                        }
                        catch(Exception exc)
                        {
                            Progress.logE("TextView", exc);
                        }
                    }
                });

                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = getBindingAdapterPosition();
                            if (index >= 0) {
                                selectedPosition = index;
                                notifyDataSetChanged();
                            }
                        }
                        catch(Exception exc)
                        {
                            Progress.logE("RadioButton", exc);
                        }
                    }
                });

                // Uses the same row-to-list mapping as onBindViewHolder; row 0 has no settings to
                // open.
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int index = getBindingAdapterPosition();
                            if (index == 0)
                                return;

                            index--;

                            if (index >= 0 && index < chromecastRoutes.size())
                            {
                                showChromecastSettings(chromecastRoutes.get(index));
                            }
                            else
                            {
                                index -= chromecastRoutes.size();
                                if (index >= 0 && index < upnpDevices.size())
                                {
                                    showUpnpSettings(upnpDevices.get(index));
                                }
                            }
                        }
                        catch(Exception exc)
                        {
                            Progress.logE("RadioButton", exc);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the adapter before any service data arrives, so the first display shows only the
     * no-device row until the lists are filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.castEntrySelector, container, false);
        entryList = (RecyclerView) view.findViewById(ViewIds.entryList);
        layoutManager = new LinearLayoutManager(getActivity());
        entryList.setLayoutManager(layoutManager);
        adapter = new CastDeviceAdapter();
        entryList.setAdapter(adapter);

        Chip castChip = (Chip) view.findViewById(ViewIds.castChip);
        castChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Throws if the service has not connected yet, because castHandler is still
                    // null; the catch logs this and the list stays as it was.
                    chromecastRoutes = castHandler.getRoutes();
                    if (serviceBinder != null && serviceBinder.serviceRef != null && serviceBinder.serviceRef.get() != null && serviceBinder.serviceRef.get().getUPnPService() != null) {
                        upnpDevices = serviceBinder.serviceRef.get().getUPnPService().getRemoteRenderers();
                        // The connected renderer is highlighted again after the list is replaced,
                        // since its row number may have moved.
                        highlightConnectedDevice();
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Progress.logE("onClick castChip", ex);
                }
            }
        });

        // Switches output to the selected row: the no-device row applies the local sample-rate
        // settings, a route is handed to the cast handler, and a UPnP device is set up as the
        // renderer. Nothing happens and the dialog stays open if the service is not bound.
        View connectButton = view.findViewById(ViewIds.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceBinder != null && serviceBinder.serviceRef != null && serviceBinder.serviceRef.get() != null) {
                        // Playback is paused before the output changes, so no audio is sent to the
                        // old target during the switch.
                        if (serviceBinder.serviceRef.get().isEnginePlaying())
                            serviceBinder.serviceRef.get().pausePlayback();

                        int pos = adapter.selectedPosition;
                        if (pos == 0) {
                            // First entry: no cast device
                            serviceBinder.serviceRef.get().applySampleRateSettings();
                            CastEntrySelectorFragment.this.dismiss();
                            return;
                        }
                        pos--;
                        if (pos >= 0 && pos < chromecastRoutes.size()) {
                            castHandler.selectRoute(chromecastRoutes.get(pos));
                        } else {
                            pos -= chromecastRoutes.size();
                            if (pos >= 0 && pos < upnpDevices.size()) {

                                // Reads the same UDN-keyed preferences that showUpnpSettings
                                // writes; here the values are read and logged.
                                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(serviceBinder.serviceRef.get());
                                final String key = upnpDevices.get(pos).getIdentity().getUdn().toString();

                                boolean isEnabled = prefs.getBoolean(key + "", false);
                                boolean isGapless = prefs.getBoolean(key + "|||IsGapless", false);
                                boolean isEnabledAgain = prefs.getBoolean(key + "", false);
                                boolean isUpsamplingAllowed = prefs.getBoolean(key + "|||Upsampling", false);
                                boolean isBitPerfect = prefs.getBoolean(key + "|||BitPerfect", false);
                                boolean isProxyAllowed = prefs.getBoolean(key + "|||Proxy", false);

                                Progress.appendVerboseLog("Selected "+ upnpDevices.get(pos).getDetails().getFriendlyName() + "" + isEnabled +
                                        ", gap = "+isGapless+""+isEnabledAgain+""+isUpsamplingAllowed+""+isBitPerfect+", proxy = "+isProxyAllowed);

                                // A new UPnP handler must exist before initDevice, because
                                // initDevice is called on that handler's selected renderer.
                                serviceBinder.serviceRef.get().createUPnPHandler();
                                serviceBinder.serviceRef.get().upnpHandler.getSelectedRenderer().initDevice(upnpDevices.get(pos),
                                        serviceBinder.serviceRef.get().getUPnPService().getUpnpService().getControlPoint());

                                // The USB backend is closed before the output type is set to UPnP,
                                // so the two outputs are not both open.
                                if (serviceBinder.serviceRef.get().audioServer.getUsbBackend() != null)
                                    serviceBinder.serviceRef.get().audioServer.getUsbBackend().close();

                                serviceBinder.serviceRef.get().setOutputType(AudioServer.OutputType.UPNP);
                                serviceBinder.serviceRef.get().playbackType = MediaPlaybackService.PlaybackType.PT_ANDROID;
                                serviceBinder.serviceRef.get().upnpHandler.queryMediaInfo();
                                // The purchase dialog is shown after a UPnP connection unless
                                // canDoMQA returns 16.
                                if (serviceBinder.serviceRef.get().audioServer.canDoMQA() != 16) {
                                    CastEntrySelectorFragment.showPurchaseDialog(getLayoutInflater(), ScreenSlidePagerActivity.m_activity, serviceBinder.serviceRef.get(), getString(StringIds.upnpPurchaseMessage));
                                }
                            }
                        }

                        // The dialog is dismissed after a route or device has been handled, and
                        // also when the selected row no longer matches any list.
                        CastEntrySelectorFragment.this.dismiss();
                    }
                }
                catch(Exception exc)
                {
                    ErrorReporter.showExceptionDialog(getActivity(),"onClick CastEntrySelector", exc, true);
                }
            }
        });

        View closeButton = view.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastEntrySelectorFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the lists only when the service has a UPnP service; otherwise the dialog shows just
     * the no-device row. Any exception is logged, leaving whatever state was set before it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            try {
                // The binder is stored first, so highlightConnectedDevice and later clicks can
                // reach the service.
                serviceBinder = (MediaPlaybackService.LocalBinder)obj;

                if (serviceBinder.getServiceRef().get().getUPnPService() != null) {
                    // ensureCastHandler runs before castHandler is read from the service, so a
                    // handler exists by the time the route listener is registered.
                    serviceBinder.getServiceRef().get().ensureCastHandler();
                    castHandler = serviceBinder.getServiceRef().get().castHandler;

                    // Refresh the route list whenever the cast handler reports a change
                    if (castHandler != null)
                        castHandler.setRouteListener(new ActionListener() {
                            @Override
                            public void onAction() {
                                try {
                                    chromecastRoutes = castHandler.getRoutes();
                                    adapter.notifyDataSetChanged();
                                } catch (Exception ex) {
                                    Progress.logE("scanNow", ex);
                                }
                            }
                        });

                    if (castHandler != null)
                        chromecastRoutes = castHandler.getRoutes();
                    else
                        Logger.logVerbose("m_castHandler was null!");

                    upnpDevices = serviceBinder.getServiceRef().get().getUPnPService().getRemoteRenderers();
                    highlightConnectedDevice();
                    // Registering this fragment is what makes later renderer scans arrive through
                    // onFinished; onStop removes it again.
                    serviceBinder.getServiceRef().get().getUPnPService().addListener(CastEntrySelectorFragment.this);
                    adapter.notifyDataSetChanged();
                }
                else {
                    Logger.logVerbose("");
                }
            }
            catch(Exception exc)
            {
                Progress.appendErrorLog("Exception in onServiceConnected: "+exc);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the binder is cleared; the binding token stays set until onStop unbinds.
            serviceBinder = null;
        }
    };

    /**
     * Binds at most once per started period. onStop resets the token, so each resume after a stop
     * binds again and the lists are refreshed by onServiceConnected.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (serviceBinding == null)
            serviceBinding = AppUtils.bindPlaybackService(getActivity(), serviceConnection, "CastEntrySelectorFragment bindToService "+this);
    }

    /**
     * Undoes what onServiceConnected set up: the route callback, then the UPnP listener while the
     * binder can still reach the service, then the binding itself.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (castHandler != null)
            castHandler.unregisterRouteCallback();

        if (serviceBinder != null && serviceBinder.serviceRef != null && serviceBinder.serviceRef.get() != null && serviceBinder.serviceRef.get().getUPnPService() != null)
            serviceBinder.serviceRef.get().getUPnPService().removeListener(this);

        // Disconnect our player service binding
        if (serviceBinding != null) {
            AppUtils.unbindPlaybackService(serviceBinding, "CastEntrySelectorFragment onDestroy");
            serviceBinding = null;
        }

        // Clearing the handler makes later chip taps and onViewCreated skip stale routes until the
        // service connects again.
        castHandler = null;
    }

    /**
     * castHandler is only set after the service connects, which follows the bind in onResume, so
     * this refresh has effect only when the view is created again while a handler is still held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (castHandler != null) {
            chromecastRoutes = castHandler.getRoutes();
            adapter.notifyDataSetChanged();
        }
    }
}
