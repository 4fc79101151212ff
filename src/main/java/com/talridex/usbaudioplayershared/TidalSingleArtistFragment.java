/*
 * Shows a single TIDAL artist, whose id and name come from the fragment arguments. Optional
 * shared-transition JSON in the same arguments names the header image for an animated entry. Once
 * the view exists, the fragment binds to a service. onServiceBound then gets the TidalDatabase,
 * loads the header image from a cache or by downloading it, reads the favorite state and creates
 * six content sections once. onLoginStateChanged wires the radio and favorite buttons and attaches
 * the sections to the first six children of the sections layout. It also fetches the biography and
 * turns its wimpLink tags into clickable artist and album links. onLoginStateChanged dereferences
 * the sections and tidalDatabase, so it relies on onServiceBound having set them first.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionInflater;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

// This fragment shows a single artist
public class TidalSingleArtistFragment extends TidalBaseFragment  {

    /**
     * Both fields start empty so the length checks in setupShareButton and loadHeaderImage can run
     * before any arguments are read. onCreateView overwrites them from the ArtistID and ArtistName
     * arguments.
     */
    String artistId = "", artistName = "";
    /**
     * Holds the favorite state the favorites button currently shows. The fetched favorite ids set
     * it to true, and each click flips it and picks the add or remove call.
     */
    boolean isFavorite = false;

    /**
     * The sections are created lazily in onServiceBound, and only while still null, so a second
     * bind reuses the existing objects.
     */
    TidalTracksSection topTracksSection = null;
    AlbumListSection albumsSection = null, epsAndSinglesSection = null, compilationsSection = null;
    ArtistPreview similarArtistsSection = null, followedByArtistsSection = null;

    public TidalSingleArtistFragment() {
        super();

        // label and layoutId are handed to the base fragment. loginChecked starts false and is
        // passed to most of the sections and to the radio track browser.
        label = "TidalSingleArtistFragment";
        layoutId = LayoutIds2.tidalSingleArtist;
        loginChecked = false;
    }

    /**
     * Shows the share button only when an artist id is known. A click sends a plain-text
     * ACTION_SEND intent through a chooser. The subject and body both carry the artist name, and
     * the body also carries a tidal.com artist link built from artistId.
     */
    private void setupShareButton() {
        ImageButton shareButton = rootView.findViewById(ViewIds.shareButton);

        if (shareButton != null && artistId.length() > 0) {
            shareButton.setVisibility(View.VISIBLE);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen to \"" + artistName + "\" on TIDAL");
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this artist on TIDAL: " + "\"" + artistName + "\n" + "https://tidal.com/artist/" + artistId);
                        // Any failure, such as no activity being attached, is caught and logged,
                        // so tapping share never crashes the screen.
                        getActivity().startActivity(Intent.createChooser(sendIntent, "Share by"));
                    } catch (Exception e) {
                        Progress.logE("", e);
                    }

                }
            });
        }
    }

    /**
     * Fetches the artist to learn its thumbnail URL, then fills the header image. The cache key is
     * the MD5 of that URL. A cache hit sets the bitmap at once, and a miss downloads it on a
     * worker thread. Success and each caught exception inside the callback call
     * startPostponedEnterTransition, so a postponed entry animation is released even if the image
     * fails. Nothing is fetched when rootView is null or artistId is empty.
     */
    private void loadHeaderImage(TidalDatabase _tidalDatabase) {
        if (rootView != null) {
            if (artistId.length() > 0) {
                _tidalDatabase.fetchArtist(artistId, new ArtistSelectionListener() {
                    @Override
                    public void onArtistChosen(ESDArtist artist) {

                        try {
                            if (artist != null && artist.getThumbnailArtURL() != null && artist.getThumbnailArtURL().length() > 0) {
                                final String key = StorageFileUtils.md5(artist.getThumbnailArtURL());

                                final ImageView imageView = rootView.findViewById(ViewIds.artistImage);

                                // The shared cache may be absent, so it is checked before use. An
                                // exists() hit whose get() returns null falls through to a
                                // download.
                                if (ScreenSlidePagerActivity.m_activity.imageCache != null && ScreenSlidePagerActivity.m_activity.imageCache.exists(key)) {
                                    Bitmap bm = ScreenSlidePagerActivity.m_activity.imageCache.get(key);

                                    if (bm != null) {
                                        imageView.setImageBitmap(bm);
                                        startPostponedEnterTransition();
                                        return;
                                    }
                                }


                                // The download runs off the main thread, because Android rejects
                                // network access on the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final Bitmap bitmap;
                                            // try-with-resources closes the connection stream as
                                            // soon as decoding ends.
                                            try (InputStream iSTR = new URL(artist.getThumbnailArtURL()).openStream()) {
                                                bitmap = BitmapFactory.decodeStream(iSTR);
                                            }

                                            // The bitmap is cached before it is shown, so the next
                                            // visit to this artist takes the cache branch.
                                            if (ScreenSlidePagerActivity.m_activity.imageCache != null) {
                                                ScreenSlidePagerActivity.m_activity.imageCache.put(key, bitmap);
                                            }

                                            Activity a = ScreenSlidePagerActivity.m_activity;

                                            // If no activity is registered, nothing is posted and
                                            // the image stays unset.
                                            if (a != null)
                                                a.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // getHost() is null once the fragment has left its
                                                            // host. In that case the image is skipped and the
                                                            // return transition is cleared instead.
                                                            if (getHost() != null) {
                                                                imageView.setImageBitmap(bitmap);
                                                            } else {
                                                                setReturnTransition(null);
                                                            }

                                                            // A detached fragment does not start its postponed
                                                            // transition.
                                                            if (!isDetached())
                                                                startPostponedEnterTransition();
                                                        } catch (Exception e) {
                                                            startPostponedEnterTransition();
                                                        }
                                                    }
                                                });
                                        } catch (Exception e) {
                                            startPostponedEnterTransition();
                                        }
                                    }
                                }).start();
                            } // if thumbnail exists
                            else {
                                startPostponedEnterTransition();
                            }
                        } catch (Exception e) {
                            Progress.logE("setHeaderImage TIDAL Artist", e);
                            startPostponedEnterTransition();
                        }
                    }
                });


            }
        } else {
            Logger.logError("rootview was null");
        }
    }

    /**
     * Reads the artist id and name, then looks for SharedTransitionInfo JSON parsed into
     * MediaMetadata. The first value of the first key becomes the transition name of the header
     * image. For example, entries {"cover": ["art_7"]} give id "art_7", so the header image is
     * named "art_7" and the shared-element transition from TransitionIds.primaryTheme is
     * installed.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            artistId = args.getString("ArtistID");
            artistName = args.getString("ArtistName");
        }

        Bundle bundle = getArguments();
        String id = "";

        if (bundle != null) {
            String jsonMediaInfo = bundle.getString("SharedTransitionInfo");
            if (jsonMediaInfo != null)
                try {
                    Gson gson = new Gson();

                    loadingState = gson.fromJson(jsonMediaInfo, MediaMetadata.class);

                    if (loadingState != null && loadingState.entries.size() > 0) {
                        // The transition is marked postponed as soon as any entry exists, even if
                        // its value list turns out empty. loadHeaderImage later releases it
                        // through startPostponedEnterTransition.
                        postponeTransition = true;

                        String entry = loadingState.entries.keySet().iterator().next();
                        ArrayList<String> values = loadingState.entries.get(entry);

                        if (values != null) {
                            if (values.size() > 0) {
                                id = values.get(0);
                                setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(TransitionIds.primaryTheme));
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed JSON string only gets logged, and the screen opens without a
                    // shared transition.
                    Progress.logE("onCreateView TidalSingleArtistFragment", e);
                }
        }

        // rootView is read only after the base class has built the view. The transition name and
        // the share button therefore have to come after this call.
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // An empty id leaves the header without a transition name, so no shared element matches
        // it.
        if (id.length() > 0) {
            final ImageView artistImage = rootView.findViewById(ViewIds.artistImage);
            artistImage.setTransitionName(id);
        }

        setupShareButton();

        return result;
    }


    /**
     * Stores the scroll positions of five sections; top tracks is not among them. All five calls
     * share one try block. If the service never bound, albumsSection is still null, so the first
     * call throws and the later ones are skipped with a single log entry.
     */
    @Override
    public void onPause() {
        try {
            albumsSection.saveScrollPosition();
            epsAndSinglesSection.saveScrollPosition();
            compilationsSection.saveScrollPosition();
            similarArtistsSection.saveScrollPosition();
            followedByArtistsSection.saveScrollPosition();
        } catch (Exception e) {
            Progress.logE("onPause TidalSingleArtistFragment", e);
        }

        // The base onPause runs after the positions are saved, including when saving failed.
        super.onPause();
    }

    @Override
    public void onResume() {
        // The base onResume runs first, then the artist name becomes the action-bar title. The
        // cast assumes an AppCompatActivity, and a failed cast is only logged.
        super.onResume();

        try {
            if (getActivity() != null) {
                ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

                if (ab != null) {
                    ab.setTitle(artistName);
                }
            }
        } catch (Exception e) {
            Progress.logE("onResume TidalSingleArtistFragment", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding waits until the view exists, because onServiceBound looks up views in rootView.
        bindToService();
    }

    /**
     * Runs once the service is bound. It stores the TidalDatabase in the field that later click
     * handlers use, starts the header image load and asks for the favorite ids. It then creates
     * any missing section before calling the base method. The favorites callback can only switch
     * the button on. If the artist is not in the list, or the fetch fails, the button keeps its
     * layout default and isFavorite stays false.
     */
    @Override
    protected void onServiceBound() {
        try {
            tidalDatabase = service.getTidalDatabase();

            loadHeaderImage(tidalDatabase);

            if (rootView != null) {
                final ImageButton addToTidalFavoritesButton = rootView.findViewById(ViewIds.favoritesButton);

                if (addToTidalFavoritesButton != null) {
                    tidalDatabase.fetchFavoriteIds(new TidalDatabase.FavoriteIdsCallback() {
                        @Override
                        public void onFavoriteIds(TidalDatabase.TidalFavoriteIds favoriteIds) {

                            if (favoriteIds != null) {
                                try {
                                    if (favoriteIds.ARTIST != null) {
                                        if (favoriteIds.ARTIST.contains(artistId)) {
                                            addToTidalFavoritesButton.setImageResource(DrawableIds.favoriteOn);
                                            isFavorite = true;
                                        }
                                    }
                                } catch (Exception e) {
                                    Progress.logE("getFavoriteIds onSuccess", e);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }

            // Each section gets its own provider for this artist. The three album sections share
            // artistAlbumsProvider and differ only in the filter string: "" for albums,
            // "EPSANDSINGLES" and "COMPILATIONS". Top tracks also gets the database batch size.
            if (topTracksSection == null)
                topTracksSection = new TidalTracksSection(getString(StringResources.topTracks), tidalDatabase.artistTopTrackProvider(artistId), tidalDatabase, service, "TidalArtistTopTracks", this, false, tidalDatabase.getBatchSize());
            if (albumsSection == null)
                albumsSection = new AlbumListSection(getString(StringResources.albums), tidalDatabase.artistAlbumsProvider(artistId, thumbSize, ""), tidalDatabase, service, "TidalArtistAlbums", thumbSize, loginChecked, this, false, 0);
            if (epsAndSinglesSection == null)
                epsAndSinglesSection = new AlbumListSection(getString(StringResources.epsAndSingles), tidalDatabase.artistAlbumsProvider(artistId, thumbSize, "EPSANDSINGLES"), tidalDatabase, service, "TidalArtistEPSAndSinglesAlbums", thumbSize, loginChecked, this, false, 0);
            if (compilationsSection == null)
                compilationsSection = new AlbumListSection(getString(StringResources.compilations), tidalDatabase.artistAlbumsProvider(artistId, thumbSize, "COMPILATIONS"), tidalDatabase, service, "TidalArtistCompilationAlbums", thumbSize, loginChecked, this, false, 0);

            if (similarArtistsSection == null)
                similarArtistsSection = new ArtistPreview(getString(StringResources.similarArtists), tidalDatabase.similarArtistsProvider(artistId), tidalDatabase, service, "TidalSimilarArtists", thumbSize, loginChecked, this, false, false, 0);
            if (followedByArtistsSection == null)
                followedByArtistsSection = new ArtistPreview(getString(StringResources.followedByArtists), tidalDatabase.artistFollowersProvider(artistId), tidalDatabase, service, "TidalFollowedByArtists", thumbSize, loginChecked, this, false, false, 0);

            // The base method runs only after every section exists, so code it triggers can use
            // them.
            super.onServiceBound();
        } catch (final Exception e) {
            // Any failure while setting up is shown to the user in an exception dialog rather than
            // crashing the screen.
            ErrorReporter.showExceptionDialog(getActivity(), "onServiceConnected TidalMyCollectionFragment", e, true);
        }
    }

    /**
     * Everything here requires rootView. The radio button fetches an artist radio queue and opens
     * it in a TrackInfoBrowserFragment through the pager activity.
     */
    @Override
    protected void onLoginStateChanged(boolean isLoggedIn) {
        if (rootView != null) {
            final ImageButton btnAdd = rootView.findViewById(ViewIds.radioButton);

            if (btnAdd != null) {
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tidalDatabase.fetchArtistRadio(artistId, new ResultCallback<MediaQueue.QueueItem>() {
                            @Override
                            public void onResult(ArrayList<MediaQueue.QueueItem> radioItems) {
                                try {
                                    // radioItems is passed straight to the new browser fragment.
                                    // Errors while building or showing it open an exception
                                    // dialog.
                                    TrackInfoBrowserFragment tibf = new TrackInfoBrowserFragment(radioItems, tidalDatabase, false, false, loginChecked, null, "TidalSingleArtistViewAllESDTrackInfoBrowserFragment");

                                    ScreenSlidePagerActivity act = ScreenSlidePagerActivity.m_activity;

                                    // The pager activity is a static reference and may be null. In
                                    // that case the fragment is not shown and an error is logged.
                                    if (act != null) {
                                        act.showFragment(tibf, "ESDTrackInfoBrowserFragmentTidalRadio", null, null, true);
                                    } else
                                        Logger.logError("Couldn't cast to ScreenSlidePagerActivity!");
                                } catch (Exception e) {
                                    ErrorReporter.showExceptionDialog(getActivity(), "in onSuccess getTracksOfArtistRadio", e, true);
                                }
                            }
                        });
                    }
                });
            }

            final ImageButton addToTidalFavoritesButton = rootView.findViewById(ViewIds.favoritesButton);

            if (addToTidalFavoritesButton != null) {
                // Each tap picks the add or remove call from isFavorite, sets the matching icon
                // and then flips the flag. The button therefore toggles locally without fetching
                // the favorite ids again. The database's loading field is set to true after each
                // toggle.
                addToTidalFavoritesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (tidalDatabase != null) {

                                if (!isFavorite) {
                                    tidalDatabase.addArtistToFavorites(artistId);
                                    addToTidalFavoritesButton.setImageResource(DrawableIds.favoriteOn);
                                } else {
                                    tidalDatabase.removeArtistFromFavorites(artistId);
                                    addToTidalFavoritesButton.setImageResource(DrawableIds.favoriteOff);
                                }
                                isFavorite = !isFavorite;

                                tidalDatabase.loading = true;
                            }
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "addToTidalFavoritesButton", e, true);
                        }
                    }
                });
            }

            // The sections layout must hold at least six children, in this order: top tracks,
            // albums, EPs and singles, compilations, similar artists, followed by. Reordering the
            // layout means changing these indices as well.
            LinearLayout container = rootView.findViewById(ViewIds.sectionsLayout);

            View v = container.getChildAt(0);
            topTracksSection.setupView(v, isLoggedIn);

            View v2 = container.getChildAt(1);
            albumsSection.setupView(v2, isLoggedIn);

            View v3 = container.getChildAt(2);
            epsAndSinglesSection.setupView(v3, isLoggedIn);

            View v4 = container.getChildAt(3);
            compilationsSection.setupView(v4, isLoggedIn);

            View v5 = container.getChildAt(4);
            similarArtistsSection.setupView(v5, isLoggedIn);

            View v6 = container.getChildAt(5);
            followedByArtistsSection.setupView(v6, isLoggedIn);

            // The bio block stays hidden until the fetch returns text. The callback makes it
            // visible again.
            rootView.findViewById(ViewIds.bioLayout).setVisibility(View.GONE);

            // Rebuilds the biography without its link tags and records where each link name lands
            // in the cleaned text. Each name then becomes a clickable span.
            tidalDatabase.fetchArtistBio(artistId, new StringListener() {
                @Override
                public void accept(String bio) {
                    try {
                        rootView.findViewById(ViewIds.bioLayout).setVisibility(View.VISIBLE);

                        TextView bioTextView = rootView.findViewById(ViewIds.bioText);

                        String excerpt = bio;
                        ArrayList<BioLinkInfo> linksInfo = new ArrayList<>();
                        StringBuilder cleanStr = new StringBuilder();
                        // replace [wimpLink ...]name[/wimpLink] tags by their name and remember the link positions
                        for (int i = 0; i < bio.length(); i++) {
                            String link = excerpt.substring(i, Math.min(i + ("[wimpLink").length(), excerpt.length()));
                            if (link.startsWith("[wimpLink")) {
                                int end = excerpt.indexOf(']', i + 10);
                                int lengthToUse;
                                // Example: "See [wimpLink artistId=\"42\"]Foo[/wimpLink]." has the
                                // tag at i=4 and ']' at end=27, so the id is
                                // substring(24,26)="42". The name runs from 28 up to the next '['.
                                // That gives "Foo", with a span from 4 to 7 in "See Foo".
                                if (excerpt.substring(i + 10, end).contains("artistId")) {
                                    int start = i + 10 + excerpt.substring(i + 10, end).indexOf("artistId") + 10;
                                    // This local artistId shadows the fragment's field and holds
                                    // the linked artist's id.
                                    String artistId = excerpt.substring(start, end - 1);

                                    start = end + 1;
                                    String artistName = excerpt.substring(start, excerpt.indexOf('[', end + 2));
                                    BioLinkInfo info = new BioLinkInfo();
                                    info.start = cleanStr.length();
                                    cleanStr.append(artistName);
                                    info.end = cleanStr.length();
                                    info.linkId = artistId;
                                    info.linkType = 0;
                                    info.linkText = artistName;
                                    linksInfo.add(info);

                                    // The skip length is rebuilt from the canonical form [wimpLink
                                    // artistId="id"]name[/wimpLink]. It therefore matches the
                                    // source only when the tag is written exactly that way. In the
                                    // example this gives 38, so i moves to 41, and the loop
                                    // increment lands on 42, just past the tag.
                                    lengthToUse = ("[wimpLink artistId=\"" + artistId + "\"]" + artistName + "[/wimpLink]").length();
                                } else if (excerpt.substring(i + 10, end).contains("albumId")) {
                                    int start = i + 10 + excerpt.substring(i + 10, end).indexOf("albumId") + 9;
                                    String albumId = excerpt.substring(start, end - 1);

                                    start = end + 1;
                                    String albumName = excerpt.substring(start, excerpt.indexOf('[', end + 2));
                                    BioLinkInfo info = new BioLinkInfo();
                                    info.start = cleanStr.length();
                                    cleanStr.append(albumName);
                                    info.end = cleanStr.length();
                                    info.linkId = albumId;
                                    info.linkType = 1;
                                    info.linkText = albumName;
                                    linksInfo.add(info);

                                    lengthToUse = ("[wimpLink albumId=\"" + albumId + "\"]" + albumName + "[/wimpLink]").length();
                                } else {
                                    // A tag with neither attribute drops only its opening bracket.
                                    // Its remaining characters, including the closing tag, are
                                    // copied as plain text on later iterations.
                                    continue;
                                }
                                // The loop's own i++ adds the final step, which is why one is
                                // subtracted.
                                i += (lengthToUse - 1);
                            } else {
                                cleanStr.append(excerpt.charAt(i));
                            }
                        }
                        // Spans are added after the text is complete, so their offsets refer to
                        // the cleaned text and not to the raw bio.
                        SpannableString ss = new SpannableString(cleanStr);

                        for (BioLinkInfo link : linksInfo) {
                            if (link.linkType == 0) {
                                // Inside these anonymous spans, itemId and label are the span's
                                // own fields, not the fragment's label.
                                ClickableSpan clickableSpan = new ArtistLinkSpan(link.linkId, link.linkText) {
                                    @Override
                                    public void onClick(View textView) {
                                        Fragment myNewFragment = new TidalSingleArtistFragment();
                                        Bundle args = new Bundle();

                                        // Opens a fresh instance of this fragment for the linked
                                        // artist. No SharedTransitionInfo is passed, so it opens
                                        // without a postponed shared transition.
                                        args.putString("ArtistID", itemId);
                                        args.putString("ArtistName", label);

                                        myNewFragment.setArguments(args);

                                        ScreenSlidePagerActivity.m_activity.showFragment(myNewFragment, "TidalSingleArtistFragmentBio", null, null, true);
                                    }
                                };

                                ss.setSpan(clickableSpan, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (link.linkType == 1) {
                                ClickableSpan clickableSpan = new AlbumLinkSpan(link.linkId, link.linkText) {
                                    @Override
                                    public void onClick(View textView) {
                                        ESDAlbum album = ESDAlbum.createNew();
                                        album.setArtist(label);
                                        album.setID(itemId);

                                        // The album screen opens only when the full album arrives
                                        // from the database. Its tracks are shown through
                                        // AlbumListAdapter.displayTracksOfAlbum, and errors are
                                        // logged.
                                        tidalDatabase.fetchAlbum(itemId, new AlbumCallback() {
                                            @Override
                                            public void onAlbum(ESDAlbum album) {
                                                try {
                                                    boolean onlyOfflineAllowed = false;
                                                    AlbumListAdapter.displayTracksOfAlbum(album, (AppCompatActivity) getActivity(), tidalDatabase, false, onlyOfflineAllowed, false, null, null);
                                                } catch (Exception e) {
                                                    Progress.logE("getAlbum onSuccess", e);
                                                }
                                            }
                                        });
                                    }
                                };

                                ss.setSpan(clickableSpan, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }

                        bioTextView.setVisibility(View.VISIBLE);
                        // LinkMovementMethod is required for the ClickableSpans in the text to
                        // receive taps.
                        bioTextView.setMovementMethod(LinkMovementMethod.getInstance());

                        bioTextView.setText(ss);
                    } catch (Exception e) {
                        Progress.logE("getArtistBio onSuccess", e);
                    }
                }
            });
        }
    }

    /**
     * Carries the id and display text of a linked artist for the click handler. Subclasses supply
     * onClick, while this class fixes the link's look.
     */
    static abstract class ArtistLinkSpan extends ClickableSpan {
        String itemId;
        String label;

        ArtistLinkSpan(String id, String label) {
            this.itemId = id;
            this.label = label;
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            // Every link is drawn in the same blue, rgb(0, 140, 255).
            ds.setColor(Color.rgb(0, 140, 255));
            ds.setUnderlineText(true); // set to false to remove underline
        }
    }

    /**
     * Album counterpart of ArtistLinkSpan. It has the same fields and drawing, and subclasses
     * supply the click behavior.
     */
    static abstract class AlbumLinkSpan extends ClickableSpan {
        String itemId;
        String label;

        AlbumLinkSpan(String id, String label) {
            this.itemId = id;
            this.label = label;
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setColor(Color.rgb(0, 140, 255));
            ds.setUnderlineText(true); // set to false to remove underline
        }
    }

    /**
     * One link found in the biography. start is inclusive and end exclusive, both as offsets into
     * the cleaned text. linkType 0 marks an artist and 1 an album, and linkId is the id parsed
     * from the tag.
     */
    static class BioLinkInfo
    {
        int start, end;
        String linkId;
        String linkText;
        int linkType;
    }
}
