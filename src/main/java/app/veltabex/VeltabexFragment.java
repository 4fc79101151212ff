/*
 * Shows the Veltabex entry screen: if the LocalDatabase singleton reports an auth token, a
 * four-row menu list is shown; otherwise a login dialog asks for credentials and rebuilds the list
 * after a successful login. Tapping row 1 pages the user's playlists into a
 * PlayListBrowserFragment through PlaylistLoader. Any other row opens a VeltabexTabsFragment with
 * that row's index. Both paths go through the static ScreenSlidePagerActivity.m_activity. The
 * options menu opens dialogs for login, quality on normal and cellular connections, and genre
 * choice, each storing its choice in default SharedPreferences. onCreate must run before
 * onViewCreated, because setupList reads manager.
 */
package app.veltabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbaudioplayershared.ErrorReporter;
import com.talridex.usbaudioplayershared.DrawableRes;
import com.talridex.usbaudioplayershared.GenreListListener;
import com.talridex.usbaudioplayershared.LayoutIds;
import com.talridex.usbaudioplayershared.LocalDatabase;
import com.talridex.usbaudioplayershared.Logger;
import com.talridex.usbaudioplayershared.MenuIds;
import com.talridex.usbaudioplayershared.PlayListBrowserFragment;
import com.talridex.usbaudioplayershared.Progress;
import com.talridex.usbaudioplayershared.ResultCallback;
import com.talridex.usbaudioplayershared.ScreenSlidePagerActivity;
import com.talridex.usbaudioplayershared.CredentialCipher;
import com.talridex.usbaudioplayershared.StringEncoder;
import com.talridex.usbaudioplayershared.StringIds;
import com.talridex.usbaudioplayershared.ViewIds;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;

import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView;

import java.util.ArrayList;

public class VeltabexFragment extends Fragment {

    /**
     * Inflated once in onCreateView and reused on later calls. setupList and onViewCreated look up
     * the menu and album lists inside it.
     */
    private View rootView;
    /**
     * Replaced with a fresh vertical LinearLayoutManager by both onViewCreated and setupList.
     */
    LinearLayoutManager layoutManager;
    /**
     * LocalDatabase instance set in onCreate and used for the token check, login, playlist paging
     * and the genre lookup.
     */
    private LocalDatabase manager;
    private boolean firstLoad = true;

