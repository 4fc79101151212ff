/*
 * Shows the saved network shares in a list and lets the user add, edit, delete and open them.
 * onCreate loads the list through SambaShareProvider and may record a share index from the
 * "selectShare" argument, which onViewCreated then tries to open before filling the list. The
 * add/edit dialog writes into the same networkShares list that the adapter shows, saves the whole
 * list and refreshes the view. Opening depends on the share type: both Samba types first test the
 * connection on a background thread, while WebDAV and FTP open their browser fragment straight
 * away through ScreenSlidePagerActivity.m_activity.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.Config;

/**
 * A configuration screen that let's a user specify account details to networked shares
 *
 */
public class SambaNetworkSelectionFragment extends Fragment {

    /**
     * Shared by the list adapter, the dialogs and openNetworkShare. Entries are addressed by their
     * position in this list, so the index handed to a browser fragment refers to this order.
     * onCreate replaces the whole list with the saved one.
     */
    private ArrayList<NetworkShareConfig> networkShares = new ArrayList<>();

    /**
     * Kept across onCreateView calls so the same inflated view is reused when the fragment's view
     * is created again.
     */
    private View rootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        networkShares = SambaShareProvider.loadNetworkShares(getActivity());
        // Restore a pending selectShare index from the arguments
        Bundle argsOrSaved = getArguments();
        if (argsOrSaved != null) {
            if (argsOrSaved.containsKey("selectShare")) {
                pendingSelectIndex = argsOrSaved.getInt("selectShare");
                selectPending = true;
            }
            // Clearing the arguments means a later onCreate of this fragment no longer finds
            // selectShare, so the pending share is opened from one arguments bundle only once.
            argsOrSaved.clear();

        }

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items placed by the activity or other fragments before this screen's menu is
        // inflated, so only this menu shows.
        menu.clear();
        inflater.inflate(MenuIdsGlobal.networkSelectionMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a reused rootView must be detached from its previous
        // container before it is returned; adding a view that still has a parent throws.
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        else
            rootView = inflater.inflate(LayoutIdsGlobal.networkSelectionFragment, container, false);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The only handled item opens the dialog in add mode with a null entry. Any other item
            // returns false so the activity or other fragments can handle it.
            if (item.getItemId() == ResourceIdsGlobal.resourceIdLowerH ) {
                {
                    showNetworkDialog(null);
                    return true;
                }
            }
        } catch (Exception ex) {
            Progress.logE("onOptionsItemSelected SambaNetworkSelectionFragment", ex);
        }

