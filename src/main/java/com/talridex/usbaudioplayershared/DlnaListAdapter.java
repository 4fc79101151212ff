/*
 * Shows UPnP/DLNA entries as NetworkShare rows, binds their text and artwork, and offers per-row
 * popup menus that browse a media server's ContentDirectory through the jUPnP control point. Track
 * rows can be played, queued or inspected directly, while container rows are browsed by
 * DlnaBrowseCallback, which turns the DIDL items into queue items and then either hands them to a
 * callback or plays or queues them itself. Multi-selection actions run collectTracksRecursive on a
 * background thread; each browse result starts the browse of the next selected container until
 * finishBatch is called. Adding to the library goes through AddToLibraryTask, which opens a
 * cancellable progress window and starts an AddToLibraryBrowseCallback chain that walks nested
 * containers with one shared track list and one shared queue of pending IDs, then stores the
 * result under a device identifier.
 */
package com.talridex.usbaudioplayershared;

import app.upnp.UpnpManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Adapter for displaying UPnP/DLNA devices and content.
 */
public class DlnaListAdapter extends BaseListAdapter<NetworkShare>
{
    /**
     * Owner fragment: onItemOpened sends navigation to it, and its Context is used to read
     * preferences and is passed to the add-to-library browse.
     */
    private final DlnaFragment owner;