    /**
     * Fixed four-row adapter. The label order in the constructor must match the icon switch in
     * onBindViewHolder and the row handling in openPage, where index 1 means playlists.
     */
    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {
        private ArrayList<String> labels = new ArrayList<>();

        /**
         * getString needs an attached fragment, so the adapter can only be built while the
         * fragment has a context, as it is in setupList.
         */
        MenuAdapter() {
            labels.add(getString(StringIds.firstPageTitle));
            labels.add(getString(StringIds.playlistsTitle));
            labels.add(getString(StringIds.thirdPageTitle));
            labels.add(getString(StringIds.fourthPageTitle));
        }

        @Override
        public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View currentItem = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.menuListItem, parent, false);
            MenuHolder vh = new MenuHolder(currentItem);
            // Title and icon are looked up once per holder, so binding does not repeat
            // findViewById on every scroll.
            vh.title = (TextView) currentItem.findViewById(ViewIds.menuItemTitle);
            vh.icon = (ImageView) currentItem.findViewById(ViewIds.menuItemIcon);
            return vh;
        }

        @Override
        public void onBindViewHolder(MenuHolder holder, int position) {
            holder.title.setText(labels.get(position));
            // Positions above 3 would get no icon, but with four labels no such position occurs.
            switch (position) {
                case 0:
                    holder.icon.setImageResource(DrawableRes.firstPageIcon);
                    break;
                case 1:
                    holder.icon.setImageResource(DrawableRes.playlistsIcon);
                    break;
                case 2:
                    holder.icon.setImageResource(DrawableRes.thirdPageIcon);
                    break;
                case 3:
                    holder.icon.setImageResource(DrawableRes.fourthPageIcon);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row view uses its holder as the click listener, so a tap reports the holder's
         * current adapter position.
         */
        class MenuHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView title;
            ImageView icon;

            MenuHolder(View v) {
                super(v);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                try {
                    // getBindingAdapterPosition returns RecyclerView.NO_POSITION (-1) while an
                    // adapter update is pending, and that value would reach openPage unchanged.
                    int position = getBindingAdapterPosition();
                    openPage(position);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in onClick VeltabexFragment adapter", e, true);
                }
            }
        }
    }

    /**
     * Shows the menu only when a token is already stored. It hides the fast-scroll album list,
     * shows the menu list and attaches a new MenuAdapter. Without a token it opens the login
     * dialog, whose success callback calls this method again.
     */
    private void setupList() {
        if (manager.hasAuthToken()) {
            View fastScrollView = rootView.findViewById(ViewIds.fastScrollList);
            RecyclerView mMenuList = rootView.findViewById(ViewIds.menuList);
            // The cast assumes the fastScrollList view is an AlphabetIndexFastScrollRecyclerView;
            // here it is only hidden.
            AlphabetIndexFastScrollRecyclerView mAlbumList = (AlphabetIndexFastScrollRecyclerView) fastScrollView;

            mAlbumList.setVisibility(View.GONE);
            mMenuList.setVisibility(View.VISIBLE);

            mMenuList.setClickable(true);

            try {
                layoutManager = new LinearLayoutManager(getActivity());
                mMenuList.setLayoutManager(layoutManager);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(getActivity(), "fill scroll_overlay ESDAlbumBrowserFragment", e, true);
            }

            mMenuList.setAdapter(new MenuAdapter());

            // Tells RecyclerView that content changes do not alter its own size, which holds for
            // this fixed four-row list.
            mMenuList.setHasFixedSize(true);
            mMenuList.setPadding(0, 0, 0, 0);
        } else
            showLoginDialog();
    }

    /**
     * Static, so it is shared by all instances. openPage records the last opened row here, and the
     * starting value is -2.
     */
    private static int lastPage = -2;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            if (firstLoad) {
                firstLoad = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onCreateView and onViewCreated run, so setupList and the menu handlers
        // can use it.
        manager = LocalDatabase.getInstance(getActivity()); // Initialize LocalDatabase
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.veltabexMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds, so views left there do not stay next to the
        // returned rootView.
        if (container != null) {
            container.removeAllViews();
        }

        // if we already did onCreateView before... just display it again
        if (rootView != null) {
            // A reused rootView may still be attached to its old parent. Adding a view that
            // already has a parent throws IllegalStateException, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                try {
                    parent.removeView(rootView);
                } catch (Exception e) {
                    Logger.logError("Exception in onCreateView VeltabexFragment " + e);
                }
            }
        } else {
            // On the first call the view is inflated without attaching, because the fragment
            // manager attaches the returned view.
            rootView = inflater.inflate(LayoutIds.veltabexFragment, container, false);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == ViewIds.loginMenuItem) {
                showLoginDialog();
                return true;
            } else if (id == ViewIds.qualityMenuItem) {
                showQualityDialog();
                return true;
            } else if (id == ViewIds.genresMenuItem) {
                showGenreDialog(getActivity());
                return true;
            }
        } catch (Exception ex) {
            Progress.logE("onOptionsItemSelected VeltabexFragment", ex);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // The cast assumes the host is an AppCompatActivity. The title is set on every resume,
            // so it is applied each time this fragment becomes visible again.
            AppCompatActivity ac = (AppCompatActivity) getActivity();
            ActionBar ab = ac.getSupportActionBar();
            if (ab != null)
                ab.setTitle("Veltabex");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Looks up the list through rootView rather than view; these are the same object
            // because onCreateView returns rootView.
            RecyclerView mMenuList = rootView.findViewById(ViewIds.menuList);

            if (mMenuList != null) {
                layoutManager = new LinearLayoutManager(getActivity());
                mMenuList.setLayoutManager(layoutManager);
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "fill scroll_overlay ESDAlbumBrowserFragment", e, true);
        }

        // setupList then either attaches the menu adapter or shows the login dialog.
        setupList();
    }

    /**
     * Builds a dialog with two radio groups, one for the normal connection and one for cellular.
     * It preselects both groups from SharedPreferences and writes both keys back when OK is
     * pressed.
     */
    public void showQualityDialog() {
        View wizard = LayoutInflater.from(getActivity()).inflate(LayoutIds.qualityDialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(StringIds.qualityDialogTitle));
        builder.setView(wizard);

        final AlertDialog dialog = builder.create();

        Button buttonOK = (Button) wizard.findViewById(ViewIds.okButton);
        Button buttonCancel = (Button) wizard.findViewById(ViewIds.cancelButton);

        final RadioButton rb_normal = (RadioButton) wizard.findViewById(ViewIds.qualityNormal);
        final RadioButton rb_FLACMedium = (RadioButton) wizard.findViewById(ViewIds.qualityFlacMedium);
        final RadioButton rb_FLACHiRes = (RadioButton) wizard.findViewById(ViewIds.qualityFlacHiRes);
        final RadioButton rb_FLACHigher = (RadioButton) wizard.findViewById(ViewIds.qualityFlacHigher);

        final RadioButton rb_normal_mobile = (RadioButton) wizard.findViewById(ViewIds.cellularQualityNormal);
        final RadioButton rb_FLACMedium_mobile = (RadioButton) wizard.findViewById(ViewIds.cellularQualityFlacMedium);
        final RadioButton rb_FLACHiRes_mobile = (RadioButton) wizard.findViewById(ViewIds.cellularQualityFlacHiRes);
        final RadioButton rb_FLACHigher_mobile = (RadioButton) wizard.findViewById(ViewIds.cellularQualityFlacHigher);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Both keys default to 27, which preselects the normal option when nothing has been stored
        // yet.
        final int quality = prefs.getInt("VeltabexQuality", 27);
        final int quality_mobile = prefs.getInt("VeltabexQualityCellular", 27);

        // Maps a stored value to a button: 6 checks FLACHiRes, 7 checks FLACMedium and 27 checks
        // normal. Any other value, including the 5 written for FLACHigher, falls to default and
        // checks FLACHigher.
        switch (quality) {
            case 6: rb_FLACHiRes.setChecked(true); break;
            case 7: rb_FLACMedium.setChecked(true); break;
            case 27: rb_normal.setChecked(true); break;
            default: rb_FLACHigher.setChecked(true); break;
        }

        switch (quality_mobile) {
            case 6: rb_FLACHiRes_mobile.setChecked(true); break;
            case 7: rb_FLACMedium_mobile.setChecked(true); break;
            case 27: rb_normal_mobile.setChecked(true); break;
            default: rb_FLACHigher_mobile.setChecked(true); break;
        }

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both values start at 27, so normal is stored when none of the other buttons
                    // is checked. The reverse mapping is 7 for Medium, 6 for HiRes and 5 for
                    // Higher.
                    int newQuality = 27;
                    int newQuality_mobile = 27;
                    if (rb_FLACMedium.isChecked())
                        newQuality = 7;
                    else if (rb_FLACHiRes.isChecked())
                        newQuality = 6;
                    else if (rb_FLACHigher.isChecked())
                        newQuality = 5;
                    if (rb_FLACMedium_mobile.isChecked())
                        newQuality_mobile = 7;
                    else if (rb_FLACHiRes_mobile.isChecked())
                        newQuality_mobile = 6;
                    else if (rb_FLACHigher_mobile.isChecked())
                        newQuality_mobile = 5;

                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putInt("VeltabexQuality", newQuality);
                    editor.putInt("VeltabexQualityCellular", newQuality_mobile);
                    // apply saves asynchronously, but later reads through prefs see the new values
                    // at once.
                    editor.apply();

                    dialog.dismiss();

                    // The notice appears only after both values have been queued for saving and
                    // the quality dialog is closed.
                    ErrorReporter.showTextBlock(getActivity(), getString(StringIds.qualityChangedTitle), getString(StringIds.qualityChangedMessage));

                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in askQuality Veltabex", e, true);
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Prefills the stored credentials, then on OK saves them and logs in through manager. On
     * success the dialog closes and the menu is rebuilt; on failure a toast appears and the dialog
     * stays open for another try.
     */
    private void showLoginDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View login_view = li.inflate(LayoutIds.loginDialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Veltabex");
        alertDialogBuilder.setView(login_view);

        final AlertDialog dialog = alertDialogBuilder.create();

        Button okBtn = (Button) login_view.findViewById(ViewIds.okButton);
        Button cancelBtn = (Button) login_view.findViewById(ViewIds.cancelButton);
        TextView open = (TextView) login_view.findViewById(ViewIds.loginInfoText);
        open.setVisibility(View.GONE);
        final EditText name = (EditText) login_view.findViewById(ViewIds.userNameEdit);
        final EditText pwd = (EditText) login_view.findViewById(ViewIds.passwordEdit);

        final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs.contains("VeltabexUser")) {
            name.setText(prefs.getString("VeltabexUser", ""));

            try {
                CredentialCipher sc = CredentialCipher.getInstance(getActivity());
                String enc = prefs.getString("VeltabexPwd", "");

                // VeltabexObfus2 selects the reader that matches the stored VeltabexPwd. When it
                // is false, the CredentialCipher decrypt path is used; when it is true, the
                // StringEncoder path is used, which is the form the OK handler always writes.
                if (!prefs.getBoolean("VeltabexObfus2", false))
                    pwd.setText(sc.decrypt(enc, "dwp"));
                else
                    pwd.setText(StringEncoder.decode(enc));

            } catch (Exception e) {
                // A read failure only shows a dialog; the user name stays filled in and the
                // password field is left as inflated.
                ErrorReporter.showExceptionDialog(getActivity(), "Failed to read password!", e, true);
            }
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String username = name.getText().toString();
                    String password = pwd.getText().toString();

                    // Both fields must be non-empty. Otherwise nothing is saved, no login is
                    // tried, and a toast asks for credentials.
                    if (username.length() > 0 && password.length() > 0) {
                        // Credentials are saved before the login is tried, so a failed login still
                        // replaces the stored values and sets the flag to true.
                        String encryptedString = StringEncoder.encode(password);

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("VeltabexUser", username);
                        editor.putString("VeltabexPwd", encryptedString);
                        editor.putBoolean("VeltabexObfus2", true);
                        editor.apply();

                        manager.logout(); // Clear any existing auth token
                        manager.login(username, password, new LocalDatabase.LoginCallback() {
                            @Override
                            public void onResult(boolean success) {
                                try {
                                    if (success) {
                                        dialog.dismiss();
                                        // setupList checks hasAuthToken again. It builds the menu
                                        // only if the login left a token; otherwise it opens
                                        // another login dialog.
                                        setupList();
                                    } else {
                                        ErrorReporter.showShortToast(getActivity(), StringIds.loginFailed);
                                    }
                                } catch (Exception e) {
                                    ErrorReporter.showExceptionDialog(getActivity(), "in onResponse Veltabex login", e, true);
                                };
                            }
                        });
                    } else {
                        ErrorReporter.showShortToast(getActivity(), StringIds.enterCredentials);
                    }
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in askLogin", e, true);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // ADJUST_PAN shifts the window instead of resizing it, so the focused field stays visible
        // above the keyboard. The check guards against getWindow returning null.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.show();
    }

    /**
     * Row 1 starts a new PlaylistLoader. Any other row opens VeltabexTabsFragment with the row
     * index through the global ScreenSlidePagerActivity, and returns early if that activity is not
     * set. On that early return, lastPage is left unchanged.
     */
    void openPage(int position) {
        try {
            if (position == 1) {
                PlaylistLoader pLL = new PlaylistLoader();
                pLL.load();
            } else {
                ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
                if (activity == null) {
                    Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                    return;
                }

                VeltabexTabsFragment sfPL = new VeltabexTabsFragment(position, "");
                activity.showFragment(sfPL, "VeltabexSlidingTabsFragment", null, null, true);
            }

            lastPage = position;
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "in onItemClick fill() VeltabexFragment", e, true);
        }
    }

    /**
     * Pages through the user's playlists. load asks manager for entries starting at offset loaded.
     * The first result creates and shows a PlayListBrowserFragment, and later results are appended
     * to it. After each page, the fragment's finished listener calls load again.
     */
    private class PlaylistLoader {
        /**
         * Running count of playlists received. It is the offset for the next fetch, and a value of
         * 0 marks the next result as the first page.
         */
        int loaded = 0;
        PlayListBrowserFragment playlistFragment = null;

        private final ResultCallback<ESDPlayList> callback = new ResultCallback<ESDPlayList>() {
            @Override
            public void onResult(ArrayList<ESDPlayList> items) {
                // Only the first page creates the fragment. For example, a first page of 50 items
                // sets loaded to 50, so the next fetch starts at 50 and its items go to addItems.
                // If the first page is empty, loaded stays 0 and the next result is again treated
                // as the first page.
                if (loaded == 0) {
                    try {
                        playlistFragment = new PlayListBrowserFragment(items, manager, false, false, true, "ESDPlayListBrowserFragmentVeltabex");

                        FragmentActivity fragmentActivity = getActivity();

                        if (fragmentActivity == null) {
                            Logger.logError("FragmentActivity was null!");
                            return;
                        }

                        ScreenSlidePagerActivity activity = ScreenSlidePagerActivity.m_activity;
                        if (activity == null) {
                            Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                            return;
                        }

                        activity.showFragment(playlistFragment, "ESDPlayListBrowserFragment", null, null, true);
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess displayMyPlayLists", e, true);
                    }
                    playlistFragment.setPlayLists(items);
                } else {
                    playlistFragment.addItems(items);
                }
                loaded += items.size();
                // load the next page when the list asks for more
                playlistFragment.setListener(new com.talridex.usbaudioplayershared.FinishedCallback() {
                    @Override
                    public void onFinished() {
                        load();
                    }
                });
            }
        };

        public PlaylistLoader() {
        }

        public void load() {
            // Passes the current count as the offset and a new empty list on every call; the
            // results arrive in callback.
            manager.fetchUserPlaylists(loaded, new ArrayList<>(), callback);
        }
    }

    /**
     * Loads the genres asynchronously, then shows a multi-choice dialog preselected from the
     * VeltabexGenres preference and stores the chosen genre ids as a pipe-separated string.
     * Returns at once if manager is not set.
     */
    private void showGenreDialog(final Activity activity) {
        if (manager == null)
            return;
        manager.getGenres(new GenreListListener() {
            @Override
            public void onGenresLoaded(final ArrayList<ESDGenre> genreList) {
                ArrayList<String> genreTitles = new ArrayList<>();
                for (ESDGenre genre : genreList) {
                    genreTitles.add(genre.getTitle());
                }

                // Titles and selected flags share indices with genreList, which the OK handler
                // relies on when it maps checked positions back to ids.
                CharSequence[] items = genreTitles.toArray(new CharSequence[0]);

                boolean[] selected = new boolean[genreTitles.size()];
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                String currentGenre = prefs.getString("VeltabexGenres", "");
                // split takes a regex, so the pipe is escaped. For example, a stored value of 3|12
                // yields the ids 3 and 12, and entries that do not parse as integers are logged
                // and skipped.
                String[] genreSplit = currentGenre.split("\\|");

                ArrayList<Integer> preSelectedGenres = new ArrayList<>();

                for (String aGenreSplit : genreSplit) {
                    try {
                        if (!aGenreSplit.isEmpty())
                            preSelectedGenres.add(Integer.parseInt(aGenreSplit));
                    } catch (Exception ex) {
                        Logger.logError("Fout " + ex);
                    }
                }

                for (int i = 0; i < genreList.size(); i++) {
                    ESDGenre genre = genreList.get(i);
                    try {
                        // Genres whose ID does not parse as an integer are logged and left
                        // unselected.
                        if (preSelectedGenres.contains(Integer.parseInt(genre.getID()))) {
                            selected[i] = true;
                        }
                    } catch (Exception e) {
                        Logger.logError("Fout 2");
                    }
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(activity.getString(StringIds.genresDialogTitle));
                // The click listener only mirrors the new state into the list view's checked
                // positions, which the OK handler reads later.
                dialog.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        ((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);
                    }
                });
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // getCheckedItemPositions can keep positions set to false after an
                            // item is unchecked, so each value is tested. Keys come in ascending
                            // order, so ids are joined in list order. For example, checked
                            // positions 0 and 2 with ids 4 and 9 give 4|9.
                            SparseBooleanArray checked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();

                            String newGenre = "";
                            for (int i = 0; i < checked.size(); i++) {
                                int position = checked.keyAt(i);

                                if (checked.valueAt(i)) {
                                    if (newGenre.length() > 0)
                                        newGenre += "|";
                                    newGenre += genreList.get(position).getID();
                                }
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            // If nothing is checked, an empty string is stored, and the next
                            // dialog then preselects no genre.
                            editor.putString("VeltabexGenres", newGenre);
                            editor.apply();

                            dialog.dismiss();
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in setPositiveButton askGenres", e, true);
                        }
                    }
                });
                // Cancel closes the dialog without touching the stored VeltabexGenres value.
                dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in setPositiveButton askGenres", e, true);
                        }
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
    }
}