        return false;
    }

    // Pending selection to apply after the fragment view is created
    private int pendingSelectIndex = -1;
    /**
     * Set together with pendingSelectIndex in onCreate, and cleared in onViewCreated before the
     * share is opened, so one bundle's selection is applied at most once.
     */
    private boolean selectPending = false;

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Set in onResume, so the title is applied each time this fragment resumes.
                actionBar.setTitle(getString(StringResources.networkSelectionTitle));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Apply any pending selection now that views exist
        if (pendingSelectIndex >= 0 && selectPending) {
            selectPending = false;
            // The list below is filled whenever this call returns false.
            if (openNetworkShare(pendingSelectIndex)) {
                return;
            }
        }
        refreshList();
    }

    /**
     * Builds the add/edit dialog. A null entry creates a new share; otherwise that entry is
     * changed in place. The spinner position encodes the type: 0 FTP, 1 Samba v1, 2 Samba v2, 3
     * WebDAV. The same mapping is used when filling the fields and when saving.
     */
    private void showNetworkDialog(NetworkShareConfig edit) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogView = inflater.inflate(LayoutIdsGlobal.networkShareDialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(StringResources.stringLowZ2));
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        Button okButton = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerG3);
        Button cancelButton = dialogView.findViewById(ResourceIdsGlobal.resourceIdV0);
        final EditText editTextName = dialogView.findViewById(ResourceIdsGlobal.resourceIdX2);
        final EditText editTextAddress = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerT0);
        final EditText editTextDomain = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerM5);
        final EditText editTextUsername = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerQ3);
        final Spinner spinner = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerB3);
        final TextView statusTItle = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerN4);
        final EditText editTextStatus = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerM4);
        final CheckBox digestBox = dialogView.findViewById(ResourceIdsGlobal.resourceIdLowerV1);

        if (edit != null)
        {
            // Fields map as the save code writes them: the name field holds host, the address
            // field holds username, and the field named editTextUsername holds the password.
            editTextName.setText(edit.host);
            editTextAddress.setText(edit.username);
            editTextDomain.setText(edit.domain);
            editTextUsername.setText(edit.getPassword());
            // Some reasonable defaults
            spinner.setSelection(0);
            // Only Samba v2 shows the status field and only WebDAV uses the check box, whose state
            // is stored in edit.enabled.
            if (edit.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1)
                spinner.setSelection(1);
            else  if (edit.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2) {
                spinner.setSelection(2);
                statusTItle.setVisibility(View.VISIBLE);
                editTextStatus.setVisibility(View.VISIBLE);
                editTextStatus.setText(edit.statusText);
            }
            else  if (edit.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV) {
                spinner.setSelection(3);
                digestBox.setChecked(edit.enabled);
            }


        }
        else {
            // Default to the address prefix of the current Wi-Fi subnet
            if (getContext() != null && getContext().getApplicationContext() != null) {
                ConnectivityManager cm = (ConnectivityManager)getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        WifiManager wm = (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {
                            WifiInfo wifiInfo = wm.getConnectionInfo();
                            // getIpAddress gives the IPv4 address as an int whose low byte is the
                            // first octet, so writing it little-endian puts the bytes in dotted
                            // order for InetAddress.getByAddress.
                            java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(4);
                            bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                            bb.putInt(wifiInfo.getIpAddress());

                            try {
                                String ip = java.net.InetAddress.getByAddress(null, bb.array()).getHostAddress();
                                String address = "smb://" + ip;
                                int pos = address.lastIndexOf('.');
                                if (pos > 10)
                                    address = address.substring(0, pos + 1);
                                editTextAddress.setText(address);
                            } catch (Exception e) {
                                Progress.logE("Exception in askAddressAndName", e);
                            }
                        }
                    }
                }
            }
        }

        // Rewrites the address scheme to match the newly chosen type and shows only the extra
        // fields that type uses. Spinner also reports its initial selection after layout, so this
        // also runs once for the prefilled values.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if (position == 0)
                {
                    String address = editTextAddress.getText().toString().trim();
                    address = address.replace("http://", "ftp://");
                    address = address.replace("https://", "ftp://");
                    address = address.replace("smb://", "ftp://");
                    editTextAddress.setText(address);
                    statusTItle.setVisibility(View.GONE);
                    editTextStatus.setText("");
                    editTextStatus.setVisibility(View.GONE);
                    digestBox.setVisibility(View.GONE);
                }
                else if (position == 1)
                {
                    String address = editTextAddress.getText().toString().trim();
                    address = address.replace("http://", "smb://");
                    address = address.replace("ftp://", "smb://");
                    editTextAddress.setText(address);
                    statusTItle.setVisibility(View.GONE);
                    editTextStatus.setText("");
                    editTextStatus.setVisibility(View.GONE);
                    digestBox.setVisibility(View.GONE);
                }
                else if (position == 2)
                {
                    // Samba v2 is the only type that leaves the status field visible and keeps its
                    // text.
                    String address = editTextAddress.getText().toString().trim();
                    address = address.replace("http://", "smb://");
                    address = address.replace("https://", "smb://");
                    address = address.replace("ftp://", "smb://");
                    editTextAddress.setText(address);
                    statusTItle.setVisibility(View.VISIBLE);
                    editTextStatus.setVisibility(View.VISIBLE);
                    digestBox.setVisibility(View.GONE);

                }
                else if (position == 3)
                {
                    String address = editTextAddress.getText().toString().trim();
                    address = address.replace("smb://", "http://");
                    address = address.replace("ftp://", "http://");
                    editTextAddress.setText(address);
                    statusTItle.setVisibility(View.GONE);
                    editTextStatus.setText("");
                    editTextStatus.setVisibility(View.GONE);
                    digestBox.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // On OK the code reads the fields, derives the type from the spinner position
                    // and normalises the address. It then either updates the entry or appends a
                    // new one, and saves the whole list.
                    String address = editTextAddress.getText().toString().trim();
                    String status = editTextStatus.getText().toString().trim();

                    int pos = spinner.getSelectedItemPosition();
                    // Rejects Spinner's INVALID_POSITION (-1) when nothing is selected. The upper
                    // bound is the enum's size, while only positions 1 to 3 pick a type other than
                    // FTP.
                    if (pos >= 0 && pos < NetworkShareConfig.NetworkType.values().length) {
                        NetworkShareConfig.NetworkType type = NetworkShareConfig.NetworkType.NETWORK_TYPE_FTP;
                        if (pos == 1)
                            type = NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1;
                        else if (pos == 2)
                            type = NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2;
                        else if (pos == 3)
                            type = NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV;

                        boolean converted = false;
                        if (address.startsWith("http://") && (type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1 || type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2)) {
                            // Samba shares get the smb prefix instead of http
                            address = address.replace("http://", "smb://");
                            converted = true;
                        }
                        if ((type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1 || type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2) && !address.startsWith("smb://")) {
                            // The return leaves the dialog open so the user can correct the
                            // address.
                            ErrorReporter.showErrorDialog(getActivity(), "Address needs to start with smb://");
                            return;
                        }
                        if (type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2) {
                            // make sure we don't target 'inside' a share but only the share itself
                            int startOfshare = address.indexOf("/", 8);
                            if (startOfshare > 0 && address.length() > startOfshare + 1 && !address.substring(startOfshare + 1).isEmpty()) {
                                address = address.substring(0, startOfshare);
                                Progress.showMessageShort("Cannot append a folder name!");
                            }
                        }
                        // make sure we don't target a folder at the end
                        if (address.endsWith("/") && type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2)
                            address = address.substring(0, address.length() - 1);

                        if (edit == null) {
                            // A new entry is appended to the end of networkShares, so its list
                            // index equals the list's previous size.
                            NetworkShareConfig entry = new NetworkShareConfig(editTextName.getText().toString().trim(), address, editTextDomain.getText().toString().trim(), editTextUsername.getText().toString().trim(), address, type, false, getActivity());
                            entry.statusText = status;
                            entry.enabled = digestBox.isChecked();
                            networkShares.add(entry);
                            // Show domain notice
                            if (editTextDomain.length() == 0 && (type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1 || type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2))
                                ErrorReporter.showTextBlock(getActivity(), getString(StringResources.stringLowA2), getString(StringResources.stringLowN0));
                        } else {
                            // sharePath is reset first and then set to the address for every type
                            // except Samba v2, which keeps it empty.
                            edit.sharePath = "";
                            edit.username = address;
                            edit.host = editTextName.getText().toString().trim();
                            edit.domain = editTextDomain.getText().toString().trim();
                            edit.setPassword(editTextUsername.getText().toString().trim());
                            if (type != NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2)
                                edit.sharePath = edit.username;
                            edit.type = type;
                            edit.statusText = status;
                            edit.enabled = digestBox.isChecked();
                        }
                        // The whole list is saved in both modes. In edit mode the entry object
                        // inside networkShares was changed in place, so saving the list stores the
                        // edit.
                        SambaShareProvider.saveNetworkShares(networkShares, getActivity());
                        refreshList();
                        dialog.dismiss();
                        if (converted) {
                            ErrorReporter.showTextBlock(getActivity(), getString(StringResources.stringLowA2), getString(StringResources.stringLowB0));
                        }
                    } else {
                        // Reached for INVALID_POSITION or a position beyond the enum. Nothing is
                        // saved and the dialog stays open.
                        Progress.appendErrorLog("pos is wrong in ok network type selection " + pos);
                    }

                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in add network", ex, true);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (dialog.getWindow() != null) {
            // SOFT_INPUT_ADJUST_PAN pans the dialog window so the focused field stays visible
            // above the soft keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        dialog.show();
    }

    /**
     * Builds a new NetworkShareAdapter over networkShares on each call and binds the click
     * handlers again. Any failure, such as a null rootView before onCreateView has run, is caught
     * and only logged.
     */
    private void refreshList()
    {
        try {
            ListView lv = rootView.findViewById(ResourceIdsGlobal.resourceIdLowerA3);
            lv.setClickable(true);

            NetworkShareAdapter whm = new NetworkShareAdapter(getActivity(), networkShares);

            lv.setAdapter(whm);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int which, long id) {
                    // A short tap opens the share at that position, and the boolean result is
                    // ignored.
                    openNetworkShare(which);
                }
            });

            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                    // A long press opens the edit/delete menu for the entry at that position.
                    // Returning true consumes the event, so no item click follows it.
                    NetworkShareConfig entry = networkShares.get(pos);
                    showItemMenu(entry, getActivity());
                    return true;
                }
            });
        } catch (Exception ex) {
            Logger.logError("Exception in fill samba: " + ex.getMessage());
        }
    }

    /**
     * Starts opening the share at position which. The Samba checks run asynchronously, so this
     * returns before any browser is shown. An out-of-range index throws inside the try and is
     * reported through showExceptionDialog.
     */
    private boolean openNetworkShare(int which)
    {
        try {
            final NetworkShareConfig info = networkShares.get(which);

            // username holds the share address, as written by the dialog's save code.
            String url = info.username;

            // This runs before any jcifs object is created in the background task, so the jcifs
            // SMB client is told not to send plain-text passwords.
            Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");

            // Open share
            if (url != null && url.length() > 0) {
                // Reached only for a non-empty address. A null or empty address opens nothing for
                // any type.
                if (info.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean ok = false;
                            try {
                                // The credentials come from info.domain and info.getPassword().
                                // listFiles makes the actual connection, so ok becomes true only
                                // if the share could be listed.
                                jcifs.smb.NtlmPasswordAuthentication ntlmPasswordAuthentication = new jcifs.smb.NtlmPasswordAuthentication("", info.domain, info.getPassword());
                                jcifs.smb.SmbFile smbFile = new jcifs.smb.SmbFile(url, ntlmPasswordAuthentication);
                                smbFile.listFiles();
                                ok = true;
                            } catch (MalformedURLException mUrlEx) {
                                if (getActivity() != null)
                                    ErrorReporter.showTextBlock(getActivity(), "MalformedURLException", getActivity().getString(StringResources.stringLowP2));
                            } catch (jcifs.smb.SmbException sEx) {
                                Progress.appendErrorLog("smb exception = " + sEx.getMessage());
                                if (getActivity() != null)
                                    ErrorReporter.showTextBlock(getActivity(), getActivity().getString(StringResources.stringLowY2), sEx.getMessage());
                            } catch (NullPointerException nEx) {
                                ErrorReporter.showTextBlock(getActivity(), getActivity().getString(StringResources.stringLowY2), "Couldn't list files!");
                            } catch (OutOfMemoryError o) {
                                ErrorReporter.showTextBlock(getActivity(), getActivity().getString(StringResources.stringCapQ0), getActivity().getString(StringResources.stringLowF3));
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(getActivity(), "in select network", ex, true);
                            }

                            // ok stays false after any caught error, so onPostExecute opens
                            // nothing.
                            return ok;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {

                            if (result) {
                                // The browser gets the whole list and the index rather than a
                                // single entry.
                                SambaFileBrowserFragment ft = new SambaFileBrowserFragment(networkShares, which);

                                // When the static activity reference is null the browser is not
                                // shown, and the failure is only logged.
                                if (ScreenSlidePagerActivity.m_activity != null) {
                                    ScreenSlidePagerActivity.m_activity.showFragment(ft, "SambaFileBrowserFragment", null, null, true);
                                } else
                                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
                // For SMBv2
                if (info.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2) {
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            boolean ok = false;
                            try {
                                Progress.appendLog("Created SMBv2 client");

                                // Samba v2 connects through SmbSessionHolder. getShare receives
                                // the playback service when a binder exists, and null otherwise.
                                SmbSessionHolder.getInstance().getShare(info, AppUtils.playbackBinder != null ? AppUtils.playbackBinder.serviceRef.get() : null);
                                ok = true;
                            } catch (OutOfMemoryError o) {
                                ErrorReporter.showTextBlock(getActivity(), getActivity().getString(StringResources.stringCapQ0), getActivity().getString(StringResources.stringLowF3));
                            } catch (Exception ex) {
                                Progress.logE("in select network SMBv2", ex);
                                ErrorReporter.showErrorDialog(getActivity(), "Error in selecting network: " + ex.getMessage());
                            }

                            return ok;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {

                            if (result) {
                                SambaFileBrowserFragment2 ft = new SambaFileBrowserFragment2(networkShares, which);

                                if (ScreenSlidePagerActivity.m_activity != null) {
                                    ScreenSlidePagerActivity.m_activity.showFragment(ft, "SambaV2FileBrowserFragment", null, null, true);
                                } else
                                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                            } else
                                Logger.logError("onPostExecute false");

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else if (info.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV) {
                    ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
                    if (act != null) {
                        WebDavBrowserFragment webDavBrowserFragment = new WebDavBrowserFragment();

                        Bundle b = new Bundle();
                        // WebDAV receives its settings as arguments: the address from username,
                        // the login name from domain, and the digest flag from enabled, as the
                        // dialog saves them.
                        b.putString("address", info.username);
                        b.putString("username", info.domain);
                        b.putString("password", info.getPassword());
                        b.putInt("lastusednetworkshare", which);
                        b.putBoolean("digest", info.enabled);

                        webDavBrowserFragment.setArguments(b);

                        act.showFragment(webDavBrowserFragment, "WebDAVFileBrowserFragment", null, null, true);
                    }
                } else if (info.type == NetworkShareConfig.NetworkType.NETWORK_TYPE_FTP) {
                    ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;
                    if (act != null) {
                        // open the FTP browser with the selected share index
                        FtpFileBrowserFragment ftpBrowserFragment = new FtpFileBrowserFragment();

                        Bundle b = new Bundle();
                        // The FTP browser receives only the index of the selected share.
                        b.putInt("selectedShareIndex", which);

                        ftpBrowserFragment.setArguments(b);

                        act.showFragment(ftpBrowserFragment, "FTPFileBrowserFragment", null, null, true);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "in openNetworkShare", ex, true);
        }
        // Every path ends here, including after a share was opened or its check was started, so
        // callers always get false.
        return false;
    }

    /**
     * Menu to edit or delete the selected entry
     *
     * @param info Selected entry
     * @param act  Activity
     */
    public void showItemMenu(final NetworkShareConfig info, final Activity act) {
        // Index 0 means edit and index 1 means delete, matching the order of items.
        final CharSequence[] items = {getString(StringResources.stringLowL0), getString(StringResources.stringCapA0)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(StringResources.stringLowC3));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                if (index == 0) {
                    showNetworkDialog(info);

                } else if (index == 1) {
                    // The removal runs in the listener's onFailure callback passed to askYesNo;
                    // onReady does nothing.
                    PlaybackListener pl = new PlaybackListener() {

                        @Override
                        public void onReady() {
                            // Nothing to do
                        }

                        @Override
                        public void onFailure() {
                            // remove(Object) matches by equals. If no match is found the error is
                            // only logged, and the list is still saved and refreshed.
                            if (!networkShares.remove(info)) {
                                Logger.logError("Error removing entry!");
                            }

                            SambaShareProvider.saveNetworkShares(networkShares, act);
                            refreshList();
                        }
                    };
                    ErrorReporter.askYesNo(act, getString(StringResources.stringCapE3), getString(android.R.string.ok), getString(android.R.string.cancel), pl);
                }
            }
        });

        AlertDialog alert = builder.create();

        alert.show();

    }

}
