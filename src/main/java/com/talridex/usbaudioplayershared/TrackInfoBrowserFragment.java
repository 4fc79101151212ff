package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;

/**
 * A fragment showing a list of tracks.
 * It can be filled from a model or from a list of queue items
 */
public class TrackInfoBrowserFragment extends PlaylistBrowser<MediaQueue.QueueItem> {
    /**
     * fillDetails and onlyAddSelected are handed to the adapter when it is created, so a change
     * only takes effect on the next fillAdapter.
     */
    private boolean fillDetails = false;
    private boolean onlyAddSelected = false;

    // Requested model number if any
    private int modelNr = -1;

    // Store the arguments so we can do stuff with it later
    private Bundle arguments = null;

    /**
     * Passed unchanged to every TrackListAdapter this fragment creates.
     */
    protected ESDPlayList playList;

    /**
     * Update number of tracks and total duration text
     */
    private void updateTracksAndDuration() {
        // A null item, a missing trackInfo or a duration of zero or less sets the total to -1, so
        // only the count is shown. For example, durations 120, 200 and 0 give just the count of 3
        // with no total.
        try {
            if (contentView != null) {
                TextView duration = (TextView)contentView.findViewById(ResourceIds.resourceIdV4);
                if (duration != null) {
                    String durText = getString(StringIds.stringCapP6) + ": " + items.size();
                    double totalDur = 0;
                    for (MediaQueue.QueueItem item : items) {
                        if (item != null) {
                            if (item.trackInfo != null) {
                                if (item.trackInfo.getDuration()>0) {
                                    totalDur += item.trackInfo.getDuration();
                                } else {
                                    totalDur = -1.0;
                                    break;
                                }
                            } else {
                                totalDur = -1.0;
                                break;
                            }
                        } else {
                            totalDur = -1.0;
                            break;
                        }
                    }
                    // The total is appended only when every item had a positive duration and the
                    // fragment still has a context.
                    if (totalDur > 0 && getContext() != null) {
                        durText += " / " + getString(StringIds.stringCapJ0)+ ": " + AppUtils.formatDuration(getContext(), (long)totalDur);
                    }
                    duration.setText(durText);
                    duration.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, so a refresh never throws into setTracks, addItems or
            // onCreateView.
            Progress.logE("updateTracksAndDuration ESDTrackInfoBrowserFragment", ex);
        }
    }

    /**
     * Create a linear adapter to present the items
     * @param vforegroundc
     * @return
     */
    @Override
    protected BaseListAdapter<MediaQueue.QueueItem> createLinearAdapter(boolean vforegroundc) {
        // Row height is 65 dp converted to pixels with the shared activity's density, e.g. 130 px
        // at density 2.0.
        return new TrackListAdapter(getActivity(), items,
                sourceType,
                "",
                vforegroundc,
                isSearchable,
                playList,
                fillDetails,
                onlyAddSelected,
                dataSource,
                (int)(ScreenSlidePagerActivity.m_activity.getResources().getDisplayMetrics().density * 65.f),
                "TrackInfoBrowser",
                this);
    }

    /**
     * Create a grid adapter to present the items
     * @param imageSize size of the images
     * @param vforegroundc whether the item is visible in the foreground
     * @return
     */
    @Override
    protected BaseListAdapter<MediaQueue.QueueItem> createGridAdapter(int imageSize, boolean vforegroundc) {
        // Tracks are never shown in a grid; this logs an error and still returns the linear track
        // adapter, so the caller gets a working list.
        Logger.logError("createGridAdapter should not be called for tracks!");

        return new TrackListAdapter(getActivity(), items,
                sourceType,
                "",
                vforegroundc,
                isSearchable,
                playList,
                fillDetails,
                onlyAddSelected,
                dataSource,
                (int) (ScreenSlidePagerActivity.m_activity.getResources().getDisplayMetrics().density * 65.f),
                "TrackInfoBrowser",
                this);
    }

    /**
     * Set tracks. Typically called when data has arrived async
     * @param tracks new track list
     */
    public void setTracks(ArrayList<MediaQueue.QueueItem> tracks) {
        // The list is taken by reference, not copied. offset becomes its size so lazy loading
        // continues after the last track received.
        items = tracks;
        offset = items.size();

        if (dataSource != null) {
            // Only set the original items of the dataSource if there are none,
            // so that a sorted list is not replaced
            if (dataSource.originals.size() == 0)
                dataSource.originals = new ArrayList<>(items);
        }

        // Make sure to store the items to the provider for later reuse
        saveItems(items);

        // Before the view exists only the data is stored; onCreateView updates the count and
        // duration later if items is non-empty.
        if (contentView != null) {
            fillAdapter();
            updateTracksAndDuration();
        }
    }

    /**
     * Default constructor
     */
    public TrackInfoBrowserFragment() {
        // Public no-argument constructor for recreation by the framework; the items then come from
        // the arguments in onServiceBound.
        super();
        fragmentTag = "ESDTrackInfoBrowserFragment";
        bindOnResume = true;
    }

    /**
     * Constructor to construct with items as argument
     * @param tracks
     * @param s
     * @param onlyAddSelected
     * @param vforegroundc
     * @param vdeletable
     */
    public TrackInfoBrowserFragment(ArrayList<MediaQueue.QueueItem> tracks, LibraryProvider s, boolean onlyAddSelected, boolean vforegroundc, boolean vdeletable, ESDPlayList playList, String artistFilter) {
        super(tracks, s, vforegroundc, vdeletable, artistFilter);
        fragmentTag = "ESDTrackInfoBrowserFragment";
        this.onlyAddSelected = onlyAddSelected;
        this.playList = playList;
        bindOnResume = true;
        // offset starts at the number of tracks given, so loading more continues after them.
        offset = items.size();
    }

    /**
     * Constructor to construct with items as argument and fetcher
     * @param tracks items
     * @param s media source
     * @param onlyAddSelected whether only selected can be added
     * @param vforegroundc whether it is visible in foreground
     * @param vdeletable whether it is deletable
     * @param artistFilter artist filter
     * @param fetcher data supplier
     * @param offset offset for lazy loading
     */
    public TrackInfoBrowserFragment(ArrayList<MediaQueue.QueueItem> tracks, LibraryProvider s,
                                    boolean onlyAddSelected, boolean vforegroundc, boolean vdeletable,
                                    ESDPlayList playList, String artistFilter,
                                    ArtistsLoader<MediaQueue.QueueItem> fetcher, int offset) {
        this(tracks, s, onlyAddSelected, vforegroundc, vdeletable, playList, artistFilter);
        // Runs after the chained constructor, which has already set offset to tracks.size().
        setFetcher(fetcher, offset);
    }

    /**
     * Called when the fragment is created for the first time
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Create the view from the resource including the tracks
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        if (contentView != null) {
            // Detach the existing view from its old parent
            ViewGroup parent = (ViewGroup) contentView.getParent();
            // contentView is kept across view recreation and must leave its old parent first;
            // Android throws IllegalStateException when a view that already has a parent is added
            // again.
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(
                    LayoutIds2.layoutIdH, container, false);
        }

        // arguments is read after this call, so the base setup never sees it from this field.
        onCreateViewSuper(savedInstanceState, false);

        // Keep arguments for later reference
        arguments = getArguments();

        // Make sure we fill the details if we have items
        if (items.size() > 0)
            updateTracksAndDuration();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Show correct name of page
            AppCompatActivity act = (AppCompatActivity) getActivity();
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                if (sourceType != null) {
                    // Only Tidal sources set a title here; any other source keeps the current
                    // title.
                    if (sourceType instanceof TidalDatabase) {
                        actionBar.setTitle(getString(StringIds.stringCapW4));
                    }
                }
            }
        }

    }


    /**
     * Fill the contents once the service is connected
     */
    @Override
    protected void onServiceBound() {
        try {
            // When serviceReady is set, nothing is loaded or filled in this method.
            if (!serviceReady) {
                // Read the settings from the arguments if there are any
                if (arguments != null) {
                    // Settings from the arguments are applied only when no items came through a
                    // constructor.
                    if (items.size() == 0) {
                        // No items were given, so read the settings
                        modelNr = arguments.getInt("ModelNr", -1);
                        if (modelNr >= 0) {
                            // Look up the source that belongs to the model
                            sourceType = service.getSourceDatabase(service.getBrowseService(modelNr));
                        }
                        fillDetails = arguments.getBoolean("m_fillDetails", false);
                        onlyAddSelected = arguments.getBoolean("m_onlyAddSelected", false);
                        isEditable = arguments.getBoolean("m_showIndexer", false);
                        isSearchable = arguments.getBoolean("m_deletable", false);

                        // Only model 5 with type "Featured" and a non-empty category fetches
                        // tracks, asynchronously; every other case loads nothing here.
                        if (modelNr == 5) {
                            String type = arguments.getString("Type", "");
                            // Default 65 matches the row height used by the adapters.
                            int size = arguments.getInt("ImageWidth", 65);
                            if (type.contentEquals("Featured")) {
                                String category = arguments.getString("Category", "");
                                if (category.length() > 0) {
                                    service.getTidalDatabase().fetchFeaturedTracks
                                            (category, new
                                                            ResultCallback<MediaQueue.QueueItem>() {
                                                                @Override
                                                                public void onResult(ArrayList<MediaQueue.QueueItem> items) {
                                                                    try {
                                                                        // setTracks refills the adapter only when the view
                                                                        // exists. Any exception in this callback is logged,
                                                                        // never propagated.
                                                                        setTracks(items);
                                                                        // Notify the adapter of the new data
                                                                        linearAdapter.notifyDataSetChanged();
                                                                    } catch (Exception ex) {
                                                                        Progress.logE("onSuccess onServiceConnected ESDTrackInfoBrowserFragment", ex);
                                                                    }
                                                                }
                                                            },
                                                    1000, size, 0);


                                }
                            }
                        }
                    } else {
                        // Use the items from that constructor
                        // Make sure to fill the adapter IFF the content view has been created already
                        if (contentView != null) {
                            // We do not need to fetch items. They are there already.
                            fillAdapter();
                        }
                    }
                } else {
                    // We do not need to fetch items
                    if (contentView != null && linearAdapter == null)
                        fillAdapter();
                }
            } else {
                Logger.logVerbose("RETURN because m_calledServiceDirect!");
            }
        } catch (Exception ex) {
            // Any failure while binding is shown to the user in a dialog.
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected ESDTrackInfoBrowserFragment", ex, true);
        }
    }

    /**
     * Append items to the current contents
     * @param trks track items to append
     */
    @Override
    public void addItems(ArrayList<MediaQueue.QueueItem> trks) {
        // Refreshes the count and duration after appending, but only once the view exists.
        super.addItems(trks);
        if (contentView != null) {
            updateTracksAndDuration();
        }
    }
}
