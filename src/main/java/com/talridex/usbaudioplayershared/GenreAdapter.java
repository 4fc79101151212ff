/*
 * Fills a RecyclerView with one card per genre, showing the genre title over a cover image. Each
 * card starts with a shared placeholder drawable, and when the genre has an art URL a load task
 * for the real image runs on a four-thread pool. The constructor fixes the thumbnail width and
 * height once, and both the placeholder and every load task use them. Tapping a cover calls
 * openGenre, which shows the next screen through the static ScreenSlidePagerActivity.m_activity.
 * The pool is shut down when the adapter leaves its RecyclerView and rebuilt when it is attached
 * again.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GenreAdapter extends RecyclerView.Adapter<ImageLoadTask.ListItemHolder> implements View.OnClickListener {

    /**
     * These are defaults only, because the constructor overwrites thumbSize and thumbHeight on
     * every path.
     */
    private int thumbSize = 64;
    private int thumbHeight = 43;
    private Activity activity;
    protected List<ESDGenre> genres;
    private LibraryProvider database;
    /**
     * Set only in the constructor. It chooses square thumbnails and chooses which branch openGenre
     * takes.
     */
    private boolean isTidal = false;
    protected final BitmapDrawable placeholderDrawable;
    /**
     * The pool has four threads, so at most four covers load at once and later tasks wait in its
     * queue. Because a detach shuts it down, it may be replaced in onAttachedToRecyclerView.
     */
    protected ExecutorService loadExecutor;

    public GenreAdapter(Activity activity, List<ESDGenre> genres, LibraryProvider database, int thumbSize, boolean isTidal)
    {
        this.activity = activity;
        this.genres = genres;
        this.database = database;
        this.isTidal = isTidal;

        Resources resources = activity.getResources();

        // Use the given thumbnail size when it is large enough.
        if (thumbSize > 10) {
            // Any value of 10 or less, including 0 or a negative number, takes the density-based
            // branch instead.
            this.thumbSize = thumbSize;
        } else {
            // With not properly sized dimension, we apply 65 DP as a default value.
            final float scale = resources.getDisplayMetrics().density;
            // The cast truncates the result. For example, a density of 2.0 gives 130, and a
            // density of 1.5 gives 97.5, which becomes 97.
            this.thumbSize = (int) (scale * 65.0);
        }

        // With isTidal set, the cover is square. Otherwise the height is about two thirds of the
        // width, so a width of 130 gives (int) 86.47 = 86.
        if (isTidal)
            thumbHeight = this.thumbSize;
        else
            thumbHeight = (int) (0.6652174f * this.thumbSize);

        final OneImageCache artCache = AppUtils.getArtCache(activity);
        final OneImageCache.Dimensions size = new OneImageCache.Dimensions(this.thumbSize, thumbHeight);
        // The placeholder is looked up at the final width and height, so this step must come after
        // both sizes are set.
        Bitmap placeholder = artCache.findLargerOrScaled(size, true);

        placeholderDrawable = new BitmapDrawable(resources, placeholder);
        // With filtering and dithering off, any scaling of the placeholder is drawn without
        // smoothing.
        placeholderDrawable.setFilterBitmap(false);
        placeholderDrawable.setDither(false);

        loadExecutor = Executors.newFixedThreadPool(4);
    }

    /**
     * Called from a cover tap. With isTidal false, it shows a TidalGenreFragment for the genre and
     * does nothing if m_activity is null. With isTidal true, database must be a TidalDatabase or
     * the cast throws. The fetched playlists arrive in onResult and are shown in a
     * PlayListBrowserFragment, and any exception there is shown in an error dialog.
     */
    void openGenre(ESDGenre genre)
    {
        if (!isTidal)
        {
            ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
            if (m_activity != null) {
                TidalGenreFragment playlistsForGenre = new TidalGenreFragment(genre);
                m_activity.showFragment(playlistsForGenre, "TidalGenreFragment", null, null, true);
            }
        } else
        {
            ((TidalDatabase)database).fetchMoodPlaylists(genre.getID(), new ResultCallback<ESDPlayList>() {

                @Override
                public void onResult(ArrayList<ESDPlayList> tracks) {
                    try
                    {
                        PlayListBrowserFragment playlistBrowser = new PlayListBrowserFragment(tracks, database, false, false, false, "ESDPlayListBrowserFragmentForGenre");

                        ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
                        // m_activity is a static field read again at result time. If it is null,
                        // the fragment built above is discarded and only an error is logged.
                        if (m_activity != null)
                            m_activity.showFragment(playlistBrowser, "ESDPlayListBrowserFragment", null, null, true);
                        else
                            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    }
                    catch(Exception ex)
                    {
                        ErrorReporter.showExceptionDialog(activity, "in onSuccess displayPlayListsForMood", ex, true);
                    }
                }
            }, 1000, 0, 0);
        }
    }

    /**
     * Binding current list's item value to the card in the list
     *
     * @param holder   current ViewHolder class
     * @param position current card's position
     */
    @Override
    public void onBindViewHolder(
            final ImageLoadTask.ListItemHolder holder,
            final int position) {

        // Guards against a stale position. On that path the card keeps whatever it showed before.
        if (position < 0 || position >= genres.size())
            return;

        ESDGenre item = genres.get(position);

        final Animation loadAnimation;
        loadAnimation = AnimationUtils.loadAnimation(activity, AnimResources.ITEM_FADE_IN);
        // The fade-in restarts on every bind, including when a recycled card is bound to a new
        // genre.
        holder.coverView.startAnimation(loadAnimation);

        holder.titleView.setText(item.getTitle());
        // The second cover view is not used for genres. INVISIBLE hides it but keeps its layout
        // space.
        holder.secondaryCoverView.setVisibility(View.INVISIBLE);

        // We build an uniq key for this card.
        String artKey = item.getTitle()+""+item.getID();
        boolean hasValidArt = false;

        // A non-empty art URL replaces the title-plus-ID key, and only then is a load started. For
        // example, a genre titled Jazz with ID 7 and no URL gets the key Jazz7 and keeps the
        // placeholder.
        if (item.getArtURL() != null && item.getArtURL().length() > 0)
        {
            artKey = item.getArtURL();
            hasValidArt = true;
        }

        // The placeholder is set before any load so that a recycled card does not show the
        // previous genre's cover while the new one loads.
        holder.coverView.setImageDrawable(placeholderDrawable);

        if (hasValidArt) {
            // A new task is made per bind. Its height is set before setupFromHolder, and it uses
            // the sizes fixed in the constructor.
            final ImageLoadTask lf = new ImageLoadTask();

            lf.setImageHeight(thumbHeight);
            lf.setupFromHolder(holder, artKey, item.getTitle(), activity, artKey, placeholderDrawable, thumbSize);

            loadExecutor.submit(lf);
        }

        holder.coverView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                try {
                    // The position is read at click time instead of using the bound position, so
                    // inserts or removals after binding still map to the right genre. If the
                    // holder has no position, get throws and the catch shows the error dialog.
                    final int position = holder.getAdapterPosition();

                    openGenre(genres.get(position));
                } catch(Exception ex)
                {
                    ErrorReporter.showExceptionDialog(activity, "in onClick onBindViewHolder " + "HorizontalESDAlbumAdapter", ex, true);
                }
                }
            }
        );
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A pool shut down by an earlier detach is replaced so art loads run again.
        if (loadExecutor.isShutdown())
            loadExecutor = Executors.newFixedThreadPool(4);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Queued loads finish, then the pool threads end and release the activity.
        loadExecutor.shutdown();
    }

    /**
     * Creating ViewHolder for the list, inflating the needed UI
     *
     * @param parent   @link{ViewGroup}
     * @param viewType int
     * @return list's ViewHolder
     */
    @Override
    public ImageLoadTask.ListItemHolder onCreateViewHolder(
            final ViewGroup parent, final int viewType) {

        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.genreItem, parent, false);

        return new ImageLoadTask.ListItemHolder(view);
    }

    /**
     * Keeps the given list itself and rebinds every card. A null list gives a count of zero.
     */
    public void setGenres(List<ESDGenre> genres) {
        this.genres = genres;

        this.notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return genres != null ? genres.size() : 0;
    }
}
