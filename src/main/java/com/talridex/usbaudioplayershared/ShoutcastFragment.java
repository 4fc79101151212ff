/*
 * Shows a fixed menu of Shoutcast browsing options. Each choice goes either to the station
 * database or to a search screen, and results open through the shared pager activity's
 * showFragment. Station lists come back through trackInfoCallback and are shown as a track list
 * fragment, while genre loading ends in genreCallback, which opens a genre fragment. Every query
 * and every opened screen gets the bitrate filter, which is stored in default shared preferences
 * as an index and turned into a bitrate string. The options menu item opens a single-choice dialog
 * that writes that index.
 */
package com.talridex.usbaudioplayershared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDGenre;

import java.util.ArrayList;

public class ShoutcastFragment extends Fragment {

    private View rootView;
    /**
     * Set in onCreate; the menu clicks and both callbacks use it, so they rely on onCreate having
     * run first.
     */
    private ShoutcastDatabase database;

    public ShoutcastFragment() {
    }

    /**
     * Receives station lists from topStations and getRandom and shows them in a track list
     * fragment backed by the same database; if the pager activity is null, nothing is shown.
     */
    private final ResultCallback<MediaQueue.QueueItem> trackInfoCallback = new ResultCallback<MediaQueue.QueueItem>() {
        @Override
        public void onResult(ArrayList<MediaQueue.QueueItem> trackInfoList) {
            try {
                Fragment fragment;

                fragment = new TrackListFragment2(trackInfoList, database, false, "ShoutcastESDTrackInfoBrowserFragment");
                ScreenSlidePagerActivity mActivity = ScreenSlidePagerActivity.m_activity;
                if (mActivity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }

                mActivity.showFragment(fragment, "ShoutCastTracksFragment", null, null, true);
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess m_ESDTrackInfoListCallback", ex, true);
            }
        }
    };

