/*
 * Shows the composer list through ComposerBrowser and adds a search item to the options menu that
 * opens a search results fragment. It also keeps the list's scroll place across view recreation.
 * onDestroyView saves the first visible row and its pixel offset to the default shared
 * preferences. onViewCreated posts a runnable that reads both values back once the view has been
 * laid out and scrolls to them.
 */
package com.talridex.usbaudioplayershared;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDArtist;

import java.util.ArrayList;

public class ComposerFragment extends ComposerBrowser {

	public ComposerFragment()
	{
		super();
	}

	public ComposerFragment(ArrayList<ESDArtist> list, LibraryProvider provider)
	{
		super(list, provider, "UAPPComposers");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// The composer menu is inflated first and then the superclass adds its own items to the
		// same menu.
		inflater.inflate(R.menu.options_menu_composer, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}	
    
    @Override
	public void onDestroyView()
	{
    	if (contentView != null)
		{
			RecyclerView recyclerView = contentView.findViewById(ViewIds.resourceIdLowerT2);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = settings.edit();
			if (recyclerView != null)
			{
				LinearLayoutManager llm = ((LinearLayoutManager)recyclerView.getLayoutManager());
				if (llm != null)
				{
					// The coarse value is the adapter index of the top row. For example, if row 12
					// is shown partly scrolled by 30 px, 12 is stored here and about -30 is stored
					// as the fine offset.
					final int itemPosition = llm.findFirstVisibleItemPosition();

					View startView = recyclerView.getChildAt(0);
					if (startView != null)
					{
						final int offset = (startView.getTop());

						editor.putInt("UAPPComposerLastRecyclerPosCourse", itemPosition);
						editor.putInt("UAPPComposerLastRecyclerPosFine", offset);
						editor.apply();
					}
				}
			}
		}
	
		// The position is saved before the superclass tears the view down, while contentView still
		// holds the list.
		super.onDestroyView();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	try
    	{
			// Only the search item is handled here, and every other id falls through to the
			// superclass.
			if (item.getItemId() == R.id.action_search) {
				ScreenSlidePagerActivity.m_activity.showFragment(new SearchResultsFragment(), "UAPPSearchFragment",
						null, null, true);
				return true;
			}
		} catch (Exception e1) {
			Progress.logE("onOptionsItemSelected UAPPComposerFragment", e1);
		}
		return super.onOptionsItemSelected(item);
	}	 
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the list position once the view has been laid out
		final Runnable runner = new Runnable() {
			@Override
			public void run() {

				try {
					// The runnable runs later on the view's queue, so the fragment may have been
					// detached by then.
					if (getActivity() == null)
						return;

					RecyclerView recyclerView = (RecyclerView) contentView.findViewById(ViewIds.resourceIdLowerT2);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					int itemPosition = settings.getInt("UAPPComposerLastRecyclerPosCourse", -1);
					int itemPositionFine = settings.getInt("UAPPComposerLastRecyclerPosFine", -1);
					// A stored value of -1 means nothing has been saved yet, so the list keeps its
					// default position.
					if (itemPosition < 0)
						return;

					LinearLayoutManager recyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					if (recyclerViewLayoutManager != null)
						recyclerViewLayoutManager.scrollToPositionWithOffset(itemPosition, itemPositionFine);
				} catch (Exception e) {
					Progress.logE("onViewCreated UAPPComposerFragment", e);
				}
			}
		};
		view.post(runner);
	}

}
