/*
 * Base RecyclerView adapter for library lists that binds rows, loads their artwork on a small
 * thread pool, runs multi-select action mode and drives shared element transitions.
 * onBindViewHolder sets transition names and selection styling and calls the subclass hooks
 * bindViews, onItemBound and computeTag. It submits an ImageLoadTask when the row's boundKey
 * differs from the new tag or the row is the exit item. Binding and the load callbacks share
 * transitionState: each item key in its flags map is marked true when that row's art is ready, and
 * once all are true the host fragment's postponed enter transition starts. The static
 * dispatchBatch and finishBatch deliver queued tracks as a first batch of at least 10 plus a
 * background remainder.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SectionIndexer;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter<T>.ItemViewHolder> implements SectionIndexer {

    public AppCompatActivity activity;
    protected ArrayList<T> items;
    public LibraryProvider database;
    protected ExecutorService executor;
    /**
     * Row height in pixels; also the side of the square placeholder bitmap.
     */
    protected int itemHeight;
    /**
     * Stays 0 unless the provider is a TidalDatabase.
     */
    protected int textWidth = 0;
    protected boolean selectionMode = false;
    /**
     * Adapter positions of checked rows, kept in the order they were checked; each bind looks here
     * to pick the check or uncheck icon.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * One callback instance is shared by every long click on every row.
     */
    private final ActionMode.Callback actionModeCallback = new AdapterActionModeCallback(this);

    HashMap<String, Integer> sectionPositions;
    String[] sections;
    boolean canDelete;
    protected BitmapDrawable placeholder;
    protected boolean autoLoad;
    PlaybackSource host;
    /**
     * Pending shared element transition, or null when none is set. Its entries map item keys to
     * lists of transition names. Its flags map item keys to whether their artwork is ready.
     */
    private MediaMetadata transitionState = null;

    /**
     * Prefix of every default transition name, and the selection key this adapter reports to the
     * host on click.
     */
    protected final String transitionPrefix;
    /**
     * While false, every bind attaches a new click listener to the row's menu button.
     */
    protected boolean clickListenerAttached = false;


    /**
     * When i_autoLoad is set, reloadData runs from this constructor, before any subclass
     * constructor body, so fields a subclass assigns in its own constructor are not yet set at
     * that call.
     */
    public BaseListAdapter(final AppCompatActivity i_activity,
                           ArrayList<T> i_items,
                           LibraryProvider i_database,
                           boolean i_canUpdateIds,
                           int i_itemHeight,
                           boolean i_autoLoad,
                           PlaybackSource i_host,
                           String i_transitionPrefix) {
        activity = i_activity;
        items = i_items;
        database = i_database;
        canDelete = i_canUpdateIds;
        autoLoad = i_autoLoad;
        host = i_host;
        transitionPrefix = i_transitionPrefix;
        // getItemId returns the position, so each stable id is tied to a row index rather than to
        // the item at that index.
        setHasStableIds(true);
        Resources resources = activity.getResources();

        // Heights of 10 pixels or less fall back to 65 dp; at density 2.0 that is 130 pixels.
        if (i_itemHeight > 10)
            itemHeight = i_itemHeight;
        else
            itemHeight = (int) (activity.getResources().getDisplayMetrics().density * 65.0);

        // At itemHeight 130 this gives (int)(0.66875 × 130) = 86.
        if (database instanceof TidalDatabase)
            textWidth = (int) (0.66875f * itemHeight);

        // The bitmap is fetched once per adapter at itemHeight by itemHeight. getPlaceholder then
        // shares that drawable with every row.
        Bitmap placeHolderBitmap = AppUtils.getArtCache(i_activity).findLargerOrScaled(new OneImageCache.Dimensions(itemHeight, itemHeight), true);
        placeholder = new BitmapDrawable(resources, placeHolderBitmap);

        placeholder.setFilterBitmap(false);
        placeholder.setDither(false);

        // Idle pool threads end after 30 seconds, so an adapter that is dropped leaves none behind.
        executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);

        if (autoLoad)
            reloadData();
    }

    /**
     * Subclass hook that refreshes the data behind items. It is called from the constructor when
     * autoLoad is set, and from setItems after the list is replaced.
     */
    protected abstract void reloadData();

    /**
     * Fills the metadata and extra views describing a clicked row. ItemViewHolder.onClick calls it
     * before handing a copy of the metadata to the host as its target.
     */
    protected abstract void fillItemState(MediaMetadata metadata, ArrayList<View> extras, int position, ImageLoadTask.AlbumViews views);

    /**
     * Returns the artwork key for a row; a bind skips loading when it equals views.boundKey.
     * Setting shouldLoad[0] to true makes the bind use loadArtworkNow instead of loadArtwork.
     */
    abstract String computeTag(ImageLoadTask.AlbumViews i_views, T i_item, boolean[] shouldLoad);

    /**
     * Runs only when a row's artwork is about to be reloaded, before boundKey is replaced; does
     * nothing here.
     */
    void prepareViews(T i_item, ImageLoadTask.AlbumViews i_views, int i_position) {

    }
    /**
     * Fills the row's views from the item. It runs on every bind, after transition names and
     * selection styling are applied.
     */
    abstract void bindViews(ImageLoadTask.AlbumViews i_views, T i_item);

    protected void onPreBind() {

    }

    /**
     * Drawable shown while artwork loads; a subclass may return a different one per item.
     */
    BitmapDrawable getPlaceholder(T i_item) {
        return placeholder;
    }

    public Object getItem(int i_position) {
        return items.get(i_position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Steps run in this order: pick the exit item, set transition names, apply selection styling,
     * call bindViews and onItemBound, attach the menu listener, then load artwork. When the tag is
     * unchanged and the row is not the exit item, it only marks that row's transition flag instead
     * of loading. An OutOfMemoryError is only logged and any other exception shows an error
     * dialog, so the bind returns either way.
     */
    @Override
    public void onBindViewHolder(final BaseListAdapter<T>.ItemViewHolder holder, int position) {
        try {
            final T item = items.get(position);
            ImageLoadTask.AlbumViews views = holder.views;
            // The row at host.getSelectedPosition() counts as the exit item only while its selection key is
            // empty or equals transitionPrefix.
            boolean isExitItem = host != null && position == host.getSelectedPosition();
            if (isExitItem) {
                if (host.getSelectionKey().length() > 0 && !host.getSelectionKey().contentEquals(transitionPrefix))
                    isExitItem = false;
                // For the exit item, every item key in the pending transition's entries is
                // registered with the host as a shared element name.
                if (isExitItem && transitionState != null) {
                    for (String key : transitionState.entries.keySet()) {
                        host.addSharedElementName(key);
                    }
                }
            }

            // Reuse the transition names of a pending shared element transition for this item
            boolean wasTransitioning = false;
            if (transitionState != null) {
                Iterator it = transitionState.entries.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    String currentName = (String) pairs.getKey();
                    ArrayList<String> list = (ArrayList<String>) pairs.getValue();
                    // The matched list's names go, in order, to cover, title, subtitle, menu
                    // button (only while visible) and badge. A list of 2 names therefore sets only
                    // the cover and title.
                    if (currentName.contentEquals(getKey(item))) {
                        wasTransitioning = true;
                        if (host != null)
                            host.addSharedElementName(currentName);

                        if (list.size() > 0)
                            views.coverImage.setTransitionName(list.get(0));
                        if (list.size() > 1)
                            views.titleText.setTransitionName(list.get(1));
                        if (list.size() > 2)
                            views.subtitleText.setTransitionName(list.get(2));
                        if (list.size() > 3) {
                            if (views.menuButton != null && views.menuButton.getVisibility() == View.VISIBLE) {
                                views.menuButton.setTransitionName(list.get(3));
                            }
                        }
                        if (list.size() > 4) {
                            if (views.badgeImage != null)
                                views.badgeImage.setTransitionName(list.get(4));
                        }
                        // The overlay takes the transition's path as its name, not an entry from
                        // the list.
                        if (views.overlayImage != null && views.overlayImage.getVisibility() == View.VISIBLE) {
                            if (transitionState.path != null && transitionState.path.length() > 0)
                                views.overlayImage.setTransitionName(transitionState.path);
                        }
                        // Only the first entry whose key matches the item is applied.
                        break;
                    }
                }
            }
            // Default names join prefix, role and position; for example, prefix "A" gives row 3's
            // cover the name "AIcon3".
            if (!wasTransitioning) {
                if (views.coverImage != null)
                    views.coverImage.setTransitionName(transitionPrefix + "Icon" + position);
                if (views.titleText != null)
                    views.titleText.setTransitionName(transitionPrefix + "Text1" + position);
                if (views.subtitleText != null)
                    views.subtitleText.setTransitionName(transitionPrefix + "Text2" + position);
                if (views.menuButton != null)
                    views.menuButton.setTransitionName(transitionPrefix + "Dropdown" + position);
                if (views.cover2Image != null)
                    views.cover2Image.setTransitionName(transitionPrefix + "SubIcon1" + position);
                if (views.cover3Image != null)
                    views.cover3Image.setTransitionName(transitionPrefix + "SubIcon2" + position);
                if (views.cover4Image != null)
                    views.cover4Image.setTransitionName(transitionPrefix + "SubIcon3" + position);
                if (views.cover5Image != null)
                    views.cover5Image.setTransitionName(transitionPrefix + "SubIcon4" + position);
                if (views.badgeImage != null)
                    views.badgeImage.setTransitionName(transitionPrefix + "MQALogo" + position);
                if (views.overlayImage != null)
                    views.overlayImage.setTransitionName(transitionPrefix + "HiRes" + position);
            }
            // Outside selection mode, rows have no play button and a fully opaque cover.
            if (!selectionMode) {

                if (views.playButton != null)
                    views.playButton.setVisibility(View.GONE);

                if (views.coverImage != null)
                    views.coverImage.setAlpha(1.0f);

                // The fade-in is skipped for the exit item and for transitioning rows, so it does
                // not run on views taking part in the shared element transition.
                if (!isExitItem && !wasTransitioning) {
                    Animation itemFade = AnimationUtils.loadAnimation(activity, AnimResources.itemFadeIn);
                    views.coverImage.startAnimation(itemFade);
                }
            } else {
                // In selection mode, the play button shows the check state and the cover is dimmed
                // to half alpha.
                if (views.playButton != null)
                    views.playButton.setVisibility(View.VISIBLE);
                if (views.coverImage != null)
                    views.coverImage.setAlpha(0.5f);

                if (views.playButton != null) {
                    if (selectedPositions.contains(position))
                        views.playButton.setImageResource(DrawableIds.checkedIcon);
                    else
                        views.playButton.setImageResource(DrawableIds.uncheckedIcon);
                }

                // cover2Image stands for the group: when it is present, cover3Image to cover5Image
                // are hidden along with it.
                if (views.cover2Image != null) {
                    views.cover2Image.setVisibility(View.INVISIBLE);
                    views.cover3Image.setVisibility(View.INVISIBLE);
                    views.cover4Image.setVisibility(View.INVISIBLE);
                    views.cover5Image.setVisibility(View.INVISIBLE);
                }
            }


            bindViews(views, item);
            onItemBound(holder, position);

            // The listener reads the holder's position when clicked, not the position bound here,
            // and ignores positions outside the current list.
            if (!clickListenerAttached)
                views.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getBindingAdapterPosition();
                        if (position < 0 || position >= items.size())
                            return;
                        onItemClick(position, v);
                    }
                });

            // A one-element array lets computeTag hand back its choice of the immediate loading
            // path.
            boolean[] loadNow = new boolean[1];
            loadNow[0] = false;
            String tag = computeTag(views, item, loadNow);

            // finally, update the album art
            if (!isExitItem && views.boundKey.contentEquals(tag)) {
                if (transitionState != null && transitionState.flags != null
                        && transitionState.flags.containsKey(getKey(item))) {
                    transitionState.flags.put(getKey(item), true);
                    // The transition starts only once every flagged item is ready. With flags {a:
                    // true, b: false}, it waits until b's bind or load callback marks b.
                    boolean allFlagsReady = true;
                    Iterator it = transitionState.flags.values().iterator();
                    while (it.hasNext()) {
                        Boolean flag = (boolean) it.next();
                        if (!flag) {
                            allFlagsReady = false;
                            break;
                        }
                    }
                    if (allFlagsReady) {
                        // When the host fragment is nested, its parent fragment's postponed
                        // transition is started instead.
                        if (host != null && (host instanceof Fragment)) {
                            Fragment hostFragment = (Fragment)host;
                            if (hostFragment.getParentFragment() != null)
                                hostFragment.getParentFragment().startPostponedEnterTransition();
                            else
                                hostFragment.startPostponedEnterTransition();
                            transitionState.reset();
                            host.getTarget().reset();
                        }
                    }
                }
            } else {
                // From here the row gets new art. prepareViews runs, the extra covers are hidden,
                // and boundKey is replaced before the task is built.
                prepareViews(item, views, position);

                if (views.cover2Image != null) {
                    views.cover2Image.setVisibility(View.INVISIBLE);
                    views.cover3Image.setVisibility(View.INVISIBLE);
                    views.cover4Image.setVisibility(View.INVISIBLE);
                    views.cover5Image.setVisibility(View.INVISIBLE);
                }

                // Recording the tag here lets the next bind with the same tag skip the reload.
                views.boundKey = tag;

                String title = views.titleText.getText().toString();

                ImageLoadTask task = new ImageLoadTask();
                task.requestForceReload();

                // loadArtwork returns whether the task still has to be submitted to the pool. On
                // the immediate path, submitMe stays true, so the task is always submitted.
                boolean submitMe = true;
                if (!loadNow[0])
                    submitMe = loadArtwork(task, views, item, title, tag);
                else
                    loadArtworkNow(task, views, item, title, tag);

                final boolean isExitItemFinal = isExitItem;

                // When the task finishes, the exit item starts the postponed transition. The
                // callback then marks this item's flag and, once all flags are true, starts the
                // transition and resets both states.
                task.setCallback(new ActionListener() {
                    @Override
                    public void onAction() {
                        try {
                            boolean openedFragment = false;
                            if (isExitItemFinal) {
                                if (host != null && (host instanceof Fragment)) {

                                    Fragment hostFragment = (Fragment)host;
                                    if (hostFragment.getParentFragment() != null)
                                        hostFragment.getParentFragment().startPostponedEnterTransition();
                                    else
                                        hostFragment.startPostponedEnterTransition();
                                    transitionState.reset();
                                    host.getTarget().reset();
                                    openedFragment = true;
                                }
                            }
                            if (transitionState != null && transitionState.flags != null && transitionState.flags.containsKey(getKey(item))) {
                                transitionState.flags.put(getKey(item), true);
                                boolean allFlagsReady = true;
                                Iterator it = transitionState.flags.values().iterator();
                                while (it.hasNext()) {
                                    Boolean flag = (boolean) it.next();
                                    if (!flag) {
                                        allFlagsReady = false;
                                        break;
                                    }
                                }
                                if (allFlagsReady) {
                                    if (host != null) {
                                        // openedFragment keeps the exit item from starting the
                                        // transition a second time.
                                        if (!openedFragment && (host instanceof Fragment)) {
                                            Fragment hostFragment = (Fragment)host;
                                            if (hostFragment.getParentFragment() != null)
                                                hostFragment.getParentFragment().startPostponedEnterTransition();
                                            else
                                                hostFragment.startPostponedEnterTransition();
                                        }
                                        transitionState.reset();
                                        host.getTarget().reset();
                                    }
                                }
                            }
                        } catch (Exception err) {
                            Progress.logE("ImageLoad complete listener", err);
                        }
                    }
                });
                // A transitioning row with a task to submit keeps its current image. Every other
                // row shows the placeholder until its task finishes.
                if (wasTransitioning && submitMe)
                    task.requestForceReload();
                else
                    views.coverImage.setImageDrawable(getPlaceholder(item));

                if (submitMe)
                    executor.submit(task);
            }

        } catch (OutOfMemoryError err) {
            Progress.appendErrorLog("Out of memory in ESDSuperAdapter");
        } catch (Exception err) {
            ErrorReporter.showExceptionDialog(activity, "in onBindViewHolder ESDSuperAdapter", err, true);
        }
    }

    /**
     * Hook called after bindViews on every bind; empty here.
     */
    public void onItemBound(BaseListAdapter<T>.ItemViewHolder holder, int position) {

    }

    @SuppressLint("RestrictedApi")
    public abstract void onItemClick(int position, View view);
    /**
     * Subclass action that turns i_itemsToHandle into queue items and reports them through the
     * given callbacks. ConfirmDeleteListener passes null as the second callback.
     */
    abstract void runAction(ResultCallback<MediaQueue.QueueItem> i_playItems_cb, ResultCallback<MediaQueue.QueueItem> i_queueItems_cb, Activity activity, LibraryProvider i_provider, ArrayList<T> i_itemsToHandle);
    public boolean onExtraActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }
    /**
     * Key that matches an item against transitionState's entries and flags maps.
     */
    abstract String getKey(T i_item);

    /**
     * Adds or removes the position only while selectionMode is on, then rebinds that one row so
     * its check icon follows.
     */
    void toggleSelection(Integer position) {
        if (selectionMode) {
            if (selectedPositions.contains(position)) {
                // position is an Integer, so this removes that value rather than the element at
                // that index.
                selectedPositions.remove(position);
            } else {
                selectedPositions.add(position);
            }

            notifyItemChanged(position);
        }
    }

    /**
     * The new list is in place before reloadData runs, and notifyDataSetChanged() runs after it.
     */
    public void setItems(ArrayList<T> i_items) {
        items = i_items;
        reloadData();
        notifyDataSetChanged();
    }

    /**
     * Empties, in place, the same list object that was handed to the adapter, so other holders of
     * that list see it empty too.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }



    /**
     * Row holder that acts as its own click and long-click listener.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        ImageLoadTask.AlbumViews views;

        ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * In selection mode, a click only toggles the row. Otherwise it builds metadata titled
         * with transitionPrefix and lets the subclass fill it. It then records the selection and a
         * copy of that metadata with the host before opening the item.
         */
        @Override
        public void onClick(View view) {
            try {
                int position = getBindingAdapterPosition();
                if (position < 0 || position >= items.size())
                    return;

                if (selectionMode) {
                    toggleSelection(position);
                    return;
                }
                ArrayList<View> extraViews = new ArrayList<>();
                MediaMetadata metadata = new MediaMetadata();
                metadata.title = transitionPrefix;
                fillItemState(metadata, extraViews, position, views);

                if(host != null) {
                    host.setSelection(position, transitionPrefix);
                    MediaMetadata target = new MediaMetadata();
                    target.copyFrom(metadata);
                    host.setTarget(target);
                }
                // PlaylistBrowser hosts also have hasSharedTransition set.
                if (host instanceof PlaylistBrowser) {
                    PlaylistBrowser sbf = (PlaylistBrowser) host;
                    sbf.setSelection(position, transitionPrefix);
                    sbf.hasSharedTransition = true;
                }
                onItemOpened(metadata, items.get(position), extraViews, position);

            } catch (Exception err) {
                ErrorReporter.showExceptionDialog(activity, "in onClick ESDSuperAdapter", err, true);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns true in every case, so the long press is consumed and no click follows it.
            int position = getBindingAdapterPosition();
            if (position < 0 || position >= items.size())
                return true;

            AppCompatActivity activity = (AppCompatActivity) view.getContext();
            // selectionMode is set in AdapterActionModeCallback.onCreateActionMode. toggleSelection changes nothing until
            // that has run.
            activity.startSupportActionMode(actionModeCallback);
            toggleSelection(position);
            // Rebinds every row so all of them switch to the selection styling.
            notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Returns 0 when there are no sections or the index is past the end. A label missing from
     * sectionPositions makes the unboxing throw; that is logged and 0 is returned.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sections == null || sectionIndex >= sections.length)
            return 0;
        try {
            return sectionPositions.get(sections[sectionIndex]);
        } catch (Exception err) {
            Progress.logE("getPositionForSection", err);
            return 0;
        }
    }


    /**
     * Picks the section whose start position equals the position or, failing that, the nearest
     * start below it, then returns that label's index in sections. With starts A=0, B=5, C=12 and
     * position 7, B wins at distance 2. When no start is at or below the position, 0 is returned.
     */
    @Override
    public int getSectionForPosition(int position) {
        try {
            String section = "";
            int diff = Integer.MAX_VALUE;
            Iterator it = sectionPositions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                if ((int) pairs.getValue() == position) {
                    section = (String) pairs.getKey();
                    break;
                } else if ((int) pairs.getValue() < position) {
                    int currentDiff = position - (int) pairs.getValue();
                    if (currentDiff < diff) {
                        diff = currentDiff;
                        section = (String) pairs.getKey();
                    }
                }
            }
            if (section.length() > 0) {
                for (int i = 0; i < sections.length; i++) {
                    if (sections[i].contentEquals(section)) {
                        return i;
                    }
                }
            }
        } catch (Exception err) {
            if (sections != null) {
                Progress.appendErrorLog("Exception in getSectionForPosition " + err
                        + ", i_position = " + position
                        + ", m_sectionIndexerSections.length = " + sections.length);
            }
        }
        return 0;
    }

    abstract void onItemOpened(MediaMetadata metadata, T item, ArrayList<View> extraViews, int position);

    void setTransitionViews(ActionListener views) {
        transitionViews = views;
    }

    protected ActionListener transitionViews = null;

    void setTransitionState(MediaMetadata state) {
        transitionState = state;
    }

    abstract boolean loadArtwork(ImageLoadTask task, ImageLoadTask.AlbumViews views, T item, String title, String tag);
    abstract void loadArtworkNow(ImageLoadTask task, ImageLoadTask.AlbumViews views, T item, String title, String tag);

    // Once 10 items are delivered and a background callback exists, the remaining items are collected for it
    static void dispatchBatch(ArrayList<MediaQueue.QueueItem> result,
                                      ArrayList<MediaQueue.QueueItem> itemsToAddBg,
                                      ArrayList<MediaQueue.QueueItem> items,
                                      ResultCallback<MediaQueue.QueueItem> i_cb,
                                      ResultCallback<MediaQueue.QueueItem> i_bgCb,
                                      int i) {
        // Called once per source step i. Until result holds 10 items, or always when there is no
        // background callback, each step's items go into result and progress moves to i + 1. The
        // first time result reaches 10 with a background callback, result is delivered at once.
        // For example, steps of 4, 4 and 4 deliver 12 items after the third, and later steps go to
        // itemsToAddBg.
        if (result.size() < 10 || i_bgCb == null) {
            result.addAll(items);
            Progress.updateProgressValue(i + 1);

            if (result.size() >= 10 && i_bgCb != null) {
                Progress.closeProgressWindow();
                i_cb.onResult(result);
                // loadingQueue marks that more items will follow in the background;
                // QueueItemsRunnable clears it for the play action.
                if (AppUtils.playbackBinder != null && AppUtils.playbackBinder.getPlaylist() != null)
                    AppUtils.playbackBinder.getPlaylist().loadingQueue = true;
            }
        } else
            itemsToAddBg.addAll(items);

        // While a background callback is in use, each step clears a pending stop on the playlist.
        if (i_bgCb != null && AppUtils.playbackBinder != null && AppUtils.playbackBinder.getPlaylist() != null && AppUtils.playbackBinder.getPlaylist().isStopPending())
            AppUtils.playbackBinder.getPlaylist().setStopPending(false);
    }

    /**
     * Called after the last step. If dispatchBatch already delivered result, only the background
     * remainder goes to i_bgCb, even when it is empty. Otherwise the progress window closes and
     * result goes to i_cb.
     */
    static void finishBatch(ArrayList<MediaQueue.QueueItem> result,
                                    ArrayList<MediaQueue.QueueItem> itemsToAddBg,
                                    ResultCallback<MediaQueue.QueueItem> i_cb,
                                    ResultCallback<MediaQueue.QueueItem> i_bgCb) {
        if (result.size() >= 10 && i_bgCb != null) {
            i_bgCb.onResult(itemsToAddBg);
        } else {
            if (itemsToAddBg.size() > 0 && i_bgCb != null)
                Progress.appendErrorLog("i_itemsToAddBg.size() = " + itemsToAddBg.size() + " while end reached without normal cb");

            Progress.closeProgressWindow();
            i_cb.onResult(result);
        }
    }
}
