/*
 * Shows the playback service's queue as a RecyclerView list and lets the user play, reorder,
 * remove and multi-select its tracks. The fragment keeps its own copy of the queue in entries.
 * reloadEntries rebuilds that copy from the service when the service binds or reports a queue
 * change, and the adapter binds rows from it. Drags and swipes pass through SwipeCallback to the
 * adapter, which edits entries and the service queue at the same index so the two stay aligned. A
 * long press starts an action mode that keeps its selection as adapter positions until the mode
 * ends. A header shows the track count, the current position and the remaining duration.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;

import com.talridex.usbplayernative.ESDTrackInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackListFragment extends ServiceFragment {
	/**
	 * Translates ItemTouchHelper gestures into TouchAdapter calls. The swipeEnabled flag is set
	 * from the fragment's drag toggle, so in practice it gates long-press drag and moving, not
	 * swiping.
	 */
	public static class SwipeCallback extends ItemTouchHelper.Callback {
		private final TouchAdapter adapterListener;
		/**
		 * Starts true, but onViewCreated sets it to false right after attaching, to match
		 * dragEnabled's initial value.
		 */
		private boolean swipeEnabled = true;

		public SwipeCallback(TouchAdapter adapter) {
			adapterListener = adapter;
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			// Highlights the row only while a drag or swipe is active. clearView undoes this when
			// the gesture ends.
			if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragStateHolder) {
				((DragStateHolder) viewHolder).showDragState();
			}
			super.onSelectedChanged(viewHolder, actionState);
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// The binding position is read when the swipe completes, so earlier moves in the same
			// list are already reflected in it.
			adapterListener.onItemDismiss(viewHolder.getBindingAdapterPosition());
		}

		public void setSwipeEnabled(boolean enabled) {
			swipeEnabled = enabled;
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Alpha is reset because onChildDraw fades swiped rows, and a recycled view would
			// otherwise keep the faded alpha.
			super.clearView(recyclerView, viewHolder);
			viewHolder.itemView.setAlpha(1.0f);
			if (viewHolder instanceof DragStateHolder) {
				((DragStateHolder) viewHolder).clearDragState();
			}
			if (adapterListener != null) {
				adapterListener.onItemClear(recyclerView, viewHolder);
			}
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Grids allow drag but no swipe. Lists always allow horizontal swipe and allow
			// vertical drag only while enabled. The numbers are ItemTouchHelper direction bits, as
			// the inline comments name them.
			boolean isGridLayout = recyclerView.getLayoutManager() instanceof GridLayoutManager;
			int swipeFlags;
			int dragFlags;

			if (isGridLayout) {
				if (!swipeEnabled) {
					dragFlags = 12; // LEFT | RIGHT
				} else {
					dragFlags = 15; // UP | DOWN | LEFT | RIGHT
				}
				swipeFlags = 0;
			} else {
				// LinearLayout
				swipeFlags = 48; // START | END
				if (swipeEnabled) {
					dragFlags = 3; // UP | DOWN
				} else {
					dragFlags = 0;
				}
			}

			return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			return this.swipeEnabled;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			// With this returning false, ItemTouchHelper does not start a swipe from a touch by
			// itself. onSwiped runs only for a swipe begun some other way.
			return false;
		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			// Fade out the view as it is swiped out of the parent's bounds
			if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
				// The fade is proportional to distance. For a 1000 px wide row dragged by dX =
				// -250, alpha is 1 - 250/1000 = 0.75, and it reaches 0 at a full-width swipe.
				final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
				viewHolder.itemView.setAlpha(alpha);
				viewHolder.itemView.setTranslationX(dX);
			} else {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,
							  RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			if (source.getItemViewType() != target.getItemViewType()) {
				// Only items of the same view type can be swapped
				return false;
			}
			// moving is disabled
			if (!swipeEnabled) {
				return false;
			}

			// Returning the adapter's result tells ItemTouchHelper whether the move happened. The
			// adapter always returns true.
			return adapterListener.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
		}
	}
	/**
	 * The fragment's copy of the service queue. Adapter positions index into this list and are
	 * passed to the service as queue indexes, so both lists must keep the same order.
	 */
	ArrayList<MediaQueue.QueueItem> entries = new ArrayList<>();
	RecyclerView recyclerView;
	protected View view;
	TrackAdapter adapter;
	/**
	 * Runs the cover-art ImageLoadTask jobs that onBindViewHolder submits. It is created in
	 * onCreate and shut down in onDestroy.
	 */
	protected ExecutorService executor;
	private BitmapDrawable placeholderDrawable;
	private int thumbnailSize;
	private ItemTouchHelper touchHelper;
	private boolean showTrackNumbers = false;
	/**
	 * Adapter positions selected during action mode, stored as boxed Integers. It is cleared when
	 * the action mode is destroyed.
	 */
	private final ArrayList<Integer> selectedPositions = new ArrayList<>();

	/**
	 * Recomputes the header texts from entries. If any entry lacks a positive duration, the loop
	 * stops and the duration line is hidden, though the track count is still shown. The current
	 * track is matched by file name and title, and durationLeft counts it together with every
	 * track after it. With durations 100, 200 and 300 and the current track second, the total is
	 * 600, the remaining time is 500, and the count reads "2 / 3".
	 */
	private void updateTracksAndDuration() {
		try {
			// Called from onCreateView, clicks and service callbacks. Before the view exists there
			// is nothing to update.
			if (view == null) return;
				
			TextView tracksText = (TextView) view.findViewById(ResourceIds.resourceIdLowerP2);
			TextView durationText = (TextView) view.findViewById(ResourceIds.resourceIdLowerQ2);
			if (tracksText == null || durationText == null) return;

			ESDTrackInfo currentTrack = null;

			if (service != null && service.getPlaylist() != null
					&& service.getPlaylist().getCurrentTrackInfo() != null) {
				currentTrack = service.getPlaylist().getCurrentTrackInfo();
			}
			double totalDuration = 0;
			double durationLeft = 0;
			int trackIdx = 0;
			int currentTrackIdx = -1;
			boolean durationValid = true;
			for(MediaQueue.QueueItem item : entries) {
				if (item == null || item.trackInfo==null || item.trackInfo.getDuration()<=0) {
					durationValid = false;
					break;
				}
				totalDuration += item.trackInfo.getDuration();
				// Only the first match is used, so when a track appears more than once, the
				// earliest copy counts as current.
				if (currentTrackIdx == -1 && currentTrack != null && item.trackInfo.getFileName().contentEquals(currentTrack.getFileName()) && item.trackInfo.getTitle().contentEquals(currentTrack.getTitle())) {
					currentTrackIdx = trackIdx;
				}
				if (currentTrackIdx >= 0)
					durationLeft += item.trackInfo.getDuration();
				trackIdx++;
			}
			
			if (currentTrackIdx >= 0)
				tracksText.setText(getString(StringResources.stringCapP6) + ": " + (currentTrackIdx+1) + " / " + entries.size());
			else
				tracksText.setText(getString(StringResources.stringCapP6) + ": " + entries.size());
				
			// getContext() is checked because this can run from service callbacks while the
			// fragment is detached. formatDuration needs the context.
			if (durationValid && totalDuration > 0 && getContext()!=null) {
				durationText.setVisibility(View.VISIBLE);
				if (currentTrackIdx == -1)
					durationText.setText(getString(StringResources.stringCapJ0) + ": " + AppUtils.formatDuration(getContext(), (long)totalDuration));
				else
					durationText.setText(getString(StringResources.stringCapJ0) + ": " + AppUtils.formatDuration(getContext(), (long)durationLeft) +" / "+AppUtils.formatDuration(getContext(), (long)totalDuration));
			}
			else
				durationText.setVisibility(View.GONE);
		}
		catch (Exception e) {
			Progress.logE("updateTracksAndDuration CQF", e);
		}
	}

	/**
	 * When this fragment is nested, the 500 ms fade enter and exit transitions are set on the
	 * parent fragment instead of this one.
	 */
	void applyTransitions() {
		Fragment f;
		if (getParentFragment() != null)
			f = getParentFragment();
		else
			f = this;

		{
			Transition fade = new Fade();
			fade.setDuration(500);
			f.setEnterTransition(fade);
		}

		{
			Transition fade = new Fade();
			fade.setDuration(500);
			f.setExitTransition(fade);
		}
	}

	/**
	 * Invalid positions are ignored. A menu button can be clicked after its row has lost its
	 * binding position, which gives -1.
	 */
	public void showTrackMenu(int pos, View v) {
		if (pos >= 0 && pos < entries.size()) {
			TrackPopupMenu.showPopUpMenu(entries.get(pos), getActivity(), pos, v,
					new TrackDeleteListener() {
						@Override
						public void onTrackDeleted(MediaQueue.QueueItem item) {
							try {
								// The deleted item is found by reference, not by equals. The index
								// it was at is the index removed from both entries and the service
								// queue.
								int trackIdx = -1;
								for (int i = 0; i < entries.size(); i++) {
									if (entries.get(i) == item) {
										trackIdx = i;
										break;
									}
								}
								if (trackIdx >= 0) {
									int sz = entries.size();
									entries.remove(trackIdx);
									service.removeQueueRange(trackIdx, trackIdx);
									adapter.notifyItemRemoved(trackIdx); // Fill the gap
								}
							} catch (Exception e) {
								Progress.logE("in onItemRemove", e);
							}

							// The list is rebuilt from the service even after the local removal,
							// so any mismatch from the step above is replaced by the service's
							// queue.
							reloadEntries();
						}
					}, new FinishedCallback() {
						@Override
						public void onFinished() {
							onMetaChanged();
							updateTracksAndDuration();
						}
					});
		}
	}

	/**
	 * entries is cleared before the service is read. If the service is missing or the read throws,
	 * the list shows empty rather than stale. The view then scrolls to the playing track when its
	 * index is within range.
	 */
	public void reloadEntries() {
		entries.clear();
		int currentIndex = -1;
		try {
			if (service != null) {
				ArrayList<MediaQueue.QueueItem> list = service.getPlaylist().getQueueList();
				currentIndex = service.getCurrentIndex();
				entries.addAll(list);
				updateTracksAndDuration();
			}
		} catch (Exception e) {
			Progress.logE("updateEntries CQF", e);
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (currentIndex >= 0 && currentIndex < entries.size() && recyclerView != null) {
			recyclerView.scrollToPosition(currentIndex);
		}

		// Show swipe hint on first use
		if (entries.size() > 5) {
			// The help overlay is shown once per install. It appears only when the queue has more
			// than five entries, and the preference flag is then stored as false so it never shows
			// again.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (prefs.getBoolean("CQFSwipeHint", true)) {
				ErrorReporter.showHelpOverlay(getContext(), 4);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("CQFSwipeHint", false);
				editor.apply();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Four worker threads let several row covers load in parallel while scrolling.
		executor = Executors.newFixedThreadPool(4);
		this.setHasOptionsMenu(true);
		
		float density = getResources().getDisplayMetrics().density;
		// Converts 40 dp to pixels. At a density of 2.0 this gives 80 px, the size requested for
		// both the placeholder and the thumbnail loads.
		thumbnailSize = (int) (40 * density); // 40dp scaled to pixels
		
		Bitmap largeBitmap = AppUtils.getArtCache(getActivity()).findLargerOrScaled(new OneImageCache.Dimensions(thumbnailSize,thumbnailSize), true);
		placeholderDrawable = new BitmapDrawable(getResources(), largeBitmap);
	}

	@Override
	public void onDestroy() {
		if (executor != null)
			executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Drives multi-select. inActionMode is the flag that row clicks, binding and toggleSelection
	 * check to switch between play and select behaviour.
	 */
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			inActionMode = true;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(MenuIds.contextMenu, menu);

			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
			if (getActivity() == null) return false;
			
			// The close button only exists once the mode bar has been laid out, so the lookup is
			// posted. The platform id is tried first and the app's own id second. The bar behind
			// it is tinted with the cover palette's dark vibrant colour, falling back to black.
			final ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
			decor.postDelayed(new Runnable() {
				@Override
				public void run() {
					int id = getResources().getIdentifier("action_mode_close_button", "id", "android");
					View closeButton = decor.findViewById(id);

					int resId = ResourceIds.resourceIdG;

					if (closeButton == null)
						closeButton = decor.findViewById(resId);

					if (closeButton != null && service != null && service.getPlaylist() != null && service.getPlaylist().getCurrentTrackInfo() != null) {
						ESDTrackInfo trackInfo = service.getPlaylist().getCurrentTrackInfo();
                        OneImageCache oneImageCache = AppUtils.findDefaultCache(trackInfo.getTitle(), trackInfo.getAlbum());
                        if (oneImageCache != null) {
							androidx.palette.graphics.Palette palette = oneImageCache.getPalette();
							if (palette != null) {
								((View) closeButton.getParent()).setBackgroundColor(palette.getDarkVibrantColor(Color.BLACK));
							}
						}
					}
				}
			}, 1);

			// Returning false reports that the menu was not changed by this call.
			return false;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int actionId = item.getItemId();
			MediaPlaybackService.LocalBinder b = service;
			if (b == null)
				return false;

			if (actionId == ResourceIds.resourceIdLowerI) {
				ArrayList<MediaQueue.QueueItem> trackInfoList = new ArrayList<>();
				// Selected positions are resolved against the service's queue list, which this
				// local variable shadows, not against the fragment's entries copy. Out-of-range
				// positions are skipped.
				ArrayList<MediaQueue.QueueItem> entries = b.getPlaylist().getQueueList();
				for(Integer pos : selectedPositions) {
					if (pos >= 0 && pos < entries.size()) {
						MediaQueue.QueueItem queueItem = entries.get(pos);
						trackInfoList.add(queueItem);
					}
				}
				if (trackInfoList.size() > 0)
					PlayListStorage.askToAddToPlayList(getActivity(), trackInfoList, b.getServiceRef().get(), false);
			} else if (actionId == ResourceIds.resourceIdLowerR) {
				// Batch remove from service first, then update UI
				ArrayList<MediaQueue.QueueItem> entries = b.getPlaylist().getQueueList();
				// Sort positions ascending so they can be removed from the end without index shifting
				Collections.sort(selectedPositions);
				// Remove from service in reverse order
				for (int i = selectedPositions.size() - 1; i >= 0; i--) {
					// Going from the highest index down keeps the lower pending indexes valid.
					// Selected 5, 2, 7 sort to 2, 5, 7 and are removed as 7, 5, then 2.
					int pos = selectedPositions.get(i);
					if (pos >= 0 && pos < entries.size()) {
						b.removeQueueItemAt(pos);
					}
				}
				// Update UI after batch service calls complete
				reloadEntries();
			}
			// Ending the mode runs onDestroyActionMode, which clears the selection for both
			// branches above and for unknown items.
			mode.finish();
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			inActionMode = false;

			selectedPositions.clear();
			// Rebinds every row so the checked and unchecked icons are replaced by the normal
			// cover art.
			adapter.notifyDataSetChanged();
		}
	};

	protected boolean inActionMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup parent;

		// The inflated view is kept across view recreation. Android does not allow a view with a
		// parent to be added again, so it is detached from its old parent first.
		if (view != null) {
			parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		} else {
			view = inflater.inflate(LayoutIds2.fragmentTrackList, null);
			recyclerView = (RecyclerView) view.findViewById(ResourceIds.resourceIdQ3);
		}

		// Re-read on each view creation, so a changed setting takes effect when the list is shown
		// again.
		showTrackNumbers = TrackListAdapter.isShowTrackNumbers(getActivity());

		updateTracksAndDuration();

		applyTransitions();

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			final int id = item.getItemId();
			// Each branch either rebuilds entries from the service after changing the queue, or
			// only reads it. Any exception, including a missing service, is logged and reported as
			// unhandled.
			if (id == ResourceIds.resourceIdLowerO) {
				service.clearAndSaveQueue(true);
				reloadEntries();
				return true;
			} else if (id == ResourceIds.resourceIdLowerU) {
				// The toggle flips local state and the callback's flag together. The rebind then
				// swaps covers to the default image and enables the cover-touch drag start.
				dragEnabled = !dragEnabled;
				swipeCallback.setSwipeEnabled(dragEnabled);
				adapter.notifyDataSetChanged();
				return true;
			} else if (id == ResourceIds.resourceIdLowerI) {
				// Get playlist and ask to add to playlist
				ArrayList<MediaQueue.QueueItem> trackInfoList = service.getPlaylist().getQueueList();
				PlayListStorage.askToAddToPlayList(getActivity(), trackInfoList, service.getServiceRef().get(), false);
				return true;
			}
			if (id == ResourceIds.resourceIdLowerP) {
				service.clearQueueAfterCurrentTrack();
				reloadEntries();
				return true;
			}
			return false;
		} catch (Exception ex) {
			Progress.logE("Exception in onOptionsItemSelected CQF", ex);
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Menu items are added only while the fragment is visible, so a hidden page does not add
		// its items to the shared options menu.
		if (!isVisible()) {
			super.onCreateOptionsMenu(menu, menuInflater);
			return;
		}

		menuInflater.inflate(MenuIds.optionsMenu, menu);

		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (ab != null)
				ab.setTitle(getString(StringResources.stringLowZ3));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
			
		// A new adapter and touch helper are created for each view creation, so they always belong
		// to the current RecyclerView.
		adapter = new TrackAdapter();
		if (recyclerView!=null) {
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

			swipeCallback = new SwipeCallback(adapter);
			touchHelper = new ItemTouchHelper(swipeCallback);
			touchHelper.attachToRecyclerView(recyclerView);
			swipeCallback.setSwipeEnabled(false);
		}
	}

	public interface DragStateHolder {
		public void clearDragState();

		public void showDragState();
	}


	/**
	 * When true, rows show the default cover, and pressing the cover starts a drag. It is changed
	 * only by the options-menu toggle.
	 */
	private boolean dragEnabled = false;
	private SwipeCallback swipeCallback = null;

	@Override
	protected void onMetaChanged() {
		// Metadata changes affect the playing-row highlight and the header, so both are refreshed,
		// but entries is not reloaded.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			
			updateTracksAndDuration();
		}
	}
	
	/**
	 * A one-shot flag. It makes the next queue-change callback skip its reload, because
	 * onItemDismiss has already updated entries itself.
	 */
	private boolean suppressRefresh = false;

	@Override
	protected void onQueueChanged() {
		if (adapter != null) {
			if (!suppressRefresh)
				reloadEntries();
			// Cleared whether or not it was set, so it only ever skips one callback. Nothing
			// changes while the adapter is null.
			suppressRefresh = false;
		}
	}

	@Override
	protected void onServiceBound() {
		try {
			if (service != null) {
				reloadEntries();
				// When the playlist reports a requested stop, a snackbar is shown on the
				// now-playing view. Its action sets the playlist's stop-pending flag to true.
				if (service.getPlaylist().isStopRequested()) {
					Activity activity = ScreenSlidePagerActivity.m_activity;
					View nowPlayingView = activity.findViewById(ResourceIds.resourceIdJ2);
					Snackbar.make(nowPlayingView, getString(StringResources.stringLowN), Snackbar.LENGTH_LONG).
							setAnchorView(nowPlayingView).
							setAction(getString(StringResources.stringCapP5), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										if (service != null && service.getPlaylist()!=null) {
											service.getPlaylist().setStopPending(true);
										}
									} catch (Exception ex) {
										ErrorReporter.showExceptionDialog(getActivity(), "Snackbar undo", ex, true);
									}
								}
							}).show();
				}
			}
		} catch (Exception e) {
			Progress.appendErrorLog("CQF exception conn " + e.getMessage());
		}
	}

	/**
	 * The operations SwipeCallback forwards. Positions are adapter positions at the moment of the
	 * gesture.
	 */
	public interface TouchAdapter {

		void onItemDismiss(int position);

		boolean onItemMove(int fromPosition, int toPosition);

		void onItemClear(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);
	}

	private class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> implements TouchAdapter {

		/**
		 * The target of the most recent move, or -1 until the first move. onItemClear rebinds that
		 * row when a drag ends.
		 */
		int lastMovedPosition = -1;
		
		public TrackAdapter() {
		}


		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every view is looked up once here and cached in the holder, so binding does no
			// findViewById calls.
			View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.itemTrack, parent, false);
			ImageLoadTask.AlbumViews holderViews = new ImageLoadTask.AlbumViews();
			holderViews.titleText = (TextView) v.findViewById(ResourceIds.resourceIdLowerP2);
			holderViews.subtitleText = (TextView) v.findViewById(ResourceIds.resourceIdLowerQ2);
			holderViews.coverImage = (ImageView) v.findViewById(ResourceIds.resourceIdX1);
			holderViews.menuButton = (ImageView) v.findViewById(ResourceIds.resourceIdLowerW3);
			holderViews.rowRelative = (RelativeLayout) v.findViewById(ResourceIds.resourceIdV3);
			holderViews.countText = (TextView) v.findViewById(ResourceIds.resourceIdLowerZ1);
			holderViews.badgeImage = (ImageView) v.findViewById(ResourceIds.resourceIdLowerW2);
			holderViews.boundKey = "";
			holderViews.durationText = (TextView) v.findViewById(ResourceIds.resourceIdW4);
			holderViews.rowLayout = (LinearLayout) v.findViewById(ResourceIds.resourceIdLowerN3);

			TrackViewHolder holder = new TrackViewHolder(v);

			holder.holderViews = holderViews;

			return holder;
		}

		/**
		 * pos is an Integer, so remove(pos) removes that value, not the element at that index.
		 * Calls are ignored outside action mode.
		 */
		void toggleSelection(Integer pos) {
			if (!inActionMode)
				return;
			if (selectedPositions.contains(pos))
				selectedPositions.remove(pos);
			else
				selectedPositions.add(pos);
			
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(final TrackViewHolder holder, int position) {

			final ImageLoadTask.AlbumViews holderViews = holder.holderViews;

			// Binding needs a context and a bound service. Otherwise the row keeps whatever a
			// recycled holder last showed. The cover touch listener below is set regardless.
			if (position < entries.size() && getContext() != null && service != null) {

				ESDTrackInfo track = entries.get(position).trackInfo;
				String albumName = track.getAlbum();

				String displayText;
				// Multi-disc albums get a disc prefix. Disc 2, track 5, "Intro" becomes "2.5.
				// Intro", and a single-disc track becomes "5. Intro". Without a positive track
				// number, only the title is shown.
				if (showTrackNumbers && track.getTrackNr() > 0) {
					if (track.getDiscNr() > 0 && track.getESDAlbum() != null && track.getESDAlbum().isMultiDisc())
						displayText = track.getDiscNr() + "." + track.getTrackNr() + ". " + track.getTitle();
					else
						displayText = track.getTrackNr() + ". " + track.getTitle();
				} else
					displayText = track.getTitle();

				// The MQA badge takes priority, and is used only when animations are enabled.
				// Otherwise the lossless badge appears if the HiResLossless field is "1".
				// INVISIBLE keeps the badge's space so titles stay aligned.
				if (holderViews.badgeImage != null) {
					if (track.getM_MQA() && AppConfig.animationsEnabled) {
						holderViews.badgeImage.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), DrawableIds.mqaBadge));
						holderViews.badgeImage.setVisibility(View.VISIBLE);
					} else if (track.getFromVariousMap("HiResLossless").contentEquals("1")) {
						holderViews.badgeImage.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getActivity(), DrawableIds.losslessBadge));
						holderViews.badgeImage.setVisibility(View.VISIBLE);
					} else {
						holderViews.badgeImage.setVisibility(View.INVISIBLE);
					}
				}

				holderViews.titleText.setText(displayText);
				String secondLine = track.getArtist();
				if (albumName == null || albumName.length() == 0)
					holderViews.subtitleText.setText(secondLine);
				else
					holderViews.subtitleText.setText(String.format("%s / %s", secondLine, albumName));

	            // Cleared first so a recycled row does not keep the previous track's duration when
	            // neither source below gives one.
	            holderViews.countText.setText("");
				long dur = (long)(track.getDuration());
	            if (dur > 0) {
	                holderViews.countText.setText(AppUtils.formatDuration(getContext(), dur));
	            } else if (track.getDurationCDFrames() > 0) {
	            	// CD audio has 75 frames per second. Adding 0.5 before truncating rounds to
	            	// the nearest second, so 13,540 frames gives 180.53 + 0.5 = 181 seconds.
	            	double convertFramesToDurationSec = 0.5+(double)track.getDurationCDFrames() / 75.0;
	            	dur = (long)convertFramesToDurationSec;
	                holderViews.countText.setText(AppUtils.formatDuration(getContext(), dur));
	            }
				holderViews.menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTrackMenu(holder.getBindingAdapterPosition(), v);
					}
				});

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The position is read at click time, not captured at bind time, so a
							// row moved by dragging still acts on its current index.
							int position = holder.getBindingAdapterPosition();
							if (inActionMode)
								toggleSelection(position);
							else {
								MediaPlaybackService.LocalBinder b = service;
								if (b != null) {
									b.playAtPosition(position);
									ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
									if (activity!=null && TrackListAdapter.isDisplayCurrentTrackAfterSelection(activity)) {
										// Switch to now playing
										BottomSheetBehavior.from(ScreenSlidePagerActivity.m_activity.findViewById(ResourceIds.resourceIdJ2))
												.setState(BottomSheetBehavior.STATE_EXPANDED);
									}
								}
							}
							updateTracksAndDuration();
						} catch (Exception e) {
							Progress.logE("in onClick CSF", e);
						}
					}
				});

				// launch selection
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// Action mode is started before toggling, because toggleSelection does
						// nothing until onCreateActionMode has set inActionMode.
						int position = holder.getBindingAdapterPosition();
						AppCompatActivity compatActivity = (AppCompatActivity) v.getContext();
						compatActivity.startSupportActionMode(actionModeCallback);
						toggleSelection(position);
						return true;
					}
				});
				
				// The cover slot shows selection state in action mode and a static image in drag
				// mode. Only in normal mode does it load art.
				if (inActionMode) {
					// adapt icon to selection
					if (selectedPositions.contains(position))
						holderViews.coverImage.setImageResource(DrawableIds.checkedIcon);
					else
						holderViews.coverImage.setImageResource(DrawableIds.uncheckedIcon);
				}
				else if (dragEnabled) {
					holderViews.coverImage.setImageResource(DrawableIds.defaultCover);
				}
				else {
					// Use a loader
					ImageLoadTask task = new ImageLoadTask();

					// Art sources are tried in order: track thumbnail URL, track art URL, album
					// art URL, the library album by id for entries whose database number is 1, and
					// finally a lookup by track. Only one task is built per bind.
					if (track.getThumbnailArtURL() != null && track.getThumbnailArtURL().length() > 0) {
						task.setupCellWithUrl(holderViews, track.getThumbnailArtURL(), holderViews.titleText.getText().toString(),
								getActivity(), track.getThumbnailArtURL(), null, thumbnailSize);
					} else if (track.getArtURL() != null && track.getArtURL().length() > 0) {
						task.setupCellWithUrl(holderViews, track.getArtURL(), holderViews.titleText.getText().toString(),
								getActivity(), track.getArtURL(), null, thumbnailSize);
					} else if (track.getESDAlbum() != null && track.getESDAlbum().getArtURL() != null && track.getESDAlbum().getArtURL().length() > 0) {
						task.setupCellWithUrl(holderViews, track.getESDAlbum().getArtURL(), holderViews.titleText.getText().toString(),
								getActivity(), track.getESDAlbum().getArtURL(), null, thumbnailSize);
					} else if (entries.get(position).trackInfo.getDatabaseNr() == 1 && track.getESDAlbum() != null) {
						task.setupForTrackInfo(holderViews, track.getESDAlbum().getID(), holderViews.titleText.getText().toString(),
								getActivity(), holderViews.titleText.getText().toString() + track.getAlbum(),
								service.getLibrary(), placeholderDrawable, thumbnailSize, track);
					} else {
						task.setupForTrack(holderViews, entries.get(position), holderViews.titleText.getText().toString(),
								getActivity(), holderViews.titleText.getText().toString() + track.getAlbum(),
								placeholderDrawable, thumbnailSize);
					}

					// The load runs on the fragment's pool. What it writes into the holder's views
					// is handled by ImageLoadTask.
					executor.submit(task);
				}

				// highlight the currently playing track
				long currentIndex = -1;
				if (service != null) {
					try {
						// A failed index lookup is logged and leaves -1, so no row is highlighted.
						currentIndex = service.getCurrentIndex();
					} catch (Exception e) {
						Progress.appendErrorLog("Exception in ESDTrackInfoPlaybackTrackListAdapter 453");
					}
				}

				// Colours, background and padding are set on every bind because holders are
				// recycled. A non-playing row must undo the playing row's styling.
				holderViews.titleText.setTextColor(Color.WHITE);
				holderViews.subtitleText.setTextColor(Color.WHITE);
				holderViews.countText.setTextColor(Color.WHITE);

				// Calculate padding: 16dp scaled to pixels
				float density = getResources().getDisplayMetrics().density;
				// Converts 16 dp to pixels. At a density of 3.0 this gives 48 px of vertical
				// padding on the playing row.
				int paddingPx = (int) (16 * density);

				if (currentIndex >= 0 && currentIndex == position) {
					holderViews.rowLayout.setBackgroundResource(DrawableIds.playingBackground);
					holderViews.durationText.setText(getString(StringResources.stringCapT2));
					holderViews.durationText.setVisibility(View.VISIBLE);
					holderViews.rowLayout.setPadding(0, paddingPx, 0, paddingPx);
				}
				else {
					holderViews.rowLayout.setBackgroundColor(Color.TRANSPARENT);
					holderViews.rowLayout.setPadding(0, 0, 0, 0);
					holderViews.durationText.setVisibility(View.GONE);
					holderViews.rowLayout.setBackgroundResource(0);
				}
			}

			// The listener is installed only outside action mode. It rechecks both flags on each
			// touch, because a recycled holder can keep a listener from an earlier bind.
			if (!inActionMode) {
				holderViews.coverImage.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (!inActionMode && dragEnabled) {
							if (MotionEventCompat.getActionMasked(event) ==
									MotionEvent.ACTION_DOWN) {
								// The drag starts on the first touch of the cover image, without a
								// long press. This works even while long-press drag is disabled.
								touchHelper.startDrag(holder);
							}
						}
						// Returning false leaves the event unconsumed, so the row's click handling
						// still gets it.
						return false;
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}

		/**
		 * The row is removed locally and from the service at the same index. When shuffle is on,
		 * the shuffled index is saved first so undo can restore it. Undo puts the same item back
		 * at the same position in both lists.
		 */
		@Override
		public void onItemDismiss(final int position) {
			try {
				final MediaQueue.QueueItem removed = entries.get(position);
				entries.remove(position);
				// Set before the service removal, because that removal triggers onQueueChanged,
				// and a reload there would duplicate this local edit.
				suppressRefresh = true; // Prevent onQueueChanged() from reloading entries
				final int trackIndex;
				if (service.isQueueShuffle())
					trackIndex = service.getShuffledIndex(position);
				else
					trackIndex = -1;
				service.removeQueueRange(position, position);
				Activity activity = ScreenSlidePagerActivity.m_activity;
				View nowPlayingView = activity.findViewById(ResourceIds.resourceIdJ2);
				Snackbar.make(nowPlayingView, getString(StringResources.stringLowL5), Snackbar.LENGTH_LONG).
						setAnchorView(nowPlayingView).
						setAction(getString(StringResources.stringLowV5), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Undo reuses the position captured at swipe time. If the list
                                    // has changed since then, the item goes back at that index
                                    // anyway.
                                    entries.add(position, removed);
                                    service.getPlaylist().insertTrackModelAt(service.getServiceRef().get(), position, trackIndex, removed, false);
                                    notifyDataSetChanged();
                                } catch (Exception ex) {
                                    ErrorReporter.showExceptionDialog(getActivity(), "Snackbar undo", ex, true);
                                }
                            }
                        }).show();
				// The removal animation is triggered after the snackbar is shown. entries already
				// lacks the item at this point.
				notifyItemRemoved(position); // Fill the gap
			} catch (Exception e) {
				Progress.logE("in onItemRemove", e);
			}
		}

		@Override
		public void onItemClear(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			if (lastMovedPosition >= 0) {
				// Posted, not called directly, so the rebind runs after ItemTouchHelper has
				// finished clearing the view, and the moved row then gets its full binding.
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						try {
							notifyItemChanged(lastMovedPosition);
						} catch (Exception e) {
							ErrorReporter.showExceptionDialog(getActivity(), "clearView thread", e, true);
						}
					}
				});
			}
		}

		/**
		 * ItemTouchHelper calls this once per neighbour the dragged row passes, so swapping
		 * adjacent items adds up to a move. Dragging from 2 to 4 gives swaps (2,3) and (3,4), each
		 * mirrored in the service.
		 */
		@Override
		public boolean onItemMove(int fromPosition, int toPosition) {
			// Handle swapping data
			Collections.swap(entries, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			lastMovedPosition = toPosition;
			
			try {
				// If the service move fails, it is only logged. The local swap stays, and the
				// lists stay out of step until the next reload.
				service.moveQueueItem(fromPosition, toPosition, false);
			} catch (Exception e) {
				Progress.logE("in onItemMoved", e);
			}
			return true;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids follow the slot, not the track.
			return position;
		}

		/**
		 * holderViews is filled in by onCreateViewHolder right after construction. The drag-state
		 * methods swap the row background for the duration of a gesture.
		 */
		class TrackViewHolder extends RecyclerView.ViewHolder implements DragStateHolder {
			ImageLoadTask.AlbumViews holderViews;

			public TrackViewHolder(View itemView) {
				super(itemView);
			}

			@Override
			public void clearDragState() {
				itemView.setBackgroundColor(Color.TRANSPARENT);
			}

			@Override
			public void showDragState() {
				itemView.setBackgroundResource(LayoutIds.layoutId);
			}
		}
	}
}
