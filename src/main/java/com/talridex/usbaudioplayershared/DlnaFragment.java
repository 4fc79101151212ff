/*
 * Lists DLNA/UPnP media servers that the jUPnP registry reports, lets the user browse their
 * content directories, and starts playback of a chosen track. A registry listener passes each
 * device that offers a content directory into a device list. Choosing a device browses its root
 * container "0". Choosing a container pushes it on a static back stack and browses its children.
 * Browse replies arrive off the UI thread in pages of up to 200 entries and are appended to the
 * shared items list on the UI thread; the current container ID is checked so replies for a
 * container the user has left are dropped. Every request goes through the bound playback service's
 * control point, so browsing needs that service.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Album;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

/**
 * DLNA client fragment
 */
public class DlnaFragment extends PlaylistBrowser<NetworkShare> implements PlaybackEventListener {
    /**
     * Runs once the playback service is bound; until then there is no registry to listen to or
     * control point to browse with.
     */
    @Override
    protected void onServiceBound() {
        try {
            // The listener is created once and reused, so onDestroy can remove the same instance
            // it registered here.
            if (deviceListener == null)
                deviceListener = new DeviceListener();

            // The listener only reports later changes, so devices the registry already holds are
            // fed in by the loop below. Any exception in this chain is logged and the device list
            // stays empty.
            service.getServiceRef().get().getUPnPService().getUpnpService().getRegistry().addListener(deviceListener);

            // Now add all devices to the list we already know about
            for (Device device : service.getServiceRef().get().getUPnPService().getUpnpService().getRegistry().getDevices()) {
                // deviceAdded filters out devices without a content directory, and addDevice
                // replaces an equal entry in place, so a device reported both here and by a
                // listener callback is listed once.
                deviceListener.deviceAdded(device);
            }
        } catch (Exception e) {
            Progress.logE("onServiceConnected DLNAFragment", e);
        }
    }

    /**
     * Maps every registry callback to two operations: add the device to the list or remove it. The
     * callbacks come from jUPnP threads, so the list is changed only inside runOnUiThread in
     * addDevice and removeDevice.
     */
    private class DeviceListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
            // The device is added as soon as discovery starts, before it may be fully hydrated;
            // navigateTo checks isFullyHydrated and shows a "not ready" toast until it is.
            try {
                deviceAdded(device);
            } catch (Exception e) {
                Progress.logE("in remoteDeviceDiscoveryStarted DLNA", e);
            }
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
            // A device whose discovery failed is taken out again, undoing the entry added when
            // discovery started.
            deviceRemoved(device);
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            deviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            deviceRemoved(device);
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            deviceAdded(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            deviceRemoved(device);
        }

        /**
         * Only devices whose wrapper finds a content directory service are listed. Renderers and
         * other devices are dropped silently. A failure while building the wrapper is logged with
         * the device's display string.
         */
        void deviceAdded(final Device device) {
                try {
                    UpnpDeviceItem deviceItem = new UpnpDeviceItem(DrawableRes.upnpDevice, device);
                    if (deviceItem.getContentDirectoryService() != null)
                        DlnaFragment.this.addDevice(deviceItem);
                } catch (Exception e) {
                    Progress.logE("deviceAdded failed " + device.getDisplayString(), e);
                }
        }