    /**
     * Opens a genre fragment with the fixed ModelNr argument and the current BitRate string;
     * errors are shown in an exception dialog.
     */
    private final GenreListListener genreCallback = new GenreListListener() {
        @Override
        public void onGenresLoaded(ArrayList<ESDGenre> fileList) {
            try {
                Fragment fragment = new ShoutcastGenreFragment();
                Bundle args = new Bundle();
                args.putInt("ModelNr", 6);
                args.putString("BitRate", getBitrateString());
                fragment.setArguments(args);

                ScreenSlidePagerActivity mActivity = ScreenSlidePagerActivity.m_activity;
                if (mActivity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }

                mActivity.showFragment(fragment, "ShoutCastGenreFragment", null, null, true);
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(getActivity(), "in m_ESDGenreCallback", ex, true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = ShoutcastDatabase.getSingleInstance(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added earlier by the host or by other fragments, leaving
        // only this fragment's menu items.
        menu.clear();
        inflater.inflate(MenuIds.shoutcastMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Creates or reuses the shoutcast view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        } else {
            rootView = inflater.inflate(LayoutIds2.shoutcastLayout, container, false);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // This settings item id opens the bitrate filter dialog; any other item returns false
            // so it can be handled elsewhere.
            if (id == ViewIds.id_sambaSettings) {
                showBitrateDialog();
                return true;
            }
        } catch (Exception ex) {
            Progress.logE("onOptionsItemSelected SambaNetworkSelectionFragment", ex);
        }

        return false;
    }

    /**
     * Sets the actual title of the screen in the ActionBar
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (ab != null) {
                ab.setTitle(getString(StringIds.shoutcastTitle));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is filled only once the view exists, so that the lookup on the passed view
        // finds the RecyclerView.
        fillShoutcastList(view);
    }

    /**
     * Shows one label per row. The clicked row's position, not its text, decides the action, so
     * the label order in fillShoutcastList must match the switch cases.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

        ArrayList<String> items;

        private MenuAdapter(ArrayList<String> _items) {
            items = _items;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds2.menuItemLayout, parent, false);
            return new MenuViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder mvh, int position) {
            mvh.label.setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class MenuViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            MenuViewHolder(View v) {
                super(v);

                label = (TextView) v.findViewById(ViewIds.menuItemTextId);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The position is NO_POSITION (-1) when the row is not bound; no case
                            // matches it, so the click does nothing.
                            int pos = getBindingAdapterPosition();

                            switch (pos) {
                                case 0:
                                    database.topStations(trackInfoCallback, getBitrateString());
                                    break;
                                case 1:
                                    // random
                                    database.getRandom(trackInfoCallback, getBitrateString());
                                    break;
                                case 2:
                                    database.getGenres(genreCallback);
                                    break;
                                case 3:
                                    // search by genre
                                    openSearch(ShoutcastSearchFragment.SearchType.SEARCH_BY_GENRE);
                                    break;
                                case 4:
                                    openSearch(ShoutcastSearchFragment.SearchType.SEARCH_NOW_PLAYING);
                                    break;
                            }
                        } catch (Exception ex) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in onItemClick fill() ShoutcastFragment", ex, true);
                        }
                    }
                });
            }
        }
    }

    private void fillShoutcastList(View rootView) {
        try {
            // Without a context the getString calls below would fail, so the list is left empty.
            if (getContext() == null) {
                return;
            }

            // The order fixes the click mapping: 0 top stations, 1 random, 2 genres, 3 search by
            // genre, 4 search now playing.
            ArrayList<String> stringList = new ArrayList<>();

            stringList.add(getString(StringIds.topStations));
            stringList.add(getString(StringIds.randomStations));
            stringList.add(getString(StringIds.genres));
            stringList.add(getString(StringIds.searchByGenre));
            stringList.add(getString(StringIds.searchNowPlaying));

            RecyclerView rv = (RecyclerView) rootView.findViewById(ViewIds.shoutcastListId);
            rv.setLayoutManager(new LinearLayoutManager(getActivity()));
            rv.setAdapter(new MenuAdapter(stringList));
        } catch (Exception ex) {
            Logger.logError("Exception in fill shoutcast: " + ex.getMessage());
        }
    }

    /**
     * For example, a stored index of 6 gives "128", and 0 gives an empty string.
     */
    private String getBitrateString() {
        int bitrateFilter = getBitrateFilter();
        return bitrateForIndex(bitrateFilter);
    }
    /**
     * Index 0 and any index outside 1 to 9 give an empty string, matching the dialog's first
     * entry, the all-bitrates label.
     */
    static String bitrateForIndex(int i) {
        switch (i) {
            case 1: return "32";
            case 2: return "64";
            case 3: return "80";
            case 4: return "96";
            case 5: return "104";
            case 6: return "128";
            case 7: return "192";
            case 8: return "256";
            case 9: return "320";
            case 0:
            default:
                return "";
        }
    }

    private void openSearch(ShoutcastSearchFragment.SearchType type) {
        try {
            // The search fragment receives the current bitrate string as its BitRate argument
            // before it is shown.
            Fragment fragment = new ShoutcastSearchFragment(type, database);
            FragmentActivity activity = getActivity();
            if (activity != null) {

                ScreenSlidePagerActivity mActivity = ScreenSlidePagerActivity.m_activity;
                if (mActivity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }

                Bundle args = new Bundle();
                args.putString("BitRate", getBitrateString());
                fragment.setArguments(args);

                mActivity.showFragment(fragment, "ShoutcastSearchFragment", null, null, true);
            } else {
                Logger.logError("Couldn't cast to FragmentActivity!");
            }
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(getActivity(), "in search", ex, true);
        }
    }

    private void showBitrateDialog() {
        // The entry order must match bitrateForIndex so that the checked position equals the
        // stored index; for example, choosing "256" at position 8 stores 8.
        ArrayList<String> bitRateStringList = new ArrayList<>();

        bitRateStringList.add(getString(StringIds.allBitrates));
        bitRateStringList.add("32");
        bitRateStringList.add("64");
        bitRateStringList.add("80");
        bitRateStringList.add("96");
        bitRateStringList.add("104");
        bitRateStringList.add("128");
        bitRateStringList.add("192");
        bitRateStringList.add("256");
        bitRateStringList.add("320");

        CharSequence[] bitRateCharSequenceList = bitRateStringList.toArray(new CharSequence[0]);

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(StringIds.bitrateFilterTitle);

        // The stored index is preselected, and a tap stores the new index and closes the dialog at
        // once, without an OK button.
        builder.setSingleChoiceItems(bitRateCharSequenceList, getBitrateFilter(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                storeBitrateFilter(item);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns 0, meaning all bitrates, when there is no pager activity or reading the preference
     * fails.
     */
    int getBitrateFilter() {
        int bitRateFilter = 0;
        ScreenSlidePagerActivity mActivity = ScreenSlidePagerActivity.m_activity;
        if (mActivity != null) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
                bitRateFilter = sharedPref.getInt("ShoutCastBitrateFilter", 0);
            } catch (Exception ex) {
                Progress.appendErrorLog("Exception in getBitrateFilter! " + ex);
            }
        }
        return bitRateFilter;
    }

    /**
     * apply writes the preference in the background, so a read soon after sees the new value in
     * memory.
     */
    void storeBitrateFilter(int newValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.m_activity);
        SharedPreferences.Editor edit = pref.edit();
        try {
            edit.putInt("ShoutCastBitrateFilter", newValue);
            edit.apply();
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in storeBitrateFilter! " + ex);
        }
    }
}
