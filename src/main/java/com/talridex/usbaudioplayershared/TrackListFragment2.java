/*
 * Shows a fixed list of queue items in a RecyclerView, and a tap on a row plays that single track
 * through the playback binder. The root view is inflated once and kept. On later onCreateView
 * calls it is detached from its old parent and returned again. onViewCreated then builds a new
 * adapter over the same items list. The argument constructor stores the items and provider and
 * makes a session id from a prefix and a random UUID.
 */
package com.talridex.usbaudioplayershared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.UUID;

public class TrackListFragment2 extends Fragment {

	/**
	 * The adapter holds this same list object, not a copy, so changes here show up after the
	 * adapter is notified.
	 */
	ArrayList<MediaQueue.QueueItem> items = new ArrayList<MediaQueue.QueueItem>();
	protected LibraryProvider provider;


	public TrackListFragment2() {
	}

	private void setupRecycler(View rootView) {

		try {
			// get an accessor to the RecyclerView
			if(getContext() == null) return;
			RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.track_recycler_view);
			recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
			TrackAdapter adapter = new TrackAdapter(items);
			recycler.setAdapter(adapter);
		} catch (Exception e) {
			Logger.logError("Exception in fill ESDSimpleTrackInfoBrowser: " + e.getMessage());
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

		// A view can have only one parent, so the kept view is removed from its previous container
		// before it is returned again.
		if (rootView != null)
		{
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		else {
			rootView = inflater.inflate(R.layout.simple_track_list, container, false);
		}

        return rootView;
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupRecycler(view);
	}

	boolean initialized = false;
	public boolean selected = false;
	/**
	 * A null items argument leaves a new empty list in place, because clearing that fresh list
	 * changes nothing.
	 */
	public TrackListFragment2(ArrayList<MediaQueue.QueueItem> items, LibraryProvider provider, boolean initialized, String prefix)
	{
		this.items = new ArrayList<MediaQueue.QueueItem>();
		if (items != null)
			this.items = items;
		else
			this.items.clear();

		this.provider = provider;
		this.initialized = initialized;
		// Each instance gets a different id even when given the same prefix, because a random UUID
		// is appended.
		this.sessionId = prefix+UUID.randomUUID().toString();
	}

	protected String sessionId = "";

	public static class TrackAdapter extends RecyclerView.Adapter<TrackListFragment2.TrackAdapter.TrackViewHolder>
	{
		ArrayList<MediaQueue.QueueItem> items;

		@Override
		public void onBindViewHolder(TrackViewHolder holder, int position) {
			holder.title.setText(items.get(position).trackInfo.getTitle());
			holder.subtitle.setText(items.get(position).trackInfo.getExtraDescription());
		}

		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.simple_track_item, parent, false);

			TrackViewHolder vh = new TrackViewHolder(v);
			return vh;
		}

		TrackAdapter(ArrayList<MediaQueue.QueueItem> items)
		{
			this.items = items;
		}

		class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

			public final TextView title;
			public final TextView subtitle;

			TrackViewHolder(View item) {
				super(item);
				item.setOnClickListener(this);
				title = (TextView)item.findViewById(R.id.item_title);
				subtitle = (TextView)item.findViewById(R.id.item_subtitle);
			}

			@Override
			public void onClick(View v) {
				try {
					// The binding position can be -1 while the adapter is changing, so the range
					// check below guards the list lookup.
					int pos = TrackViewHolder.this.getBindingAdapterPosition();
					if ((pos >= 0) && (pos < TrackAdapter.this.items.size())) {
						if (AppUtils.playbackBinder != null) {
							// The list passed to playList holds only the tapped item, so playback
							// starts at index 0 with just that track.
							ArrayList<MediaQueue.QueueItem> tmpList = new ArrayList<MediaQueue.QueueItem>();
							tmpList.add(TrackAdapter.this.items.get(pos));
							AppUtils.playbackBinder.playList(tmpList, 0,
									false, MediaQueue.ShuffleAction.SHUFFLE_ACTION_FOLLOW_PREFS);
						}
					}
				} catch (Exception e) {
					ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in onClick SimpleItemViewHolder", e, true);
				}
			}

		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

}