    /**
     * Create the list adapter
     * @param activity the parent activity
     * @param iOwner Owner fragment
     * @param itemHeight the height of the items
     */
    DlnaListAdapter(Activity activity, DlnaFragment iOwner, int itemHeight)
    {
        // A random UUID is appended to the tag string, so every adapter instance gets a distinct
        // tag.
        super((AppCompatActivity)activity, new ArrayList<>(), null, false, itemHeight, true, iOwner, "DLNAFragment"+UUID.randomUUID());
        owner = iOwner;
        clickListenerAttached = true;
        // The default icon is decoded once and shared: loadArtwork always uses it, and
        // getPlaceholder returns it for items whose index is 0.
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),
                DrawableIds.defaultIcon);
        placeholder = new BitmapDrawable(activity.getResources(), icon);
        // Filtering and dithering are turned off here, as they are for the per-item icons built in
        // getPlaceholder.
        placeholder.setFilterBitmap(false);
        placeholder.setDither(false);
    }

    @Override
    protected void reloadData() {
        // Rebuilds the section index by mapping the upper-cased first letter of each domain
        // (Locale.US) to the position of the first item with that letter. For example, domains
        // "alpha", "Beta", "amber" give A→0 and B→1; "amber" adds nothing because A is already
        // present. Items with an empty domain get no entry.
        sectionPositions = new LinkedHashMap<>();
        for (int n = 0; n < items.size(); n++) {
            String section = items.get(n).getDomain();
            if (section.length() > 0) {
                String index = items.get(n).getDomain().substring(0, 1).toUpperCase(Locale.US);
                if (!sectionPositions.containsKey(index))
                    sectionPositions.put(index, n);
            }
        }
        // The LinkedHashMap keeps its letters in first-seen order, not alphabetical order, so
        // sections[i] is the i-th distinct letter met while walking the list.
        Set<String> sectionLetters = sectionPositions.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    protected void onPreBind() {
        // Items are cleared before reloadData, so right after this call both the section map and
        // the sections array are empty.
        items.clear();
        reloadData();
    }

    @Override
    public void onItemBound(BaseListAdapter<NetworkShare>.ItemViewHolder holder, int index) {
        // The subtitle joins getPassword() and then getShare(), with one space only when both are
        // present. For example, "A" and "B" give "A B", null and "B" give "B", and two nulls give
        // an empty string that still leaves the subtitle visible.
        ImageLoadTask.AlbumViews vh = holder.views;
        NetworkShare item = items.get(index);
        try {
            String user = item.getPassword();
            String password = item.getShare();

            String share = "";
            if(user != null) share += user;
            if(password != null) {
                if(share.length() > 0)
                    share += " ";
                share += password;
            }
            vh.subtitleText.setVisibility(View.VISIBLE);
            vh.subtitleText.setText(share);

            // The menu button is hidden first and shown again only for UpnpItemWrapper rows. A row
            // with an item of a DIDLObject.Class gets the track menu. A row with a container gets
            // the play/queue menu when getAddress is non-empty, and otherwise the add-to-library
            // menu. Rows with neither keep the button invisible. The listener is set again on
            // every bind, so a reused view opens the menu for its current row.
            if (vh.menuButton != null) {
                vh.menuButton.setVisibility(View.INVISIBLE);
                if (item instanceof UpnpItemWrapper) {
                    final UpnpItemWrapper wrapped = (UpnpItemWrapper) item;
                    if (wrapped.getItem() != null) {
                        if (wrapped.getItem().getClazz() instanceof DIDLObject.Class || wrapped.getItem().getClazz() instanceof DIDLObject.Class)  {
                            vh.menuButton.setVisibility(View.VISIBLE);
                            if (vh.menuButton.getVisibility() == View.VISIBLE) {
                                vh.menuButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showTrackMenu(v, wrapped);
                                    }
                                });
                            }
                        }
                    } else if (wrapped.getContainer() != null) {
                        if (wrapped.getAddress() != null && wrapped.getAddress().length() > 0) {
                            vh.menuButton.setVisibility(View.VISIBLE);
                            if (vh.menuButton.getVisibility() == View.VISIBLE) {
                                vh.menuButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showContainerMenu(v, wrapped);
                                    }
                                });
                            }
                        } else {
                            vh.menuButton.setVisibility(View.VISIBLE);
                            if (vh.menuButton.getVisibility() == View.VISIBLE) {
                                vh.menuButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showAddToLibraryMenu(v, wrapped);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // Any exception while binding is logged and not rethrown, so one bad row can be left
            // partly bound without breaking the rest of the list.
            Progress.appendErrorLog("Exception in getView CustomListAdapter! " + ex.getMessage());
        }
    }

    /**
     * Row taps are deliberately ignored by this adapter.
     */
    @Override
    public void onItemClick(int index, View view) {
    }


    @Override
    void runAction(final ResultCallback<MediaQueue.QueueItem> callback, ResultCallback<MediaQueue.QueueItem> callback2, Activity activity, LibraryProvider library, final ArrayList<NetworkShare> selected) {
        // The progress maximum is the number of selected entries, counting entries that are not
        // UpnpItemWrappers and are later skipped.
        Progress.openProgressWindow(activity.getString(R.string.collecting_tracks));
        Progress.setProgressMax(selected.size());
        // Collection runs on its own named thread, so the browse chain does not start on the
        // caller's thread. The same tracks and otherTracks lists are passed through the whole
        // chain.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
                final ArrayList<MediaQueue.QueueItem> otherTracks = new ArrayList<>();
                // When the list or the selection is empty, no collection starts and neither
                // callback is invoked.
                if (items.size() > 0 && selected.size() > 0) {
                    collectTracksRecursive(0, tracks, otherTracks, selected, callback, callback2);
                }
            }

        }, "collectTracksFromSelection").start();

    }

    /**
     * DLNA rows keep no per-row item state, so this is left empty.
     */
    @Override
    protected void fillItemState(MediaMetadata entry, ArrayList<View> tabItems, int i, ImageLoadTask.AlbumViews holder) {

    }

    /**
     * Browses the selected containers one after another and hands each batch of tracks to the callbacks.
     */
    void collectTracksRecursive(final int index, final ArrayList<MediaQueue.QueueItem> tracks, final ArrayList<MediaQueue.QueueItem> otherTracks, final ArrayList<NetworkShare> containers, final ResultCallback<MediaQueue.QueueItem> callback, final ResultCallback<MediaQueue.QueueItem> callback2) {
        // The UpnpManager is fetched again at every step. If it is null, the method logs and
        // returns, and the chain ends without calling finishBatch.
        UpnpManager dlna = AppUtils.playbackBinder.getServiceRef().get().getUPnPService();
        if (dlna == null) {
            Progress.appendErrorLog("dlna was null");
            return;
        }
        // This is the end of the chain. With three selected containers, index 0 is browsed, its
        // result starts index 1, then index 2, and the call with index 3 lands here and hands the
        // accumulated lists to finishBatch.
        if (index < 0 || index >= containers.size()) {
            BaseListAdapter.finishBatch(tracks, otherTracks, callback, callback2);
            return;
        }

        // Only UpnpItemWrapper entries carry a service and an object ID to browse; any other entry
        // is skipped by moving straight to the next index.
        if (containers.get(index) instanceof UpnpItemWrapper) {
            UpnpItemWrapper wrap = (UpnpItemWrapper) containers.get(index);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(owner.getContext());
            // The "UPnPSort" preference (default true) chooses the sorted constructor, which asks
            // the server to order by upnp:originalTrackNumber and then dc:title. When it is false,
            // the constructor with the extra boolean sends no sort criteria.
            boolean sort = settings.getBoolean("UPnPSort", true);
            if (sort) {
                dlna.getUpnpService().getControlPoint().execute(new DlnaBrowseCallback(wrap.getService(), wrap.getObjectId(), new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                        // Each container's batch is handed to dispatchBatch with its index before
                        // the next browse starts. Because execute hands the browse to the control
                        // point, the next step runs from this result callback, not deeper on the
                        // original thread. A failed browse still reaches here with an empty list,
                        // so the chain continues.
                        BaseListAdapter.dispatchBatch(tracks, otherTracks, items, callback, callback2, index);
                        collectTracksRecursive(index + 1, tracks, otherTracks, containers, callback, callback2);
                    }
                }));
            } else {
                dlna.getUpnpService().getControlPoint().execute(new DlnaBrowseCallback(wrap.getService(), wrap.getObjectId(), new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                        BaseListAdapter.dispatchBatch(tracks, otherTracks, items, callback, callback2, index);
                        collectTracksRecursive(index + 1, tracks, otherTracks, containers, callback, callback2);
                    }
                }, true));
            }
        } else {
            collectTracksRecursive(index + 1, tracks, otherTracks, containers, callback, callback2);
        }
    }

    @Override
    String computeTag(ImageLoadTask.AlbumViews holder, NetworkShare item, boolean[] titleIsShared) {
        // The row's key, as built by getKey, is used as its tag, and titleIsShared[0] is always
        // set to true through the out-array.
        String site = getKey(item);
        titleIsShared[0] = true;
        return site;
    }

    @Override
    BitmapDrawable getPlaceholder(NetworkShare item) {
        // A non-zero getIndex() is treated as a drawable resource ID and decoded again on every
        // call. It is scaled to a square itemHeight by itemHeight only when it is wider than
        // itemHeight: with itemHeight 96, a 256-pixel icon becomes 96×96 and a 64-pixel icon is
        // kept as it is.
        if (item.getIndex() != 0) {
            Bitmap b = BitmapFactory.decodeResource(activity.getResources(), item.getIndex());
            if (itemHeight > 0 && b.getWidth() > itemHeight)
                b = Bitmap.createScaledBitmap(b, itemHeight, itemHeight, true);
            BitmapDrawable icon = new BitmapDrawable(activity.getResources(), b);
            icon.setFilterBitmap(false);
            icon.setDither(false);
            return icon;
        }
        return placeholder;
    }

    @Override
    String getKey(NetworkShare item) {
        // The key joins domain, name and address, skipping null parts, but a non-empty getUser()
        // replaces the whole key. For example, domain "Music", name "Server" and no address give
        // "MusicServer", while any non-empty user value gives just that value.
        String site = item.getDomain();
        if(item.getName() != null)
            site += item.getName();
        if(item.getAddress() != null)
            site += item.getAddress();
        String user = item.getUser();
        if(user != null && user.length() > 0)
            site = user;
        return site;
    }

    @Override
    void onItemOpened(MediaMetadata meta, NetworkShare item, java.util.ArrayList<View> items, int index) {
        // Opening a row is passed to the owner fragment, which decides where to navigate.
        owner.navigateTo(item);
    }

    @Override
    public BaseListAdapter<NetworkShare>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated once per holder and its child views are cached in AlbumViews,
        // so binding does not look them up again; boundKey starts out empty.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.itemLayout, parent, false);
        ImageLoadTask.AlbumViews views = new ImageLoadTask.AlbumViews();
        views.titleText = (TextView) view.findViewById(ResourceIds2.titleText);
        views.subtitleText = (TextView) view.findViewById(ResourceIds2.subtitleText);
        views.coverImage = (ImageView) view.findViewById(ResourceIds2.coverImage);
        views.menuButton = (ImageView) view.findViewById(ResourceIds2.menuButton);
        views.rowRelative = (RelativeLayout) view.findViewById(ResourceIds2.rowLayout);
        views.countText = (TextView) view.findViewById(ResourceIds2.countText);
        views.badgeImage = (ImageView) view.findViewById(ResourceIds2.badgeImage);
        views.playButton = (ImageView) view.findViewById(ResourceIds2.playButton);
        views.boundKey = "";
        BaseListAdapter<NetworkShare>.ItemViewHolder holder = new ItemViewHolder(view);
        holder.views = views;
        return holder;
    }

    @Override
    void bindViews(ImageLoadTask.AlbumViews views, NetworkShare item) {
        // The domain is used as the row title, the same field that reloadData indexes by first
        // letter.
        String title = item.getDomain();
        views.titleText.setText(title);
    }

    @Override
    boolean loadArtwork(ImageLoadTask instance, ImageLoadTask.AlbumViews views, NetworkShare item, String title, String artist) {
        // getUser() is the artwork key, the same value that overrides getKey. The shared
        // placeholder is always used here, and true is always returned.
        String key = item.getUser();
        instance.setupCellWithUrl(views, key, title, ScreenSlidePagerActivity.m_activity, artist, placeholder, itemHeight);
        return true;
    }

    @Override
    void loadArtworkNow(ImageLoadTask instance, ImageLoadTask.AlbumViews views, NetworkShare item, String title, String artist) {
        String key = item.getUser();
        // Unlike loadArtwork, rows with a non-zero index show their own resource icon while the
        // artwork loads. That icon is decoded again through getPlaceholder each time.
        if (item.getIndex() != 0) {
            instance.setupCellWithUrl(views, key, title, ScreenSlidePagerActivity.m_activity, artist, getPlaceholder(item), itemHeight);
        } else {
            instance.setupCellWithUrl(views, key, title, ScreenSlidePagerActivity.m_activity, artist, placeholder, itemHeight);
        }
    }

    /**
     * Walks a container tree for add-to-library. Each instance browses the direct children of one
     * container (start 0, at most 100000 results, filter "*", no sort), turns the items into queue
     * items, and adds child container IDs to a pending list. It then starts a new instance for the
     * next pending ID with the same lists. The callback gets the tracks once the list is empty or
     * the walk is cancelled. The class is static, so it is given a Context and the UpnpService
     * explicitly.
     */
    static class AddToLibraryBrowseCallback extends Browse {
        private final Service service;
        ResultCallback<MediaQueue.QueueItem> callback;
        /**
         * The cancel flag is shared with AddToLibraryTask. It is checked only between browses, so
         * a browse already running still finishes, but no further container is started.
         */
        AtomicBoolean cancelFlag;
        Context context;
        private final UpnpService upnpService;

        @Override
        public void received(ActionInvocation action, DIDLContent didl) {
            try {
                // One browse service is fetched per response and attached to every queue item
                // built from it.
                StreamProviderCallbacks dlnaModel = AppUtils.playbackBinder.getBrowseService(4);

                // Read items
                for (Item item : didl.getItems()) {
                    UpnpItemWrapper upnpWrapper = new UpnpItemWrapper(context.getResources(),
                            DrawableIds.defaultIcon, service, item);

                    // Each DIDL item maps to a track: getUri gives the file name, getUser the art
                    // URL, getDomain the title, getAddress the album and getName the artist. The
                    // model number is set to 4.
                    ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();

                    track.setFileName(upnpWrapper.getUri());

                    track.setArtURL(upnpWrapper.getUser());

                    track.setTitle(upnpWrapper.getDomain());
                    track.setAlbum(upnpWrapper.getAddress());
                    track.setArtist(upnpWrapper.getName());
                    track.setModelNr(4);
                    // A track number that is not a plain integer, such as "3/12", makes parseInt
                    // throw. It is caught here, so only the number is left unset and the item is
                    // still added.
                    try {
                        String tn = upnpWrapper.getPath();
                        if (tn != null && tn.length() > 0) {
                            track.setTrackNr(Integer.parseInt(tn));
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in received UPNP tracknumber");
                    }
                    track.setSeekable(true);

                    MediaQueue.QueueItem queueItem = new MediaQueue.QueueItem(track, dlnaModel);

                    tracks.add(queueItem);
                }

                // Read containers
                for (Container container : didl.getContainers()) {
                    // Child IDs are added at the end of the list and taken from the front, so
                    // siblings are browsed before their children. A root with children A and B,
                    // where A holds A1, is browsed as root, A, B, A1.
                    containerIds.add(container.getId());
                }

                // On cancel, the tracks collected so far are still delivered at once; the
                // receiving onResult checks the flag and discards them.
                if (containerIds.size() > 0 && !cancelFlag.get()) {
                    String id = containerIds.get(0);
                    containerIds.remove(0);
                    upnpService.getControlPoint().execute(new AddToLibraryBrowseCallback(service, id, callback, tracks, containerIds, cancelFlag, context, upnpService));
                } else {
                    if (callback != null)
                        callback.onResult(tracks);
                }

            } catch(Exception ex) {
                // An exception while reading the response is logged, and this step neither starts
                // another browse nor calls the callback.
                Progress.appendErrorLog("Exception in received " + ex.getMessage());
            }
        }

        /**
         * These two lists are the same instances in every callback of one walk, so they accumulate
         * across the whole tree. Each browse starts only after the previous one's received or
         * failure, so only one callback uses them at a time.
         */
        ArrayList<MediaQueue.QueueItem> tracks;
        ArrayList<String> containerIds;

        /**
         * Starts a walk with fresh empty lists; the private constructor below is used to continue
         * it.
         */
        AddToLibraryBrowseCallback(Service service, String id, ResultCallback<MediaQueue.QueueItem> callback, AtomicBoolean cancelFlag, Context context, UpnpService upnpService) {
            super(service, id, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 100000L);
            this.service = service;
            this.callback = callback;
            this.tracks = new ArrayList<>();
            this.containerIds = new ArrayList<>();
            this.cancelFlag = cancelFlag;
            this.context = context;
            this.upnpService = upnpService;
        }

        /**
         * Continues an existing walk, sharing the caller's track list, pending ID list and cancel
         * flag.
         */
        private AddToLibraryBrowseCallback(Service service, String id, ResultCallback<MediaQueue.QueueItem> callback,  ArrayList<MediaQueue.QueueItem> tracks, ArrayList<String> containerIds, AtomicBoolean cancelFlag, Context context, UpnpService upnpService) {
            super(service, id, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 100000L);
            this.service = service;
            this.callback = callback;
            this.tracks = tracks;
            this.containerIds = containerIds;
            this.cancelFlag = cancelFlag;
            this.context = context;
            this.upnpService = upnpService;

        }

        @Override
        public void updateStatus(Status arg0) {
        }

        /**
         * A failed browse is logged, and the walk goes on with the next pending ID. When none are
         * left, the tracks collected so far are delivered. The cancel flag is not checked on this
         * path.
         */
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation,
                            String defaultMsg) {
            Progress.appendErrorLog("CustomBrowseActionCallbackForAddToLibrary: failure " + defaultMsg);

            // Nothing left to browse: deliver what was collected so far
            if (containerIds.size() == 0) {
                if (callback != null)
                    callback.onResult(tracks);
                return;
            }

            String id = containerIds.get(0);
            containerIds.remove(0);
            upnpService.getControlPoint().execute(new AddToLibraryBrowseCallback(service, id, callback, tracks, containerIds, cancelFlag, context, upnpService));
        }
    }

    /**
     * Browses the direct children of one container (at most 10000 results). Child containers in
     * the response are ignored, so only the items at this level become tracks. Being an inner
     * class, it reads the adapter's activity for resources.
     */
    private class DlnaBrowseCallback extends Browse {
        private final Service service;
        ResultCallback<MediaQueue.QueueItem> callback;
        /**
         * Read only when no callback is set: when true, the tracks are added to the queue in one
         * call; when false, each track goes to playInfo in turn.
         */
        boolean playOnReceive = false;

        @Override
        public void received(ActionInvocation action, DIDLContent didl) {
            try {
                ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();

                // Read items
                for (Item item : didl.getItems()) {
                    UpnpItemWrapper upnpWrapper = new UpnpItemWrapper(activity.getResources(),
                            DrawableIds.defaultIcon, service, item);

                    ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();

                    track.setFileName(upnpWrapper.getUri());

                    track.setArtURL(upnpWrapper.getUser());

                    track.setTitle(upnpWrapper.getDomain());
                    track.setAlbum(upnpWrapper.getAddress());
                    track.setArtist(upnpWrapper.getName());
                    try {
                        String tn = upnpWrapper.getPath();
                        if (tn != null && tn.length() > 0) {
                            track.setTrackNr(Integer.parseInt(tn));
                        }
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception in received UPNP tracknumber");
                    }
                    track.setSeekable(true);

                    // Here the browse service is fetched again for every item, not once per
                    // response as in AddToLibraryBrowseCallback.
                    MediaQueue.QueueItem queueItem = new MediaQueue.QueueItem(track, AppUtils.playbackBinder.getBrowseService(4));

                    tracks.add(queueItem);
                }

                // With a callback, the whole batch goes to it, and the play or queue step is
                // skipped.
                if (callback != null)
                    callback.onResult(tracks);
                else {
                    if (!playOnReceive) {
                        // playInfo is called once per track, in the order the server returned
                        // them.
                        for (int n = 0; n < tracks.size(); ++n) {
                            AppUtils.playbackBinder.playInfo(tracks.get(n).trackInfo, 4, false);
                        }
                    } else {
                        AppUtils.playbackBinder.addToQueue(tracks, false);
                    }

                }
            } catch(Exception ex) {
                Progress.appendErrorLog("Exception in received " + ex.getMessage());
            }
        }

        @Override
        public void updateStatus(Status arg0) {
        }

        /**
         * On failure, a set callback gets an empty batch, so anything waiting on onResult, such
         * as the next step of collectTracksRecursive, continues.
         */
        @Override
        public void failure(ActionInvocation invocation, UpnpResponse operation,
                            String defaultMsg) {
            // When no callback is set, a failure does nothing, so a play or queue request from the
            // menu just has no effect.
            if (callback != null)
                callback.onResult(new ArrayList<MediaQueue.QueueItem>());
        }

        DlnaBrowseCallback(Service service, String id, boolean playOnReceive2) {
            // Sorted request: ascending original track number, then ascending title.
            super(service, id, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 10000L, new SortCriterion(true, "upnp:originalTrackNumber"), new SortCriterion(true, "dc:title"));
            this.service = service;
            playOnReceive = playOnReceive2;
        }

        DlnaBrowseCallback(Service service, String id, boolean playOnReceive2, boolean b) {
            // The boolean parameter b is never read; this constructor exists only to send the same
            // request without sort criteria.
            super(service, id, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 10000L);
            this.service = service;
            playOnReceive = playOnReceive2;
        }

        DlnaBrowseCallback(Service service, String id, ResultCallback<MediaQueue.QueueItem> callback2) {
            // Callback mode with the same sorted request as the play/queue constructor above.
            super(service, id, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 10000L, new SortCriterion(true, "upnp:originalTrackNumber"), new SortCriterion(true, "dc:title"));
            this.service = service;
            callback = callback2;
        }

        DlnaBrowseCallback(Service service, String id, ResultCallback<MediaQueue.QueueItem> callback2, boolean b) {
            // Callback mode without sort criteria; b is never read.
            super(service, id, BrowseFlag.DIRECT_CHILDREN, "*", 0L, 10000L);
            this.service = service;
            callback = callback2;
        }

    }

    @SuppressLint("RestrictedApi") // We need this so the icons are shown in the popup
    protected void showContainerMenu(View v, final UpnpItemWrapper wrapper) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        Menu menu = popupMenu.getMenu();

        // Menu choices are later matched by comparing titles with these same localized strings, so
        // the added text and the compared text must stay the same.
        MenuItem playMI = menu.add(activity.getString(R.string.play));
        playMI.setIcon(DrawableIds.playIcon);

        MenuItem addToQueueMI = menu.add(activity.getString(R.string.add_to_queue));
        addToQueueMI.setIcon(DrawableIds.queueIcon);

        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item == null || AppUtils.playbackBinder == null)
                        return true;

                    String itemTitle = item.getTitle().toString();

                    // Both choices browse the same container, and the choice only sets the
                    // boolean: true for Add to queue, false for Play.
                    if (itemTitle.compareTo(activity.getString(R.string.play)) == 0 || itemTitle.compareTo(activity.getString(R.string.add_to_queue)) == 0) {
                        try {
                            UpnpManager dlna = AppUtils.playbackBinder.getServiceRef().get().getUPnPService();
                            if (dlna == null) {
                                Progress.appendErrorLog("dlna was null");
                                return false;
                            }

                            // Uses the same "UPnPSort" preference and default as
                            // collectTracksRecursive, so menu actions and multi-selection order
                            // tracks the same way.
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                            boolean sort = settings.getBoolean("UPnPSort", true);
                            if (sort) {
                                dlna.getUpnpService().getControlPoint().execute(new DlnaBrowseCallback(wrapper.getService(), wrapper.getObjectId(), itemTitle.compareTo(activity.getString(R.string.add_to_queue)) == 0));
                            } else {
                                DlnaBrowseCallback dbc;
                                dlna.getUpnpService().getControlPoint().execute(dbc = new DlnaBrowseCallback(wrapper.getService(), wrapper.getObjectId(), itemTitle.compareTo(activity.getString(R.string.add_to_queue)) == 0, true));
                            }
                        } catch (Exception ex) {
                            Progress.logE("Exception in showDirPopUpMenu DLNA", ex);
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in showPopUpMenu ESDTrackInfoAdapter", ex, true);
                }
                return false;
            }
        });
    }


    /**
     * Show add to library menu
     * @param v view
     * @param wrapper item
     */
    protected void showAddToLibraryMenu(View v, final UpnpItemWrapper wrapper) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        Menu menu = popupMenu.getMenu();

        MenuItem addToLibraryMI = menu.add(activity.getString(R.string.add_to_library));
        addToLibraryMI.setIcon(DrawableIds.addIcon);

        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item == null || AppUtils.playbackBinder == null || item.getTitle() == null)
                        return true;

                    String itemTitle = item.getTitle().toString();

                    if(itemTitle.compareTo(activity.getString(R.string.add_to_library)) == 0) {
                        try {
                            // Unless canDoMQA() returns 16, a purchase dialog is shown and no
                            // library task is started.
                            if (AppUtils.playbackBinder.getAudioServer().canDoMQA() != 16) {
                                CastEntrySelectorFragment.showPurchaseDialog(LayoutInflater.from(activity), activity, (MediaPlaybackService) AppUtils.playbackBinder.getServiceRef().get(), "");
                            } else {
                                Progress.appendVerboseLog("User chose AddToLibrary on " + wrapper.getDomain());
                                // The task's constructor opens the progress window here, on the
                                // menu's thread, before the worker thread only sends the browse
                                // request.
                                AddToLibraryTask addToLibraryTask = new AddToLibraryTask(wrapper);
                                new Thread(addToLibraryTask, "UPnP add to library").start();
                            }
                        } catch (Exception ex) {
                            Progress.logE("Exception in showDirPopUpMenu2 DLNA", ex);
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in showDirPopUpMenu2b", ex, true);
                }
                return false;
            }
        });
    }

    @SuppressLint("RestrictedApi") // We need this so the icons are shown in the popup
    protected void showTrackMenu(View v, final UpnpItemWrapper wrapper) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        Menu menu = popupMenu.getMenu();

        MenuItem playMI = menu.add(activity.getString(R.string.play));
        playMI.setIcon(DrawableIds.playIcon);

        MenuItem addToQueueMI = menu.add(activity.getString(R.string.add_to_queue));
        addToQueueMI.setIcon(DrawableIds.queueIcon);

        MenuItem trackInfoMI = menu.add(activity.getString(R.string.track_info));
        trackInfoMI.setIcon(DrawableIds.infoIcon);

        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(), (MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    if (item == null || AppUtils.playbackBinder == null)
                        return true;

                    String itemTitle = item.getTitle().toString();

                    // The track is built before the choice is checked, with the same field mapping
                    // as the browse callbacks except that no model number is set.
                    ESDTrackInfo track = ESDTrackInfo.getNewESDTrackInfo();
                    track.setFileName(wrapper.getUri());

                    track.setArtURL(wrapper.getUser());

                    track.setTitle(wrapper.getDomain());
                    track.setAlbum(wrapper.getAddress());
                    track.setArtist(wrapper.getName());
                    try {
                        String tn = wrapper.getPath();
                        if (tn != null && tn.length() > 0) {
                            track.setTrackNr(Integer.parseInt(tn));
                        }
                    }
                    catch(Exception ex) {
                        Progress.appendErrorLog("Exception in showFilePopUpMenu UPNP tracknumber");
                    }
                    track.setSeekable(true);

                    if (AppUtils.playbackBinder == null) {
                        Progress.appendErrorLog("MusicUtils.sService was null in CustomListAdapter!");
                        return true;
                    }

                    if(itemTitle.compareTo(activity.getString(R.string.play)) == 0) {
                        try {
                            // Play hands this single track straight to playInfo, with the same
                            // arguments the container browse uses for each of its tracks.
                            AppUtils.playbackBinder.playInfo(track, 4, false);
                        } catch (Exception ex) {
                            Progress.logE("Exception in showFilePopUpMenu DLNA 0", ex);
                        }
                    }
                    else if (itemTitle.compareTo(activity.getString(R.string.add_to_queue)) == 0) {
                        try {
                            // Add to queue wraps the track in a queue item with browse service 4
                            // and adds just that one item.
                            AppUtils.playbackBinder.addQueueItem(new MediaQueue.QueueItem(track, AppUtils.playbackBinder.getBrowseService(4)), false);
                        } catch (Exception ex) {
                            Progress.logE("Exception in showFilePopUpMenu DLNA 1", ex);
                        }
                    }
                    else if (itemTitle.compareTo(activity.getString(R.string.track_info)) == 0) {
                        // Fill in more track metadata
                        com.talridex.usbplayernative.AvCodecDecoderUtils.fillTrackInfoWithOptions(track, null, true, false, 0, 0);

                        // The filled-in track is wrapped in a queue item only so the metadata
                        // dialog can show it.
                        MediaQueue.QueueItem iti = new MediaQueue.QueueItem(track, AppUtils.playbackBinder.getBrowseService(4));
                        Progress.showMetaDataDialog(activity, iti, null);
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(activity, "in showPopUpMenu ESDTrackInfoAdapter", ex, true);
                }
                return false;
            }
        });
    }

    /**
     * Task to run and make sure progress window is shown during the adding of the track to the library
     */
    private class AddToLibraryTask implements Runnable {
        final UpnpItemWrapper wrapper;

        AddToLibraryTask(UpnpItemWrapper wrapper) {
            this.wrapper = wrapper;
            // Field initializers run before the constructor body, so canceled already exists when
            // this listener is created. Cancelling sets the flag, closes the window and shows a
            // toast; the browse chain sees the flag at its next step.
            Progress.openProgressWindowWithCancelCallback(activity.getString(R.string.adding_to_library), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        Progress.appendVerboseLog("User canceled AddToLibrary");
                        canceled.set(true);
                        Progress.closeProgressWindow();
                        ErrorReporter.showShortToast(activity, activity.getString(R.string.canceled));
                    } catch (Exception ex) {
                        Progress.logE("r1", ex);
                    }
                }
            });
            // The bar is indeterminate because the number of tracks is unknown until the whole
            // tree has been walked.
            Progress.setProgressIndeterminate(true);
        }

        /**
         * is this job canceled
         */
        AtomicBoolean canceled = new AtomicBoolean(false);

        @Override
        public void run() {
            // If the UpnpManager is missing, no browse starts and the method just logs and
            // returns.
            UpnpManager dlna = AppUtils.playbackBinder.getServiceRef().get().getUPnPService();
            if (dlna == null) {
                Progress.appendErrorLog("dlna was null");
                return;
            }

            // One root callback walks the whole container tree, and this onResult runs once with
            // every collected track.
            dlna.getUpnpService().getControlPoint().execute(new AddToLibraryBrowseCallback(wrapper.getService(), wrapper.getObjectId(), new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                protected void onResult(ArrayList<MediaQueue.QueueItem> items) {
                    try {
                        Progress.appendVerboseLog("CustomBrowseActionCallbackForAddToLibrary was a success!");

                        // After a cancel, the collected items are thrown away; the cancel listener
                        // has already closed the progress window.
                        if (!canceled.get()) {
                            Progress.appendVerboseLog("UPnP/DLNA: Fetched " + items.size() + ", m_container.getId() = " + wrapper.getObjectId());

                            // The library identifier is chosen in order: the presentation URI cut
                            // down to scheme and host (port and path dropped), then the serial
                            // number, then the friendly name when the serial is null or empty.
                            String identifier = "";
                            DeviceDetails details = wrapper.getService().getDevice().getDetails();

                            if (details.getPresentationURI() != null) {
                                URI uri = details.getPresentationURI();
                                identifier = URI.create(uri.getScheme() + "://" + uri.getHost()).toString();
                                Progress.appendLog("identifier from getPresentationURI = " + identifier);
                            } else {
                                identifier = details.getSerialNumber();
                                if (identifier == null || identifier.length() == 0) {
                                    identifier = details.getFriendlyName();
                                    Progress.appendLog("identifier from friendly name = " + identifier);
                                } else
                                    Progress.appendLog("identifier from serial number = " + identifier);
                            }

                            // Only a non-empty identifier lets the items be stored; otherwise the
                            // window is closed and an error dialog is shown.
                            if (identifier != null && identifier.length() != 0) {
                                String friendlyName = details.getFriendlyName();
                                Progress.closeProgressWindow();

                                // The library receives the tracks together with the identifier,
                                // the friendly name, the device UDN string and the container's
                                // object ID. The progress window is closed before this call.
                                AppUtils.playbackBinder.getLibrary().addToLibrary(items, AppUtils.playbackBinder.getBrowseService(4), false, identifier, friendlyName, wrapper.getService().getDevice().getIdentity().getUdn().getIdentifierString(), wrapper.getObjectId());
                            } else {
                                Progress.closeProgressWindow();
                                ErrorReporter.showErrorDialog(ScreenSlidePagerActivity.m_activity, "Cannot determine identifier. Please contact support@vendor.example");
                            }
                        } else {
                            Logger.logVerbose("Was canceled");
                        }
                    } catch (Exception ex) {
                        ErrorReporter.showExceptionDialog(activity, "", ex, true);
                    }
                }
            }, canceled, owner.getContext(), dlna.getUpnpService()));
        }
    }
}