        void deviceRemoved(final Device device) {
                // A fresh wrapper is built for the lookup, so removal depends on UpnpDeviceItem
                // equality rather than on finding the same object that was added.
                DlnaFragment.this.removeDevice(new UpnpDeviceItem(DrawableRes.upnpDevice, device));
        }
    }

    /**
     * Containers entered below the device root, newest on top. Static, so the navigation path is
     * shared by all instances and outlives a recreated fragment.
     */
    private final static Stack<UpnpItemWrapper> backStack = new Stack<>();
    /**
     * Set to false once a device is opened and back to true by resetNavigation. It is static like
     * the back stack.
     */
    private static Boolean atRoot = true;
    /**
     * The device most recently opened in navigateTo.
     */
    private static UpnpDeviceItem selectedDevice = null;
    /**
     * First visible row per container object ID. navigateTo and goBack record it before leaving a
     * container, and addDisplayItems reads it to scroll back when that container is shown again.
     */
    private final static HashMap<String, Integer> scrollPositions = new HashMap<>();

    @Override
    protected BaseListAdapter<NetworkShare> createGridAdapter(int preferredSetItems, boolean checkHDSize) {
        // Kept in the inherited gridAdapter field; refreshList and the browse callbacks try
        // linearAdapter first and fall back to this one.
        gridAdapter = new RowViewAdapter(getActivity(), this, preferredSetItems);
        return gridAdapter;
    }

    @Override
    public void onSearchButton() {

    }

    @Override
    public void onHomeButton() {
        // Home drops the whole back stack and shows the device list again.
        resetNavigation();
    }

    @Override
    public void onSettingsButton() {

    }

    @Override
    public void setSelection(int idx, String path) {

    }

    @Override
    protected BaseListAdapter<NetworkShare> createLinearAdapter(boolean makeCurrent) {
        // DlnaListAdapter is used for the list layout; forced into use for music tracks by
        // addDisplayItems when the view mode is 1.
        linearAdapter = new DlnaListAdapter(getActivity(), this, -1);
        return linearAdapter;
    }

    // Constructors taking an extra boolean browse without sort criteria
    private class BrowseCallback extends Browse {
        /**
         * Kept so that later pages can be requested against the same service and container.
         */
        final private Service service;
        final private String containerId;
        /**
         * Offset of the page this callback asked for; received adds the page size to it to find
         * the next offset.
         */
        private long startIndex;
        /**
         * Set by the constructors without sort criteria, so that further pages are also requested
         * unsorted and the order stays the same across pages.
         */
        private boolean unsorted = false;

        /**
         * First-page constructor with sorting. It runs on the calling thread before execute, so it
         * also resets the visible state for the new container.
         */
        BrowseCallback(Service service, String containerId) {
            // Direct children, all properties ("*"), offset 0, at most 200 results, sorted
            // ascending by track number and then by title.
            super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", 0, 200l, new SortCriterion(true, "upnp:originalTrackNumber"), new SortCriterion(true, "dc:title"));
            this.service = service;
            this.containerId = containerId;
            this.startIndex = 0;

            Activity activity2 = getActivity();
            if (activity2 == null) {
                // With no activity the container ID is not switched, so received discards the
                // reply unless that ID was already current.
                return;
            }
            // Claiming the container before the request goes out makes replies still in flight for
            // the previous container fail the ID check in received and addDisplayItems.
            currentContainerId = containerId;

            // Clears the shared items list and resets the track layout flags, so the new container
            // starts with the grid allowed and an empty list.
            items.clear();
            showingTracks = false;
            forceLinear = false;
            if (layoutHelper != null) {
                layoutHelper.setGridAllowed(true);
            }
            if (getActiveAdapter() != null) {
                getActiveAdapter().notifyDataSetChanged();
            } else {
                Progress.appendErrorLog("getAdapter() returned null!");
            }
        }

        /**
         * First-page, unsorted constructor used for playlist containers. It keeps the server's
         * order, and it also empties the active adapter on the UI thread.
         */
        BrowseCallback(Service service, String containerId, boolean dummy) {
            super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", 0, 200l);
            this.unsorted = true;
            this.service = service;
            this.containerId = containerId;
            this.startIndex = 0;

            Activity activity2 = getActivity();
            if (activity2 == null) {
                return;
            }
            currentContainerId = containerId;

            items.clear();
            showingTracks = false;
            forceLinear = false;
            if (layoutHelper != null) {
                layoutHelper.setGridAllowed(true);
            }
            if (getActiveAdapter() != null) {
                getActiveAdapter().notifyDataSetChanged();
            }
            // Adapter contents may only be changed on the UI thread, while this constructor can
            // run from a menu or click handler or a browse callback.
            activity2.runOnUiThread(() -> {
                try {
                    if (linearAdapter != null)
                        linearAdapter.clearItems();
                    else if (gridAdapter != null)
                        gridAdapter.clearItems();
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in CustomContentBrowseActionCallback runOnUiThread");
                }
            });
        }

        /**
         * First-page, unsorted constructor chosen when the UPnPSort preference is off. It resets
         * state like the sorted one but leaves the adapter's clearing to notifyDataSetChanged.
         */
        BrowseCallback(boolean dummy, Service service, String containerId) {
            super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", 0, 200l);
            this.unsorted = true;
            this.service = service;
            this.containerId = containerId;
            this.startIndex = 0;

            Activity activity2 = getActivity();
            if (activity2 == null) {
                return;
            }
            currentContainerId = containerId;

            items.clear();
            showingTracks = false;
            forceLinear = false;
            if (layoutHelper != null) {
                layoutHelper.setGridAllowed(true);
            }
            if (getActiveAdapter() != null) {
                getActiveAdapter().notifyDataSetChanged();
            } else {
                Progress.appendErrorLog("getAdapter() returned null!");
            }
        }

        /**
         * Follow-up page constructor. It leaves currentContainerId and the items list alone, so
         * the page's entries are appended to the ones already shown.
         */
        BrowseCallback(Service service, String containerId, long startIndex) {
            super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", startIndex, 200l, new SortCriterion(true, "upnp:originalTrackNumber"), new SortCriterion(true, "dc:title"));
            this.service = service;
            this.startIndex = startIndex;
            this.containerId = containerId;

        }

        /**
         * Unsorted follow-up page, used when the first page was unsorted so every page is
         * requested the same way.
         */
        BrowseCallback(Service service, String containerId, long startIndex, boolean dummy) {
            super(service, containerId, BrowseFlag.DIRECT_CHILDREN, "*", startIndex, 200l);
            this.unsorted = true;
            this.service = service;
            this.startIndex = startIndex;
            this.containerId = containerId;

        }

        /**
         * Wraps a DIDL object for display and returns null for images and videos, which the
         * callers drop. Music tracks and albums get their own icons; every other container or item
         * gets the folder icon.
         */
        private UpnpItemWrapper createEntry(DIDLObject childObject) {
            UpnpItemWrapper newEntry = null;

            if (childObject instanceof MusicTrack) {
                newEntry = new UpnpItemWrapper(getResources(), DrawableRes.musicTrack, service, childObject);
            } else if (childObject instanceof Album) {
                newEntry = new UpnpItemWrapper(getResources(), DrawableRes.album, service, childObject);
            } else if (childObject instanceof ImageItem) {
                // images are skipped
            } else if (childObject instanceof VideoItem) {
                // videos are skipped
            } else
                newEntry = new UpnpItemWrapper(getResources(), DrawableRes.folder, service, childObject);

            // A upnp:icon property, when present, is stored through setUser. navigateTo later
            // copies it into the album-art slot of the playlist.
            URI albumArtUri = childObject.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
            if (albumArtUri != null) {
                if (newEntry != null)
                    newEntry.setUser(albumArtUri.toString());
            }
            return newEntry;
        }

        @Override
        public void updateStatus(Status status) {

        }

        @Override
        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
            // Drops replies for a container the user has already left or replaced with another
            // browse.
            if (!currentContainerId.contentEquals(containerId)) {
                // this is not the currently selected container (anymore); don't update
                return;
            }

            ArrayList<NetworkShare> list = new ArrayList<>();

            try {
                // Counts every returned object, including images and videos that createEntry
                // skips, so the next offset still advances past them.
                int items = didl.getContainers().size() + didl.getItems().size();

                // Output index 2 of the ContentDirectory Browse action is TotalMatches, the
                // server's total number of children in the container.
                final UnsignedIntegerFourBytes totalInt = (UnsignedIntegerFourBytes) actionInvocation.getOutput()[2].getValue();
                final Long total = totalInt.getValue();

                // Containers first
                for (Container childContainer : didl.getContainers()) {
                    UpnpItemWrapper newEntry = createEntry(childContainer);
                    if (newEntry != null) {
                            list.add(newEntry);
                    }
                }
                // Items
                for (Item childItem : didl.getItems()) {
                    UpnpItemWrapper newEntry = createEntry(childItem);
                    if (newEntry != null) {
                            list.add(newEntry);
                    }
                }

                // Request the next page if the server has more entries
                if (items > 0 && (startIndex + items) < total) {
                    // The page is shown before the next one is requested, so long containers fill
                    // in progressively. Example with 450 children: offsets 0 and 200 each return
                    // 200 entries and 400 < 450 leads on to offset 400, whose 50 entries make 400
                    // + 50 = 450, which stops paging. An empty page (items 0) also stops paging.
                    addDisplayItems(list, containerId);

                    // Without an activity the current page is still handed to addDisplayItems,
                    // which itself returns early; no further page is requested.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        try {
                            // Checked again on the UI thread because the user may have navigated
                            // away while this page was being processed.
                            if (!currentContainerId.contentEquals(containerId)) {
                                // this is not the currently selected container (anymore); don't update
                                Logger.logError("ID's not equal in too few items!");
                                return;
                            }

                            MediaPlaybackService service2 = DlnaFragment.this.getService();
                            if (service2 == null) {
                                Progress.appendErrorLog("No service in navigateTo");
                                return;
                            }

                            // Each page is requested the same way as the first, sorted or in server
                            // order; the next page starts at startIndex + items.
                            if (!unsorted)
                                service2.getUPnPService().getUpnpService().getControlPoint().execute(new BrowseCallback(service, containerId, startIndex + items));
                            else
                                service2.getUPnPService().getUpnpService().getControlPoint().execute(new BrowseCallback(service, containerId, startIndex + items, true));
                        } catch (Exception e) {
                            Progress.appendErrorLog("Exception in runOnUiThread received CustomContentBrowseActionCallback");
                        }
                    });
                } else
                    addDisplayItems(list, containerId);

            } catch (Exception ex) {
                // A parse or display error is recorded on the invocation and reported through
                // failure, which replaces the list with an error entry.
                actionInvocation.setFailure(
                        new ActionException(
                                ErrorCode.ACTION_FAILED,
                                "Can't create list childs: " + ex,
                                ex
                        )
                );
                // No UPnP response exists for a local failure, hence null.
                failure(actionInvocation, null, ex.getMessage());
            }
        }

        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            // The list is replaced by a single error entry built from the invocation and response.
            showError(createDefaultFailureMessage(invocation, operation));
        }

    }

    /**
     * Appends one page of browse results for containerId on the UI thread, switches between track
     * and folder layouts, and restores a saved scroll position.
     */
    private void addDisplayItems(final ArrayList<NetworkShare> items, final String containerId) {
        final Activity activity = getActivity();
        // Checked before posting so no work is queued when the fragment is detached or has no
        // adapter yet.
        if (activity == null || getActiveAdapter() == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // The container may have changed between posting and running, so the ID is
                // compared once more here.
                if (!containerId.contentEquals(currentContainerId)) {
                    // this is not the currently selected container (anymore); don't update
                    return;
                }

                if (getActiveAdapter() == null) {
                    return;
                }

                // Despite its name, this holds the adapter's row count before this page is added;
                // the scroll check below compares against it.
                int firstVisible = getActiveAdapter().getItemCount();
                // Number of rows currently visible on screen, taken from the current layout
                // manager.
                int visibleCount = layoutHelper.getCurrentLayoutManager().findLastVisibleItemPosition() - layoutHelper.getCurrentLayoutManager().findFirstVisibleItemPosition();

                if (getActiveAdapter() != null) {
                    DlnaFragment.this.items.addAll(items);

                    if (items.size() > 0) {
                        // Only the first entry decides the layout, because a page normally holds
                        // either tracks or folders. Non-wrapper entries simply refresh the
                        // adapter.
                        if (items.get(0) instanceof UpnpItemWrapper) {
                            if (((UpnpItemWrapper) items.get(0)).getItem() instanceof MusicTrack) {
                                // View mode 1 is the grid, so track lists are forced into the
                                // linear layout. forceLinear keeps this from being applied again
                                // for every page.
                                if (((ScreenSlidePagerActivity.getViewMode(DlnaFragment.this.getActivity()) == 1) && !forceLinear)) {
                                    forceLinear = true;
                                    layoutHelper.setGridAllowed(false);
                                }
                                showingTracks = true;
                                // Track lists get no alphabetic index. Folder lists get one only
                                // when isEditable is set.
                                layoutHelper.setAlphaEnabled(false);
                                fillAdapter();
                            } else {
                                // not showing music tracks
                                if (showingTracks) {
                                    // but we were before; switch back to grid
                                    forceLinear = false;
                                    layoutHelper.setGridAllowed(true);
                                    layoutHelper.setAlphaEnabled(isEditable);
                                    showingTracks = false;
                                    fillAdapter();
                                } else {
                                    // just refresh
                                    layoutHelper.setAlphaEnabled(isEditable);
                                    fillAdapter();
                                }
                            }
                        } else
                            fillAdapter();
                    }
                }

                // check if we need to set scroll position, after going up one level
                if (scrollPositions.containsKey(containerId)) {
                    // Example: a saved position of 250 and 10 visible rows. After page one the
                    // count goes 0 to 200 and 260 <= 200 fails. After page two it goes 200 to 400,
                    // and 260 <= 400 and 260 >= 200 both hold, so the list scrolls. After page
                    // three, 260 >= 400 fails, so the scroll is not repeated.
                    if (scrollPositions.get(containerId).intValue() < getActiveAdapter().getItemCount()) {
                        int position = scrollPositions.get(containerId).intValue();

                        if (position + visibleCount <= getActiveAdapter().getItemCount() && position + visibleCount >= firstVisible) {
                            try {
                                // Scroll errors are only logged so that the items added above
                                // still stay on screen.
                                layoutHelper.getCurrentLayoutManager().scrollToPosition(position);
                            } catch (Exception e) {
                                Progress.appendErrorLog("Exception in DLNA onDisplayItems run");
                            }
                        }
                    }
                }
            } catch (Exception e3) {
                Logger.logError("Exception in addDisplayItems " + e3);
            }
        });
    }

    /**
     * Replaces whatever the active adapter shows with one error row carrying the message; it runs
     * on the UI thread because failure is called from jUPnP threads.
     */
    private void showError(String message) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            try {
                getActiveAdapter().clearItems();
                ArrayList<NetworkShare> list = new ArrayList<>();
                list.add(new NetworkShare(DrawableRes.error, DlnaFragment.this.getString(StringIds.errorTitle), message));
                getActiveAdapter().setItems(list);
            } catch (Exception e) {
                Progress.showMessage( "Error in displaying items!");
            }
        });

    }

    /**
     * Clears the whole navigation path and shows the device list again.
     */
    private void resetNavigation() {
        atRoot = true;
        backStack.clear();
        refreshList();
    }

    /**
     * Registered in onServiceBound and removed and cleared in onDestroy.
     */
    private DeviceListener deviceListener = null;

    /**
     * Walks the binder holder, its reference and the referenced service; returns null if any link
     * is missing, so callers must check before browsing.
     */
    private MediaPlaybackService getService() {
        if (service != null && service.getServiceRef() != null && service.getServiceRef().get() != null) {
            return service.getServiceRef().get();
        } else
            return null;
    }

    /**
     * ID of the container whose content is on screen. The browse constructors set it, and received
     * and addDisplayItems drop any reply for a different ID.
     */
    private String currentContainerId = "";

    /**
     * Whether the list shows music tracks, so that addDisplayItems can switch the layout back when
     * a folder list follows.
     */
    private boolean showingTracks = false;

    /**
     * goBack: can be called to navigate one level back up in hierarchy
     *
     * @return false if no service is available, true otherwise
     */
    boolean goBack() {

        // An empty stack means the user is on the first level of a device; going back from there
        // returns to the device list.
        try {
            if (backStack.empty()) {
                resetNavigation();
            } else {
                MediaPlaybackService service = getService();
                if (service == null) {
                    Progress.appendErrorLog("No service in goBack");
                    return false;
                }

                // Records the scroll position of the container being left, keyed by its own ID,
                // for when it is entered again.
                if (backStack.size() > 0)
                    scrollPositions.put(backStack.lastElement().getObjectId(), layoutHelper.getCurrentLayoutManager().findFirstVisibleItemPosition());

                // Get rid of top item of stack
                UpnpItemWrapper upItem = backStack.pop();
                {
                    // Sorting follows the UPnPSort preference, which defaults to on.
                    boolean sort = PreferenceManager.getDefaultSharedPreferences(DlnaFragment.this.getContext()).getBoolean("UPnPSort", true);
                    // The popped container's parent ID is browsed, so the view returns one level
                    // up without storing the parent itself.
                    if (sort)
                        service.getUPnPService().getUpnpService().getControlPoint().execute(
                                new DlnaFragment.BrowseCallback(upItem.getService(), upItem.getContainer().getParentID())
                        );
                    else
                        service.getUPnPService().getUpnpService().getControlPoint().execute(
                                new DlnaFragment.BrowseCallback(true, upItem.getService(), upItem.getContainer().getParentID())
                        );

                }
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in goBack DLNAFragment " + e);
        }

        // Also returns true when an exception was caught and logged.
        return true;
    }

    /**
     * Handles a tap on a list entry. A device opens its root container, a container is entered,
     * and any other item starts playback of the whole list from that item.
     */
    void navigateTo(Object o) {
        boolean sort = PreferenceManager.getDefaultSharedPreferences(DlnaFragment.this.getContext()).getBoolean("UPnPSort", true);

        MediaPlaybackService service = getService();
        if (service == null) {
            Progress.appendErrorLog("No service in navigateTo");
            return;
        }

        if (o instanceof UpnpDeviceItem) {
            UpnpDeviceItem uItem = (UpnpDeviceItem) o;
            Progress.appendLog("Navigate to device " + uItem.getDomain());

            Activity activity2 = getActivity();
            // The action bar shows the device's domain while its content is browsed; refreshList
            // and onResume set the generic title again.
            ActionBar ab3 = ((AppCompatActivity) activity2).getSupportActionBar();
            if (ab3 != null && uItem.getDomain().length() > 0) {
                ab3.setTitle(uItem.getDomain());
            }

            // Fetch contents of a content directory
            if (uItem.getDevice().isFullyHydrated()) {
                // A hydrated device without a content directory issues no browse, yet it is still
                // marked as selected.
                Service cds = uItem.getContentDirectoryService();
                if (cds != null) {

                    if (sort)
                        service.getUPnPService().getUpnpService().getControlPoint().execute(
                                new BrowseCallback(cds, "0")
                        );
                    else
                        service.getUPnPService().getUpnpService().getControlPoint().execute(
                                new BrowseCallback(true, cds, "0")
                        );
                }

                atRoot = false;
                selectedDevice = uItem;
            } else {
                // Uses the activity cached in onAttach.
                Toast.makeText(activity, StringIds.deviceNotReady, Toast.LENGTH_SHORT).show();
            }
        }

        if (o instanceof UpnpItemWrapper) {
            UpnpItemWrapper uItem = (UpnpItemWrapper) o;

            if (uItem.isContainer()) {// container!
                // The scroll position of the container being left is saved so goBack can scroll
                // back to it.
                if (backStack.size() > 0)
                    scrollPositions.put(backStack.lastElement().getObjectId(), layoutHelper.getCurrentLayoutManager().findFirstVisibleItemPosition());

                if (backStack.isEmpty())
                    backStack.push(uItem);
                else {
                    // A container that is already on top is not pushed again, so entering the same
                    // container twice does not need two back steps.
                    if (!backStack.peek().getObjectId().equals(uItem.getObjectId()))
                        backStack.push(uItem);
                }

                // Playlist containers are always browsed unsorted, whatever the preference, so
                // they keep the server's order.
                if (backStack.size() > 0 && backStack.peek().getContainer() instanceof PlaylistContainer)
                    service.getUPnPService().getUpnpService().getControlPoint().execute(
                            new BrowseCallback(uItem.getService(), uItem.getObjectId(), true)
                    );
                else {
                    if (sort)
                        service.getUPnPService().getUpnpService().getControlPoint().execute(
                                new BrowseCallback(uItem.getService(), uItem.getObjectId())
                        );
                    else
                        service.getUPnPService().getUpnpService().getControlPoint().execute(
                                new BrowseCallback(true, uItem.getService(), uItem.getObjectId())
                        );
                }
            } else {
                try {
                    // Parsing and printing the URI gives the string that is appended last to mark
                    // the chosen item.
                    String mRef = Uri.parse(uItem.getUri()).toString();

                    // The playlist is a flat array of six strings per adapter entry (URL, album
                    // art URL, title, album, artist, track number), followed by the URL of the
                    // chosen item. Example: three tracks give 3 × 6 + 1 = 19 strings.
                    ArrayList<String> playlist = new ArrayList<>();
                    // First add all items to the playlist
                    for (int i = 0; i < getActiveAdapter().getItemCount(); i++) {
                        // Every adapter row is cast to UpnpItemWrapper, and the loop stops at the
                        // first null row.
                        UpnpItemWrapper item = (UpnpItemWrapper) getActiveAdapter().getItem(i);
                        if (item != null) {
                            playlist.add(item.getUri());
                            playlist.add(item.getUser());
                            playlist.add(item.getDomain());
                            playlist.add(item.getAddress());
                            playlist.add(item.getName());
                            playlist.add(item.getPath());
                        } else
                            break; // stop adding items
                    }
                    // Add the currently selected item
                    playlist.add(mRef);

                    try {
                        // playUpnpItems receives the whole flat array and finds the chosen item
                        // from its last element.
                        String[] items = new String[playlist.size()];
                        items = playlist.toArray(items);

                        if (getService() != null)
                            getService().playUpnpItems(items);

                    } catch (Exception ee) {
                        // A playback failure is shown to the user in a dialog, while failures
                        // while building the playlist are only logged.
                        ErrorReporter.showExceptionDialog(getActivity(), "Exception in DNLA navigateTo", ee, true);
                    }
                } catch (Exception ee) {
                    Progress.appendErrorLog("Exception in navigateTo " + uItem.getDomain() + ", exception = " + ee);
                }

            }
        }
    }

    public DlnaFragment() {
        super(new ArrayList<>(), null, true, false, "DLNAFragment");
        // bindOnResume makes the base class bind the playback service when the fragment resumes,
        // which in turn triggers onServiceBound.
        this.fragmentTag = "DLNAFragment";
        bindOnResume = true;
    }

    private void addDevice(final UpnpDeviceItem device) {

        if (getActivity() == null) {
            return;
        }

        // Devices whose domain is exactly this name are never listed.
        if (device.getDomain().contentEquals("UAPP Server")) {
            return;
        }
        Activity activity2 = getActivity();
        if (activity2 != null)
            activity2.runOnUiThread(() -> {
                try {
                    // An equal entry already in the list is removed and the new one is put back at
                    // the same index, so a refreshed device keeps its place. A new device goes at
                    // the end.
                    int foundIdx = devices.indexOf(device);
                    if (foundIdx != -1)
                        devices.remove(device);

                    if (!devices.contains(device)) {
                        if (foundIdx == -1)
                            devices.add(device);
                        else
                            devices.add(foundIdx, device);

                        // refreshList replaces the visible items with the device list, even if a
                        // container is being browsed.
                        refreshList();
                    }
                } catch (Exception e) {
                    Progress.logE("onDeviceAdded", e);
                }
            });
    }

    /**
     * Removal runs on the UI thread like addDevice, and the list is redrawn only if an equal entry
     * was actually present.
     */
    private void removeDevice(final UpnpDeviceItem device) {

        if (getActivity() == null) {
            return;
        }

        Activity activity2 = getActivity();
        if (activity2 != null)
            activity2.runOnUiThread(() -> {
                if (devices.contains(device)) {
                    devices.remove(device);
                    refreshList();
                }
            });
    }

    private void refreshList() {
        // The shared items list is rebuilt from the device list and handed to whichever adapter
        // exists, the linear one first.
        items.clear();
        items.addAll(devices);

        if (linearAdapter != null)
            linearAdapter.setItems(items);
        else if (gridAdapter != null)
            gridAdapter.setItems(items);

        fillAdapter();

        // Restore the title
        Activity activity2 = getActivity();
        if (activity2 != null) {
            ActionBar ab2 = ((AppCompatActivity) activity2).getSupportActionBar();
            if (ab2 != null) {
                ab2.setTitle(getString(StringIds.dlnaTitle));
            }
        }
    }

    /**
     * Listed devices in display order; changed only on the UI thread by addDevice and
     * removeDevice.
     */
    private final ArrayList<NetworkShare> devices = new ArrayList<>();

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for the device-not-ready toast in navigateTo.
        activity = getActivity();
    }

    private Activity activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuIds.dlnaMenu, menu);

        // Add the toggle mode menu item
        MenuItem item = menu.add(0, 100, 0, StringIds.toggleViewMode);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        int nrColumns = ScreenSlidePagerActivity.getViewMode( getActivity() );
        // Mode 0 shows the grid icon and any other mode the list icon, so the icon offers the
        // layout the user can switch to.
        if (nrColumns == 0)
            item.setIcon(DrawableRes.gridIcon);
        else
            item.setIcon(DrawableRes.listIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view recreation. A view can have only one parent, so it
        // is detached from the old parent before being returned again.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
                parent.removeView(contentView);
        } else
            contentView = inflater.inflate(LayoutIds.dlnaFragment, container, false);

        // The base class sets up lists and layout on the kept view.
        onCreateViewSuper(savedInstanceState, true);

        return contentView;
    }
    
    @Override
    public void onDestroy() {
        // The listener is removed only while the service chain is intact; it is then cleared so a
        // later bind creates a new one.
        if (deviceListener != null && service != null && service.getServiceRef() != null
                && service.getServiceRef().get() != null && service.getServiceRef().get().getUPnPService() != null) {
            service.getServiceRef().get().getUPnPService().getUpnpService().getRegistry().removeListener(deviceListener);
            deviceListener = null;
        }

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        try {
            // Handle item selection
            int itemId = item.getItemId();
            if (itemId == 100) {
                    // Switch preferences
                    int current = ScreenSlidePagerActivity.getViewMode(getActivity());
                    // Flips between the two view modes: 0 becomes 1 and 1 becomes 0.
                    current = (current + 1) % 2;
                    ScreenSlidePagerActivity.setViewMode(current);

                    // Reset toggle button icon
                    if (ScreenSlidePagerActivity.getViewMode(getActivity()) == 0)
                        item.setIcon(DrawableRes.gridIcon);
                    else
                        item.setIcon(DrawableRes.listIcon);
                    
                    // Refresh
                    fillAdapter();
                    return true;
            }
            // The toolbar back action goes up one container level, or to the device list from the
            // first level.
            if (itemId == ViewIds.actionBack) {
                    goBack();
                    return true;
            }
        } catch (Exception e8){
            Progress.logE("in onOptionsItemSelected DLNA", e8);
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // A change of column count or album-year setting within the last 10000 ms (10 seconds)
        // redraws the adapter so rows pick up the new setting.
        if (((System.currentTimeMillis() - ScreenSlidePagerActivity.columnsChangedAt) < 10000) ||
            ((System.currentTimeMillis() - ScreenSlidePagerActivity.albumYearChangedAt) < 10000)) {
            if (linearAdapter != null)
                linearAdapter.notifyDataSetChanged();
            else if (gridAdapter != null)
                gridAdapter.notifyDataSetChanged();
        }
        // Restore the title
        Activity activity2 = getActivity();
        if (activity2 != null) {
            ActionBar ab2 = ((AppCompatActivity) activity2).getSupportActionBar();
            if (ab2 != null) {
                ab2.setTitle(getString(StringIds.dlnaTitle));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Fills the adapter from whatever items the fragment already holds; errors are logged
            // so view creation continues.
            fillAdapter();
        } catch (Exception e){
            Progress.appendErrorLog("Exception in DLNAFragment::onViewCreated");
        }
    }
}
