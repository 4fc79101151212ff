package com.talridex.usbaudioplayershared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;
import androidx.transition.Transition;

import app.veltabex.VeltabexFragment;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.OutputDevice;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Main activity for the USB Audio Player
 */
public class ScreenSlidePagerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static handle to the live instance. It is set in continueStartup rather than in onCreate, so
     * it stays null while permissions are being requested or a startup question is still open.
     * setViewMode, the popup menus, several dialogs and createFragmentForIndex read it.
     */
    public static ScreenSlidePagerActivity m_activity = null; // this object
    /**
     * Binder to the playback service. It is set in onServiceConnected and cleared in
     * onServiceDisconnected and in onStop, so it is null whenever the activity is stopped. The
     * key, navigation and broadcast handlers check it for null before using it.
     */
    MediaPlaybackService.LocalBinder service = null; // binding with the service
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult to resume startup.
     */
    private static final int STORAGE_PERMISSION_CODE = 10;
    /**
     * Request code of the ACTION_CREATE_DOCUMENT picker used to save the log file;
     * onActivityResult copies the log into the chosen document when it sees this code.
     */
    private static final int EXPORT_LOG_FILE_CODE = 20002;
    /**
     * Index of the page last shown, in the numbering of createFragmentForIndex. It is -1 until
     * loadLastSelectedMediaType reads it (default 0), and saveLastSelectedMediaType writes it back
     * under "m_lastSelectedMediaType3". Being static, the value outlives a recreated activity in
     * the same process.
     */
    private static int lastSelectedMediaType = -1;
    /**
     * True when the bottom sheet was expanded as the volume page was opened. onBackPressed and
     * expandSheet expand the sheet again and reset this flag, so leaving the volume page brings
     * the player view back.
     */
    public boolean sheetWasExpanded = false;

    /**
     * Set in continueStartup from whether a saved instance state was passed in, and read through
     * wasRestored.
     */
    private boolean restored = false; // were we restored from last instance?
    /**
     * Lets onStop unregister only after a successful registerReceiver in onStart, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false; // did we register meta receiver?
    /**
     * Guards onServiceConnected so the first page is placed once per instance; later rebinds after
     * onStop keep whatever page the user is on. continueStartup also sets it when the
     * FragmentManager is restoring a saved page.
     */
    private boolean fragmentShown = false; // did we at least show one fragment?
    /**
     * True between onResume and onPause; public, so other classes can read whether this screen is
     * in the foreground.
     */
    public boolean resumed = false;  // are we in onResume

    /**
     * Data URI delivered to onNewIntent while no service was bound. checkStartArguments takes it
     * once the service connects, but only when the launching intent carries no data of its own,
     * and then clears it.
     */
    private Uri pendingUri = null;
    /**
     * Display size in pixels, filled by setUpBottomButtons; -1 until then.
     */
    public static int screenWidth = -1, screenHeight = -1;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Time of the last change to the hi-res driver flags preference, written by prefsListener.
     * applyPendingPrefChanges shows a warning when the stamp is non-zero and then sets it back to
     * 0, so each change warns at most once. The neighbouring ...ChangedAt fields follow the same
     * pattern, and all are static, so a change made while this activity is in the background is
     * still seen when it returns.
     */
    private static long hiResFlagsChangedAt = 0;
    private static long hiResFormatChangedAt = 0;
    private static long androidDriverChangedAt = 0;
    /**
     * columnsChangedAt and albumYearChangedAt are public timestamps. prefsListener sets the
     * matching boolean; applyPendingPrefChanges then moves the timestamp to the current time and
     * clears the boolean.
     */
    public static long columnsChangedAt = 0;
    private static boolean columnsChanged = false;
    public static long albumYearChangedAt = 0;
    public static boolean albumYearChanged = false;
    private static long libraryTabsChangedAt = 0;
    private static boolean libraryTabsChanged = false;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; a listener
     * referenced only by the registration call could be garbage-collected and stop receiving
     * changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * The mini player card, looked up by setUpBottomPart. It is null until then, which is also how
     * continueStartup tells that the bottom part still has to be set up.
     */
    private CardView miniPlayerCard = null;
    /**
     * Disk cache for images, built off the main thread by InitDiskCacheTask with a budget of 1024
     * * 1024 * 100 = 104,857,600 bytes. It is null until that task finishes, and also null if
     * building it failed.
     */
    public BitmapDiskCache imageCache = null;
    /**
     * Monitor for the cache hand-over. While holding it, InitDiskCacheTask assigns imageCache,
     * clears cacheInitializing and calls notifyAll, so a thread that waits on lock while
     * cacheInitializing is true wakes once the cache is ready or has failed.
     */
    private final Object lock = new Object();
    /**
     * Per-page handler for the home, search and settings buttons. showFragmentByIndex sets it for
     * indices 0, 3, 6 and 7 and sets it to null for the rest; when it is null, the buttons fall
     * back to the fragment in the container or to default actions.
     */
    private PlaybackEventListener navigationListener = null;
    /**
     * When the last back press at the root showed the "press again" toast; a second press within
     * 3000 ms exits.
     */
    private long lastBackPressTime = 0;
    /**
     * Arguments for the next fragment built by showFragmentByIndex, consumed there.
     */
    private Bundle m_nextFragmentArgs = null;

    /**
     * Makes showStartupDialogs run once per activity instance, although onServiceConnected runs
     * after every bind.
     */
    private boolean startupChecksDone = false;
    /**
     * Set at the very end of continueStartup. onResume binds the service only after this is true;
     * before that, it leaves the bind to continueStartup through m_pendingBind.
     */
    private boolean m_onCreateDone = false;
    /**
     * Set by onResume when it runs before continueStartup has finished, for example while a
     * permission request or a startup question is open; continueStartup then binds and clears it.
     */
    private boolean m_pendingBind = false;

    /**
     * Runtime permissions requested below Android 13; from Android 13 (TIRAMISU)
     * requestStoragePermissions asks only for MEDIA_PERMISSIONS instead.
     */
    @SuppressLint("InlinedApi")
    String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    String[] MEDIA_PERMISSIONS = { Manifest.permission.READ_MEDIA_AUDIO };

    /**
     * The platform delivers these callbacks on the main thread. The bind itself goes through
     * AppUtils.bindPlaybackService, which returns the token kept in serviceToken.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            try {
                service = ((MediaPlaybackService.LocalBinder) binder);
                Progress.appendLog("SSPA service connected");

                AppConfig.listener.applySkin(ScreenSlidePagerActivity.this, new WeakReference<>(service), 1712568490396L);

                // Runs before the first page is placed and needs service set just above. A pending
                // library-tabs change calls onHomeSelected(0), which reaches prepareFragment, and
                // that method returns early without a service.
                applyPendingPrefChanges();

                boolean viewMissing = false;
                // Only the first connection of an instance places a page. If the background layout
                // is missing, no page is placed and fragmentShown stays false, so the next
                // connection tries again.
                if (!fragmentShown) {
                    // Set first fragment
                    if (findViewById(ResourceIds.backgroundLayout) == null) {
                        Progress.appendErrorLog("=============> Prevented crash in onServiceConnected??");
                        viewMissing = true;
                    } else {
                        // Restores the page saved last time; passing true lets the network-shares
                        // page (index 2) preselect the share used most recently.
                        prepareFragment(lastSelectedMediaType, true);
                        fragmentShown = true;
                    }
                }

                // updateBackground reads the current queue item from service, so it must come
                // after the binder is stored.
                updateBackground();

                // serviceRef is a weak reference to the service object and can be empty, hence the
                // check before each use.
                if (service.serviceRef.get() != null) {
                    service.serviceRef.get().reopenUsbOnUserReturn("SSPA");
                }

                // Opens a file or handles a login link that launched the activity, or the URI that
                // onNewIntent postponed while unbound. checkStartArguments clears the intent
                // afterwards, so a later rebind does not open it again.
                checkStartArguments();

                // The chain of startup prompts is built once per instance; it comes after binding
                // because its library-folders check reads the service.
                if (!startupChecksDone) {
                    showStartupDialogs();
                    startupChecksDone = true;
                }

                if (viewMissing)
                    Progress.appendErrorLog("Reached end");
            } catch (Exception ex) {
                Progress.logE("SSPA onServiceConnected", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the binder and the token lets onResume, which binds only when serviceToken
            // is null, bind again on the next resume.
            try {
                service = null;
                if (serviceToken != null) {
                    AppUtils.unbindPlaybackService(serviceToken, "SSPA onServiceDisconnected");
                    serviceToken = null;
                }
            } catch (Exception ex) {
                Progress.logE("onServiceDisconnected", ex);
            }
        }
    };
    /**
     * Token returned by AppUtils.bindPlaybackService. Non-null means a bind is outstanding; it is
     * released in onStop, onDestroy or onServiceDisconnected.
     */
    private AppUtils.ServiceToken serviceToken;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; onActivityResult uses it to delay the log export.
     */
    public final Handler handler = new Handler();

    /**
     * Search and share intents are handled first and return. Any other intent falls through to its
     * data URI, which is handled at once when the service is bound and kept in pendingUri
     * otherwise.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            try {
                if (intent.getAction() != null) {
                    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                        String query = intent.getStringExtra(SearchManager.QUERY);
                        // Search queries are saved as recent suggestions under the authority from
                        // AppConfig.listener.getSuggestionsAuthority(). Search and send intents never fall
                        // through to the data-URI handling below.
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, AppConfig.listener.getSuggestionsAuthority(), 1);
                        // Mode 1 in the constructor above is
                        // SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES, so only the query
                        // is stored and the second display line is passed as null.
                        suggestions.saveRecentQuery(query, null);

                        return;
                    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                        // Only plain-text shares are read; other MIME types are ignored, but they
                        // still return before the data-URI handling.
                        String type = intent.getType();
                        if ("text/plain".equals(type)) {
                            String fullString = intent.getStringExtra(Intent.EXTRA_TEXT);

                            if (fullString != null && fullString.contains("https://tidal.com")) {
                                Progress.appendVerboseLog("Received text from TIDAL!");
                                // Everything from the first occurrence of the link onward is kept,
                                // so leading words are dropped and trailing ones stay. Example:
                                // the text "Listen to this " followed by a mix link whose last
                                // path part is "abc" gives pos 15, and "abc" is what ends up in
                                // the set.
                                int pos = fullString.indexOf("https://tidal.com");
                                if (pos >= 0) {
                                    String url = fullString.substring(pos);

                                    // Store this
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(this);

                                    if (url.startsWith("https://tidal.com/mix/")) {
                                        SharedPreferences.Editor edit = prefs.edit();
                                        // A copy is edited because SharedPreferences forbids
                                        // changing the set returned by getStringSet; being a set,
                                        // it also makes a repeated share of the same mix a no-op.
                                        Set<String> myHistoryTemp = new HashSet<>(prefs.getStringSet("ExtraTIDALMixes", new HashSet<>()));
                                        myHistoryTemp.add(url.substring("https://tidal.com/mix/".length()));
                                        edit.putStringSet("ExtraTIDALMixes", myHistoryTemp);
                                        edit.apply();
                                        Progress.showMessage("Added TIDAL mix to My Imported Mixes");
                                    }
                                }
                            }
                        }

                        return;
                    }
                }

                // Reached only for intents that are neither search nor send.
                Uri uri = intent.getData();
                if (uri != null) {
                    if (service != null) {
                        // A login redirect carries the authorization code in its "code" query
                        // parameter. The code goes to the service's login handler together with
                        // the state and callback stored through setTidalState and
                        // setTidalCallback, and the login page is then popped off the back stack.
                        if (uri.toString().startsWith("https://www.vendor.example/tidal/?code")) {
                            String code = uri.getQueryParameter("code");
                            if (service != null) {
                                service.getTidalDatabase().handleLoginCode(code, m_tidalState, m_tidalCallback);
                                getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            //Prompt user to open this file
                            String uriString = null;

                            if (uri.getScheme() != null && uri.getScheme().contentEquals("file"))
                            {
                                openFile(uri.getPath());
                            }
                            else if (uri.getScheme() != null && uri.getScheme().contentEquals("content"))
                            {
                                uriString = uri.toString();
                                Progress.appendVerboseLog("Content URI in onNewIntent " + uriString);
                                if (uriString.contains("/storage/emulated/0")) {
                                    String filePath = uriString.substring(uriString.indexOf("/storage/emulated/0"));
                                    uriString = URLDecoder.decode(filePath, "UTF-8");
                                } else if (uriString.contains("/storage/")) {
                                    String filePath = uriString.substring(uriString.indexOf("/storage/"));
                                    uriString = URLDecoder.decode(filePath, "UTF-8");
                                } else if (uriString.contains("@media")) {
                                    Progress.appendVerboseLog("Media database item " + uriString);
                                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                    if (cursor != null) {
                                        try {
                                            cursor.moveToFirst();
                                            uriString = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                        } finally {
                                            cursor.close();
                                        }
                                    }
                                }

                                // If none of the patterns matched, uriString still holds the whole
                                // content URI and is passed to openFile unchanged; a null DATA
                                // value is skipped.
                                if (uriString != null && uriString.length() > 0)
                                    openFile(uriString);
                            } else {
                                Progress.appendVerboseLog("onNewIntent " + uri);
                                openFile(uri.toString());
                            }
                        }
                    } else {
                        Progress.appendLog("Postponing m_uriFromNewIntent " + pendingUri);
                        pendingUri = uri;
                    }
                }
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(this, "in onNewIntent", ex, true);
            }
        }
    }

    /**
     * Paints the page background from the current track's artwork palette. With a current item
     * that has track info and a model, the palette is read on a new thread and the colours are
     * applied on the UI thread; without one, the background is set directly on the calling thread.
     * In the first case "ColouredBackground2" picks a gradient ("0"), plain black ("2") or dark
     * grey (any other value); in the second case only "1" gives dark grey and every other value
     * gives black.
     */
    private void updateBackground() {
        final MediaQueue.QueueItem item = service.getCurrentItem();
        if (item != null && item.trackInfo != null && item.model != null) {
            Thread metaThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // back ground art
                        View layout = findViewById(ResourceIds.backgroundLayout);
                        if (layout != null) {
                            // Artwork cached for this title and album is preferred; otherwise the
                            // shared art cache is used. The loading flag later decides between
                            // dark grey and black when no usable colour is found.
                            OneImageCache oneCache = AppUtils.findDefaultCache(item.trackInfo.getTitle(), item.trackInfo.getAlbum());

                            androidx.palette.graphics.Palette palette = null;
                            boolean loading = true;
                            if (oneCache != null) {
                                loading = oneCache.loading;
                                palette = oneCache.getPalette();
                            } else {
                                OneImageCache cache = AppUtils.getArtCache(ScreenSlidePagerActivity.this);
                                palette = cache.getPalette();
                                loading = cache.loading;
                            }

                            // No UI work is posted when the chosen cache has no palette yet, so
                            // the background keeps its current look.
                            if (palette != null) {
                                final androidx.palette.graphics.Palette paletteFinal = palette;
                                final boolean loadingFinal = loading;
                                runOnUiThread(new Runnable() { // so that we can do UI stuff
                                    public void run() {
                                        try {
                                            String bg = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.this).getString("ColouredBackground2", "0");
                                            if (bg.contentEquals("0")) {
                                                androidx.palette.graphics.Palette.Swatch vibrant = paletteFinal.getVibrantSwatch();
                                                androidx.palette.graphics.Palette.Swatch darkVibrant = paletteFinal.getDarkVibrantSwatch();
                                                androidx.palette.graphics.Palette.Swatch lightVibrant = paletteFinal.getLightVibrantSwatch();

                                                androidx.palette.graphics.Palette.Swatch muted = paletteFinal.getMutedSwatch();
                                                androidx.palette.graphics.Palette.Swatch darkMuted = paletteFinal.getDarkMutedSwatch();
                                                androidx.palette.graphics.Palette.Swatch lightMuted = paletteFinal.getLightMutedSwatch();

                                                // Cleared first, so the gradient or solid colour set
                                                // below replaces any earlier background.
                                                layout.setBackgroundColor(Color.TRANSPARENT);
                                                int bottomColour = 0;
                                                // The base colour is the first swatch found among
                                                // vibrant, dark muted and light muted. With none of
                                                // them, the background becomes dark grey while
                                                // artwork is still loading and black once it has
                                                // loaded.
                                                if (vibrant != null) {
                                                    bottomColour = vibrant.getRgb();
                                                } else if (darkMuted != null) {
                                                    bottomColour = darkMuted.getRgb();
                                                } else if (lightMuted != null) {
                                                    bottomColour = lightMuted.getRgb();
                                                } else {
                                                    if (loadingFinal) {
                                                        // Color.rgb(32, 33, 37) is the opaque colour
                                                        // 0xFF202125, the dark grey also used in the other
                                                        // branches.
                                                        layout.setBackgroundColor(Color.rgb(32, 33, 37));
                                                        return;
                                                    } else {
                                                        layout.setBackgroundColor(Color.BLACK);
                                                        return;
                                                    }
                                                }

                                                // both gradient colours get their alpha lowered
                                                int[] colorArray = new int[2];
                                                // Subtracting 0x78000000 from an opaque colour
                                                // lowers only the alpha byte. Example: 0xFF3366CC
                                                // becomes 0x873366CC, alpha 0x87 = 135 of 255, about
                                                // 53 percent. The colour channels stay untouched
                                                // because the subtraction cannot borrow from them
                                                // when alpha starts at 0xFF.
                                                colorArray[0] = bottomColour - 0x78000000;
                                                // The second gradient colour is the first of dark
                                                // vibrant, light vibrant and muted; with none of
                                                // them, the background is the base colour alone.
                                                if (darkVibrant != null) {
                                                    colorArray[1] = darkVibrant.getRgb() - 0x78000000;
                                                } else if (lightVibrant != null) {
                                                    colorArray[1] = lightVibrant.getRgb() - 0x78000000;
                                                } else if (muted != null) {
                                                    colorArray[1] = muted.getRgb() - 0x78000000;
                                                } else {
                                                    // Set to main colour
                                                    layout.setBackgroundColor(bottomColour);
                                                    return;
                                                }

                                                // Darkens the second colour by scaling its HSV value
                                                // to 70 percent, so a value of 0.8 becomes 0.56
                                                // while hue and saturation stay the same.
                                                float[] hsv = new float[3];
                                                Color.colorToHSV(colorArray[1], hsv);
                                                hsv[2] = (float) (hsv[2] * 0.7); // value component
                                                colorArray[1] = Color.HSVToColor(hsv);

                                                // TL_BR runs the gradient from the base colour at
                                                // the top left to the darkened second colour at the
                                                // bottom right; a zero corner radius keeps the
                                                // corners square.
                                                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colorArray);
                                                gradient.setCornerRadius(0f);
                                                layout.setBackgroundDrawable(gradient);
                                            } else if (bg.contentEquals("2")) {
                                                layout.setBackgroundColor(Color.BLACK);
                                            } else {
                                                layout.setBackgroundColor(Color.rgb(32, 33, 37));
                                            }
                                        } catch (Exception ex) {
                                            Progress.logE("uithread handleMessage getting album art SSPA!", ex);
                                        }
                                    }
                                });
                            }
                        } else {
                            Progress.appendVerboseLog("SSPA: Couldn't find view!");
                        }
                    } catch (Exception ex) {
                        Progress.logE("uithread handleMessage getting album art SSPA!", ex);
                    }
                }
            });

            metaThread.start();
        } else {
            // Without a current item there is no artwork to load, so the fallback colour is set
            // immediately.
            try {
                View layout = findViewById(ResourceIds.backgroundLayout);
                if (layout != null) {
                    String bg = PreferenceManager.getDefaultSharedPreferences(ScreenSlidePagerActivity.this).getString("ColouredBackground2", "0");
                    if (bg.contentEquals("1"))
                        layout.setBackgroundColor(Color.rgb(32, 33, 37));
                    else
                        layout.setBackgroundColor(Color.BLACK);
                }
            } catch (Exception ex) {
                Logger.logError("Exception in setting bg color");
            }
        }
    }

    /**
     * To prepare Intent.ACTION_VIEW we need to give permission to app to access our file
     *
     */
    private void prepareFileProvider() {
        try {
            // The mailto ACTION_SENDTO intent only finds the installed mail apps. Each of them is
            // granted read access to the log file's content URI, so a log attached to a mail can
            // be opened by that app.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            final File filePath = new File(MediaPlaybackService.getStorageFile(this), "UAPP.txt");

            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths,
            // and the catch below logs it.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", filePath);
            for (final ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception ex) {
            Progress.logE("prepareFileProvider", ex);
        }
    }

    /**
     * Makes page i_index current. Without a service it only saves the index, and the page appears
     * later when onServiceConnected calls this method with the saved value; with a service it
     * builds the arguments, shows the page and saves the index.
     */
    private void prepareFragment(int i_index, boolean i_selectNetworkShare) {
        try {
            if (service == null) {
                Progress.appendErrorLog("SSPA: m_service == null!");
                saveLastSelectedMediaType(i_index);
                return;
            }

            // -1, the value before anything was loaded, is clamped to 0, the library page.
            if (i_index < 0)
                i_index = 0;

            Bundle args = new Bundle();
            // Preselects the share whose host equals "LastUsedNetworkShare". The loop keeps going
            // after a match, so with duplicate hosts the last one wins: hosts [a, b, a] and last
            // share "a" give selectShare = 2. Without a match the bundle stays empty, and
            // showFragmentByIndex then sets no arguments.
            if (i_index == 2 && i_selectNetworkShare) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(ScreenSlidePagerActivity.this);
                if (prefs.contains("LastUsedNetworkShare")) {
                    String lastShare = prefs.getString("LastUsedNetworkShare", "");

                    // Get network shares
                    ArrayList<NetworkShareConfig> nsis = SambaShareProvider.loadNetworkShares(ScreenSlidePagerActivity.this);

                    // Find it
                    for (int i = 0; i < nsis.size(); i++) {
                        if (nsis.get(i).host.contentEquals(lastShare)) {
                            args.putInt("selectShare", i);
                        }
                    }
                } else {
                    Logger.logVerbose("Did not find LastUsedNetworkShare");
                }
            }

            // Arguments go through a field because showFragmentByIndex is also called on its own,
            // for example by the login callback in createFragmentForIndex. It takes the bundle and
            // clears the field, so arguments cannot leak into a later page.
            m_nextFragmentArgs = args;
            showFragmentByIndex(i_index);

            // Saved after the page is shown, and saved even when showFragmentByIndex returned
            // early because no fragment could be built for the index.
            saveLastSelectedMediaType(i_index);
        } catch (Exception ex) {
            Logger.logError("EXCEPTION in prepareFragmentByIndex! " + ex);
        }
    }

    /**
     * Sets the data display mode, being as a grid of images or textual list
     *
     * @param i that describes the display mode
     */
    public static void setViewMode(int i) {
        // Static, so the preferences are reached through m_activity; it must be called while an
        // instance is live. The value goes to "Grid", which getViewMode reads with default 1.
        final SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(m_activity);
        final SharedPreferences.Editor edit = p.edit();

        try {
            edit.putInt("Grid", i);
            edit.apply();
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in setDataDisplayType! " + ex);
        }
    }

    /**
     * onSlide adjusts the card only while the sheet moves, so a sheet that is already expanded,
     * for example on return to the activity, needs the card hidden here directly.
     */
    void hideMiniPlayerIfExpanded() {
        View bottomSheet = findViewById(ResourceIds.bottomSheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            if (miniPlayerCard != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                miniPlayerCard.setAlpha(0);
                miniPlayerCard.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Writes false only when the key is absent, so a value the user chose is kept.
     */
    private void setDefaultAlbumYear() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        if (!prefs.contains("ShowAlbumYear")) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("ShowAlbumYear", false);
            edit.apply();
        }
    }

    /**
     * Gets the data display mode, being as a grid of images or textual list
     *
     * @param i_context used to get the preferences
     */
    public static int getViewMode(Context i_context) {
        try {
            final SharedPreferences p = PreferenceManager
                    .getDefaultSharedPreferences(i_context);
            // Falls back to 1 both when "Grid" was never written and when reading fails.
            return p.getInt("Grid", 1);
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in getDataDisplayType! " + ex + ", i_context = " + i_context);
            return 1;
        }
    }

    /**
     * Returns the "embeddedart" folder inside the app cache directory, creating it when needed. It
     * returns null when the context is null, when the cache directory does not exist or when the
     * folder cannot be created; continueStartup calls it only so that the folder exists.
     */
    static File getEmbeddedArtCacheDir(Context i_context) {
        if (i_context == null)
            return null;

        File cacheDir = i_context.getCacheDir();
        if (cacheDir.exists()) {
            cacheDir = new File(cacheDir, "embeddedart");
            if (!cacheDir.exists()) {
                if (cacheDir.mkdir()) {
                    Logger.logVerbose("Created embeddedArtCacheDir");
                } else {
                    Progress.appendErrorLog("Failed to create embeddedArtCacheDir");
                    cacheDir = null;
                }
            }
        } else {
            Progress.appendErrorLog("cacheDir did not exist");
            cacheDir = null;
        }

        return cacheDir;
    }

    /**
     * Defaults to true, so the alphabet indexer shows until the user turns it off.
     */
    static boolean isAlphabetIndexEnabled(Context i_context) {
        final SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(i_context);
        return p.getBoolean("ShowAlphabetIndexer", true);
    }

    /**
     * Returns a Configuration orientation constant such as ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    static int getOrientation(Activity i_activity) {
        return i_activity.getResources().getConfiguration().orientation;
    }

    /**
     * Checks if we have storage permissions
     *
     * @param i_context that provided the context.
     * @return true if yes, false if no
     */
    public static boolean hasStoragePermission(Context i_context) {
        boolean hasWritePermission = (ContextCompat.checkSelfPermission(i_context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        // READ_EXTERNAL_STORAGE is checked first; from Android 13 a grant of READ_MEDIA_AUDIO is
        // accepted in its place.
        if (!hasWritePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hasWritePermission = (ContextCompat.checkSelfPermission(i_context,
                        Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
            }
        }

        return hasWritePermission;
    }

    public boolean wasRestored() {
        return restored;
    }

    /**
     * Second half of startup, entered from checkCrashAndStart, from the answers to its
     * queued-crash question and from showUpdateDialog. It sets up caches and the file provider and
     * may end the activity for an urgent note. It applies the locale and window flags before
     * setContentView so the layout is inflated with them, then wires the toolbar, drawer,
     * preferences listener and bottom controls, and finally binds the service if onResume asked
     * for it.
     */
    void continueStartup(Bundle savedInstanceState) {
        try {
            SafFileEntry.clearCaches();

            prepareFileProvider();

            getEmbeddedArtCacheDir(this);

            // The display size is only logged here; setUpBottomButtons stores it.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            Progress.appendLog("SSPA oncreate w = " + w + ", h = " + h);

        } catch (Exception ex) {
            Progress.appendLog("SSPA oncreate");
        }

        // Without the global listener nothing later in startup can run, so the whole process is
        // ended rather than just this activity.
        if (AppConfig.listener == null) {
            Progress.appendErrorLog("Global was null, exiting!");
            System.exit(0);
        }

        // Must be set before anything reads wasRestored.
        restored = savedInstanceState != null;

        m_activity = this;

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Looks up the app's own package. A failure leaves pInfo null and ends the activity below,
        // since the note checks compare against its versionCode.
        PackageInfo pInfo = null;
        try {
            PackageManager pManager = this.getPackageManager();
            String pName = this.getPackageName();
            pInfo = pManager.getPackageInfo(pName, 0);
        } catch (Exception ex) {
        }

        if (pInfo == null) {
            Progress.appendLog("SSPA onCreate2");
            finish();
            return;
        }

        // Check for urgent messages
        if (prefs.contains("ShowUrgentNotes")
                && prefs.contains("ShowUrgentNotesForMinVersionCode")
                && prefs.contains("ShowUrgentNotesForMaxVersionCode")
                && prefs.contains("ShowUrgentNotesForMinAndroidVersion")
                && prefs.contains("ShowUrgentNotesForMaxAndroidVersion")) {
            // All five keys must exist before the note is considered, so the getInt defaults below
            // are never used.
            final String message = prefs.getString("ShowUrgentNotes", "");

            int minVersionCode = prefs.getInt("ShowUrgentNotesForMinVersionCode", 0);
            int maxVersionCode = prefs.getInt("ShowUrgentNotesForMaxVersionCode", 100000);

            int minAndroidVersion = prefs.getInt("ShowUrgentNotesForMinAndroidVersion", 0);
            int maxAndroidVersion = prefs.getInt("ShowUrgentNotesForMaxAndroidVersion", 100000);

            // Both ranges include their ends. Example: versionCode 500 with limits 400 and 600, on
            // SDK 33 with limits 26 and 34, shows the note; versionCode 601 does not.
            if (pInfo.versionCode >= minVersionCode && pInfo.versionCode <= maxVersionCode && Build.VERSION.SDK_INT >= minAndroidVersion && Build.VERSION.SDK_INT <= maxAndroidVersion) {
                Intent intent = new Intent(getApplicationContext(), UrgentMessageViewer.class);
                intent.putExtra("Msg", message);
                startActivity(intent);

                // The viewer is started, the main thread sleeps one second, and then this activity
                // finishes and returns, so none of the remaining startup runs.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                finish();
                return;
            }
        }

        // At most one of the three notes is checked per start, in the order important, ask-update,
        // plain info, chosen only by which key exists. A present but non-matching important note
        // therefore keeps the other two from being tried.
        try {
            // Check for important messages
            if (prefs.contains("ShowImportantNotes")) {
                showImportantNotes(prefs, pInfo);
            } else if (prefs.contains("ShowInfoAskUpdate")) {
                showInfoAskUpdate(prefs, pInfo);
            } else if (prefs.contains("ShowInfoNoUpdate")) {
                showInfoNoUpdate(prefs, pInfo);
            }
        } catch (Exception ex) {
            Progress.logE("Info", ex);
        }

        try {
            // On four model-name prefixes running Android 13 or later, PlaySilence is written
            // false at every start, replacing whatever the user set.
            if (Build.MODEL.startsWith("Pixel 6") ||
                    Build.MODEL.startsWith("Pixel 7") ||
                    Build.MODEL.startsWith("Pixel 8") ||
                    Build.MODEL.startsWith("Pixel Fold")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("PlaySilence", false);
                    edit.apply();
                    Progress.appendErrorLog("Pixel fix");
                }
            }

            // Applied before setContentView, so the layout and strings are inflated with the
            // forced locale.
            if (prefs.getBoolean("ForceEnglish", false)) {
                Locale locale = Locale.ENGLISH;
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Error in forcing English");
        }

        // Runs after the English override, so when both are active this locale is the one left in
        // place.
        if (AppConfig.forceRussianLocale) {
            try {
                Locale locale;
                locale = new Locale("ru", "RU");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            } catch (Exception ex) {
                Progress.appendErrorLog("Error in forcing Russian");
            }
        }

        // Full screen
        if (prefs.getBoolean("HideNotificationBar", false))
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AudioServer.associateName("Main");

        // The window flags and locale above must be in place before the layout is inflated here.
        setContentView(LayoutIds.activityMain);

        // Without a toolbar, drawerToggle stays null; setAtRootLevel and setUpBottomButtons check
        // for that.
        Toolbar myToolbar = (Toolbar) findViewById(ResourceIds.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            // Get a support ActionBar corresponding to this toolbar
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            myToolbar.setOverflowIcon(getResources().getDrawable(DrawableIds.overflowIcon));

            DrawerLayout drawerLayout = (DrawerLayout) findViewById(ResourceIds.drawerLayout);
            // ActionBarDrawerToggle ties together the proper interactions
            // between the sliding drawer and the action bar app icon
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolbar, StringResources.drawerOpen, StringResources.drawerClose);
            // The toggle must be registered as a drawer listener and synced so its icon tracks the
            // drawer's open state from the start.
            drawerLayout.addDrawerListener(drawerToggle);

            drawerToggle.syncState();

            // With the drawer indicator disabled, the toolbar's navigation button runs this
            // listener instead of opening the drawer, so it acts as Up by popping the back stack.
            // The back-stack listener below disables the indicator whenever entries exist.
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!ScreenSlidePagerActivity.this.isFinishing())
                            getSupportFragmentManager().popBackStack();
                    } catch (Exception ex) {
                        Progress.logE("onClick actionBarDrawerToggle", ex);
                    }
                }
            });
        }
        AppConfig.listener.attachActivity(this);

        // Create a disk cache for loading images
        new InitDiskCacheTask().execute();

        AudioPlayer.setupFirstTimeDriver(prefs);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Registered so closeAllActivities can finish it with the rest; onDestroy removes it
        // again.
        AppConfig.activities.add(this);
        Progress.setMainActivity(this);

        // Change to the desired orientation
        applyOrientation(prefs);

        NavigationView navigationView = (NavigationView) findViewById(ResourceIds.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The decoder entry is dropped when animations are off or on one device type;
        // onNavigationItemSelected tests AppConfig.animationsEnabled again before acting on it.
        if ((!AppConfig.animationsEnabled) || AppConfig.listener.getDeviceType() == ProductType.DeviceType.FLUVIUS)
            navigationView.getMenu().removeItem(ResourceIds.navDecoder);

        // Removes the drawer entries the user switched off in preferences.
        filterNavigationMenu(navigationView.getMenu());

        // Loaded before the service is bound, so onServiceConnected restores the right page.
        loadLastSelectedMediaType();
        setDefaultAlbumYear();

        AlbumBrowserFragment.initDefaultPreferences(this);
        // For most keys the listener only records a timestamp or flag and leaves the reaction to
        // applyPendingPrefChanges on the next bind or resume; ScreenAlwaysOn and FileSorting are
        // applied at once. Any exception, such as a non-numeric FileSorting value, is caught and
        // logged here.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                try {
                    if (s.contentEquals("ScreenAlwaysOn")) {
                        applyScreenAlwaysOn();
                    } else if (s.contentEquals("NrOfColumnsInGrid")) {
                        columnsChangedAt = System.currentTimeMillis();
                        columnsChanged = true;
                    } else if (s.contentEquals("FileSorting")) {
                        applyFileSorting(sharedPreferences);
                    } else if (s.contentEquals("HiresDriverFlags2")) {
                        hiResFlagsChangedAt = System.currentTimeMillis();
                    } else if (s.contentEquals("HiresDriverFormat")) {
                        hiResFormatChangedAt = System.currentTimeMillis();
                    } else if (s.contentEquals("AndroidDriverMethod")) {
                        androidDriverChangedAt = System.currentTimeMillis();
                    } else if (s.contentEquals("ShowAlbumYear")) {
                        albumYearChanged = true;
                        albumYearChangedAt = System.currentTimeMillis();
                    } else if (s.contentEquals("LibraryTabs")) {
                        libraryTabsChanged = true;
                        libraryTabsChangedAt = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    Progress.logE("onSharedPreferenceChanged", ex);
                }
            }
        };

        // Applied once at start, so the comparators and the keep-screen-on flag match the stored
        // preferences before any page is shown.
        applyFileSorting(prefs);
        applyScreenAlwaysOn();

        // Setup change listener
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Set listener to detect if the back stack is empty
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The hamburger icon shows only at the root; with entries on the back stack, the
                // navigation button works as Up.
                int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                drawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
            }
        });

        // On recreation with saved state the FragmentManager restores the old page, so
        // fragmentShown is set to keep onServiceConnected from replacing it. The exception is when
        // the previous instance returned Boolean true from onRetainCustomNonConfigurationInstance,
        // meaning it had not yet shown a page.
        if (savedInstanceState != null && (Boolean) getLastCustomNonConfigurationInstance() == null) {
            fragmentShown = true;
        }

        logNetworkState();
        setUpBottomButtons();
        // The bottom sheet callback is added only once, while the card has not been looked up yet.
        if (miniPlayerCard == null)
            setUpBottomPart();

        // onResume ran before startup got this far and postponed the bind, so the bind happens
        // now; the mini card is hidden in case the sheet was restored expanded.
        if (m_pendingBind) {
            m_pendingBind = false;
            serviceToken = AppUtils.bindPlaybackService(this, serviceConnection, "SSPA onResume");
            hideMiniPlayerIfExpanded();
        }

        // From here on, onResume binds the service itself.
        m_onCreateDone = true;
        Progress.appendLog("SSPA END onCreate");
    }

    /**
     * Builds imageCache on a background thread. The assignment, the cacheInitializing change and
     * notifyAll all happen under lock, so a waiter cannot see cacheInitializing false before
     * imageCache is set.
     */
    class InitDiskCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            synchronized (lock) {
                try {
                    imageCache = new BitmapDiskCache(ScreenSlidePagerActivity.this, "ImageCache", 1024 * 1024 * 100);
                } catch (Exception ex) {
                    Progress.logE("InitDiskCacheTask", ex);
                    imageCache = null;
                }

                // Cleared even when creation failed, so waiters do not block forever; in that case
                // they find imageCache null.
                cacheInitializing = false;
                lock.notifyAll();
            }
            return null;
        }
    }

    /**
     * True until InitDiskCacheTask has finished, whether it succeeded or not.
     */
    private boolean cacheInitializing = true;

    /**
     * Each call starts a new thread running OpenFileThread. The lock only covers starting the
     * thread, so two calls can open files at the same time.
     */
    public void openFile(String file) {
        synchronized (this) {
            Thread t = new Thread(new OpenFileThread(this, file));
            t.start();
        }
    }

    /**
     * Reopens the sheet only if it was expanded when the volume page was opened, then resets the
     * flag.
     */
    void expandSheet() {
        BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(ResourceIds.bottomSheet));
        if (sheetWasExpanded) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            sheetWasExpanded = false;
        }
    }

    /**
     * Before the service is bound, every key takes the default path. Once it is bound, media keys
     * are turned into ACTION_MEDIA_BUTTON broadcasts and consumed, and the volume keys may be
     * consumed to drive the service's own volume.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (service == null)
            return super.dispatchKeyEvent(event);

        try {
            // Key code 4 is KEYCODE_BACK, which is left out of the state log.
            if (event.getKeyCode() != 4)
                service.logState("dispatchKeyEvent: action = " + event.getAction() + ", keycode = " + event.getKeyCode());

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    // The event is sent as an explicit broadcast to MediaButtonIntentReceiver, so
                    // both down and up reach the receiver that handles hardware media buttons; the
                    // event is then consumed here.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // These keys are handled by the media button intent
                        // receiver.
                        Progress.appendErrorLog("HOOK DOWN " + event.getKeyCode());
                        {
                            Intent i = new Intent(this, MediaButtonIntentReceiver.class)
                                    .setAction(Intent.ACTION_MEDIA_BUTTON);
                            i.putExtra(Intent.EXTRA_KEY_EVENT, event);
                            sendBroadcast(i);
                        }
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // The volume key is taken over only when getOutputMode() is 3 or 5,
                        // getVolumeControlMode() > 0 and isVolumeRockerEnabled() all hold. Down
                        // calls decreaseVolume() and up calls increaseVolume(); both show the
                        // volume page on the left and are consumed. Otherwise the key adjusts the
                        // music stream as usual.
                        if (service.getOutputMode() == 3 || service.getOutputMode() == 5) {
                            if (service.getVolumeControlMode() > 0 && service.isVolumeRockerEnabled()) {
                                service.decreaseVolume();
                                showVolumeDialog(true);
                                return true;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (service.getOutputMode() == 3 || service.getOutputMode() == 5) {
                            if (service.getVolumeControlMode() > 0 && service.isVolumeRockerEnabled()) {
                                service.increaseVolume();
                                showVolumeDialog(true);
                                return true;
                            }
                        }
                        break;
                    default:
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Progress.appendErrorLog("HOOK UP " + event.getKeyCode());
                        {
                            Intent i = new Intent(this, MediaButtonIntentReceiver.class)
                                    .setAction(Intent.ACTION_MEDIA_BUTTON);
                            i.putExtra(Intent.EXTRA_KEY_EVENT, event);
                            sendBroadcast(i);
                        }
                        return true;
                    // The up event is consumed only in output mode 3 with the rocker enabled and a
                    // control mode above 0; otherwise, including in mode 5, it goes to the default
                    // handler.
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (service.getOutputMode() == 3 && service.isVolumeRockerEnabled()) {
                            if (service.getVolumeControlMode() > 0)
                                return true;
                        }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Exception in dispatchKeyEvent");
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads a whole text file and adds "\n" after every line, so a file holding "a", a newline and
     * "b" gives "a\nb\n" with or without a final newline in the file. An empty file gives "", a
     * missing file throws FileNotFoundException, and the reader is closed in every case.
     */
    String readFileText(String i_filename) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(i_filename));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    /**
     * Loads the last selected media type from the application settings
     */
    public void loadLastSelectedMediaType() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Default 0, the library page, when nothing was saved.
        lastSelectedMediaType = prefs.getInt("m_lastSelectedMediaType3", 0);
    }

    /**
     * State and callback for the browser login. They are stored through setTidalState and
     * setTidalCallback and handed to handleLoginCode when the redirect link arrives in onNewIntent
     * or checkStartArguments.
     */
    private String m_tidalState = "";
    private ActionListener m_tidalCallback = null;

    void setTidalCallback(ActionListener i_callback) {
        m_tidalCallback = i_callback;
    }

    /**
     * Restores the title of the selected page when a page reports it is back at its top level;
     * does nothing without a drawer toggle or when i_success is false.
     */
    public void setAtRootLevel(boolean i_success) {
        if (drawerToggle != null && i_success) {
            setTitleForIndex(lastSelectedMediaType);
        }
    }

    /**
     * Pushes one sort mode into the static comparators of the local file browser, the share
     * provider and share tracks, so all three sort alike. Example: "FileSorting" = "2" sets all
     * three to 2. A non-numeric value makes parseInt throw NumberFormatException.
     */
    void applyFileSorting(SharedPreferences prefs) {
        final String sorting = prefs.getString("FileSorting", "1");
        final int mode = Integer.parseInt(sorting);

        FileBrowserFragment.FileNameComparator.sortMode = mode;
        SambaShareProvider.NaturalOrderComparator.compareMode = mode;
        SambaTrack.FileNameComparator.sortMode = mode;
    }

    /**
     * Shows the fragment associated with the given media index
     *
     * @param i index of the media item
     */
    public void showFragmentByIndex(int i) {
        FragmentManager fm = getSupportFragmentManager();
        // The pending arguments are taken and cleared before the fragment is built, so a failed
        // build still drops them.
        Bundle nextArgs = m_nextFragmentArgs;
        m_nextFragmentArgs = null;
        Fragment fragment = createFragmentForIndex(i);
        // Null comes from indices without a page, from a missing service or library, or from index
        // 11 when the purchase dialog is shown instead.
        if (fragment == null) {
            Progress.appendErrorLog("setFragmentByIndex returned null, i_index = " + i);
            return;
        }
        // Arguments are set only when non-empty, so a fragment shown without prepareFragment keeps
        // any arguments it set itself.
        if (nextArgs != null && !nextArgs.isEmpty())
            fragment.setArguments(nextArgs);

        final ImageButton settingsImageButton = findViewById(ResourceIds.settingsImageButton);
        if (settingsImageButton != null)
        {
            // Page 7 gets its own settings icon; every other page gets the default one.
            if (i == 7) {
                settingsImageButton.setImageResource(DrawableIds.iconAlt);
            }
            else {
                settingsImageButton.setImageResource(DrawableIds.iconDefault);
            }
        }

        // These handler objects are new instances, separate from the fragment placed in the
        // container, and they receive the bottom-button presses for their page.
        if (i == 7)
            navigationListener = new TidalNavigator();
        else if (i == 0)
            navigationListener = new HomeFragment();
        else if (i == 3)
            navigationListener = new MainNavigationCallbacks();
        else if (i == 6)
            navigationListener = new VeltabexNavigator();
        else
            navigationListener = null;

        // Replaces the root page without adding to the back stack. commitAllowingStateLoss lets
        // this run after onSaveInstanceState, for example from a service callback, at the cost of
        // the change not being saved in that state.
        fm.beginTransaction().replace(ResourceIds.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    @SuppressLint("InlinedApi")
    void applyOrientation(SharedPreferences prefs) {
        // "1" gives portrait and "0" landscape. Any other number, including the default "13", and
        // any unparsable text give FULL_USER, which follows the sensor within the user's rotation
        // setting.
        String orientationString = prefs.getString("Orientation", "13");

        try {
            int iOrientation = Integer.parseInt(orientationString);
            if (iOrientation == 1)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (iOrientation == 0)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else // 13
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        } catch (Exception ex) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    void setTitleForIndex(int i_index) {
        try {
            // Indices 5, 11 and other unknown indices have no case, so the title is left as it
            // was.
            if (getSupportActionBar() != null) {
                switch (i_index) {
                    case -1:
                        getSupportActionBar().setTitle(StringResources.titleLibrary);
                        break;
                    case 0:
                        getSupportActionBar().setTitle(StringResources.titleLibrary);
                        break;
                    case 1:
                        getSupportActionBar().setTitle(StringResources.titleFileBrowser);
                        break;
                    case 2:
                        getSupportActionBar().setTitle(StringResources.titleNetworkShares);
                        break;
                    case 3:
                        getSupportActionBar().setTitle(StringResources.titleShoutcast);
                        break;
                    case 4:
                        getSupportActionBar().setTitle(StringResources.titleDlna);
                        break;
                    case 6:
                        getSupportActionBar().setTitle(StringResources.titleVeltabex);
                        break;
                    case 7:
                        getSupportActionBar().setTitle(StringResources.titleTidal);
                        break;
                    case 8:
                        getSupportActionBar().setTitle(StringResources.titleRadioStations);
                        break;
                }
            }
        } catch (Exception ex) {
            Progress.logE("setTitle", ex);
        }
    }

    /**
     * Wires every bottom button. A missing home button ends the method before any other button is
     * wired, and an exception in any step is logged and skips the rest.
     */
    void setUpBottomButtons() {
        if (drawerToggle != null)
            drawerToggle.syncState();

        try {
            // The display size is stored in the static screenWidth and screenHeight fields.
            DisplayMetrics dm = new DisplayMetrics();
            (this).getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            final View homeButton = findViewById(ResourceIds.homeImageButton);

            if (homeButton == null) {
                Progress.appendErrorLog("homeImageButton was not found!");
                return;
            }

            // A home press goes to the page handler first, then to a fragment implementing
            // PlaybackEventListener, and finally rebuilds the last page from scratch through
            // onHomeSelected.
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (navigationListener != null) {
                            navigationListener.onHomeButton();
                        } else {
                            Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);
                            if (fragment != null && PlaybackEventListener.class.isAssignableFrom(fragment.getClass()))
                                ((PlaybackEventListener) fragment).onHomeButton();
                            else if (lastSelectedMediaType >= 0)
                                onHomeSelected(lastSelectedMediaType);
                        }
                    } catch (Exception ex) {
                        Progress.logE("searchImageButton", ex);
                    }
                }
            });

            // A long press opens the drawer from the left edge.
            homeButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        DrawerLayout drawerLayout = (DrawerLayout) findViewById(ResourceIds.drawerLayout);
                        drawerLayout.openDrawer(Gravity.LEFT);
                    } catch (Exception ex) {
                        Progress.logE("long click home", ex);
                    }

                    return true;
                }
            });

            View queueImageButton = findViewById(ResourceIds.queueImageButton);
            queueImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        collapseBottomSheet();

                        // A queue that is already shown is not stacked a second time.
                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);
                        if (currentFragment instanceof TrackListFragment)
                            return;

                        Fragment queueFragment = new TrackListFragment();
                        // Pushed onto the back stack under "CurrentQueueFragment"; the empty
                        // transition string means no arguments are set on the fragment.
                        showFragment(queueFragment, "CurrentQueueFragment", null, "", true);
                    } catch (Exception ex) {
                        Progress.logE("queueImageButton", ex);
                    }
                }
            });
            queueImageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // ErrorReporter question dialogs call onFailure for the first button label
                        // passed and onReady for the second. So "yes" clears here and cancel does
                        // nothing.
                        ErrorReporter.askQuestionWithLinks(ScreenSlidePagerActivity.this, ScreenSlidePagerActivity.this.getString(StringResources.clearQueueQuestion),
                                ScreenSlidePagerActivity.this.getString(android.R.string.yes),
                                ScreenSlidePagerActivity.this.getString(android.R.string.cancel), new PlaybackListener() {
                                    @Override
                                    public void onReady() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        try {
                                            service.clearAndSaveQueue(true);
                                        } catch (Exception ex) {
                                            Progress.logE("long click queue2", ex);
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        Progress.logE("long click queue", ex);
                    }

                    return true;
                }
            });

            View searchImageButton = findViewById(ResourceIds.searchImageButton);
            // Search has no fallback of its own: without a page handler or a fragment implementing
            // PlaybackEventListener, nothing happens.
            searchImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (navigationListener != null) {
                            navigationListener.onSearchButton();
                        } else {
                            Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);

                            if (fragment != null && PlaybackEventListener.class.isAssignableFrom(fragment.getClass()))
                                ((PlaybackEventListener) fragment).onSearchButton();
                        }
                    } catch (Exception ex) {
                        Progress.logE("searchImageButton", ex);
                    }
                }
            });

            // A long press shows a one-item popup that clears search history. The item is
            // recognised by its title text, and clearHistory uses the same authority that
            // onNewIntent saves queries under.
            searchImageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public boolean onLongClick(View v) {
                    try {
                        PopupMenu myPopupMenu = new PopupMenu(m_activity, v);
                        myPopupMenu.getMenu().add(m_activity.getString(StringResources.clearSearchHistory)).setIcon(DrawableIds.iconClearHistory);

                        // MenuPopupHelper is used so the menu's icon can be forced to show.
                        MenuPopupHelper menuHelper = new MenuPopupHelper(m_activity, (MenuBuilder) myPopupMenu.getMenu(), v);
                        menuHelper.setForceShowIcon(true);
                        menuHelper.show();

                        myPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                try {
                                    if (menuItem.getTitle().toString().compareTo(m_activity.getString(StringResources.clearSearchHistory)) == 0) {
                                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(ScreenSlidePagerActivity.this, AppConfig.listener.getSuggestionsAuthority(), 1);
                                        suggestions.clearHistory();
                                    }
                                } catch (Exception ex) {
                                    ErrorReporter.showExceptionDialog(m_activity, "in showPopUpMenu ESDPlayListAdapter", ex, true);
                                }
                                return true;
                            }
                        });

                    } catch (Exception ex) {
                        Progress.logE("long click search", ex);
                    }

                    return true;
                }
            });

            // Volume adjustment button
            final ImageButton volumeButton = (ImageButton) findViewById(ResourceIds.volumeImageButton);
            // Toggles the volume page. When the volume page or one of the audio-effect pages is on
            // top, back is pressed; otherwise the sheet state is remembered, the sheet is
            // collapsed and the volume page is shown in its normal position.
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);
                        if (fragment instanceof VolumeFragment ||
                                fragment instanceof EqualizerFragment ||
                                fragment instanceof TenBandEqFragment ||
                                fragment instanceof MorphItFragment ||
                                fragment instanceof BalanceFragment ||
                                fragment instanceof AppContext ||
                                fragment instanceof MixerFragment)
                            onBackPressed();
                        else {
                            BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(ResourceIds.bottomSheet));
                            sheetWasExpanded = behavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
                            collapseBottomSheet();
                            showVolumeDialog(false);
                        }
                    } catch (Exception ex) {
                        Progress.logE("volumeImageButton", ex);
                    }
                }
            });

            // settings buttons
            final ImageButton settingsButton = (ImageButton) findViewById(ResourceIds.settingsImageButton);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (navigationListener != null) {
                            navigationListener.onSettingsButton();
                        } else {
                            Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);
                            // Pages deriving from TidalBaseFragment handle the settings button
                            // themselves; other pages open the app settings.
                            if (fragment instanceof TidalBaseFragment) {
                                ((PlaybackEventListener) fragment).onSettingsButton();
                            } else {
                                openSettings();
                            }
                        }
                    } catch (Exception ex) {
                        Progress.logE("settingsImageButton", ex);
                    }
                }
            });

        } catch (Exception ex) {
            String error = "setUpBottomButtons " + ex;
            Progress.appendErrorLog(error);
        }
    }

    /**
     * Fetches the mini card and hooks the sheet's callbacks, so the card fades out as the sheet
     * opens and the full view fades in.
     */
    void setUpBottomPart() {
        try {
            miniPlayerCard = ((CardView) findViewById(ResourceIds.miniPlayerCard));

            View bottomSheet = findViewById(ResourceIds.bottomSheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                // The sheet may already be expanded before any slide event, for example after
                // recreation, so the card is hidden up front in that case.
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    miniPlayerCard.setAlpha(0);
                    miniPlayerCard.setVisibility(View.INVISIBLE);
                }

                behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        try {
                            // Once the sheet is collapsed, the card is shown and the header
                            // hidden. While it is being dragged, the card is made visible and the
                            // lyrics button on the current-song page is refreshed.
                            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                                findViewById(ResourceIds.sheetHeader).setVisibility(View.INVISIBLE);
                                findViewById(ResourceIds.sheetContent).setVisibility(View.VISIBLE);
                                miniPlayerCard.setVisibility(View.VISIBLE);
                            } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                miniPlayerCard.setVisibility(View.VISIBLE);

                                CurrentSongFragment csf = (CurrentSongFragment) getSupportFragmentManager().findFragmentByTag("CurrentSongFragmentTag");
                                if (csf != null) {
                                    csf.updateLyricsButton();
                                }
                            }
                        } catch (Exception ex) {
                            Progress.logE("onStateChanged", ex);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                        try {
                            // The card fades four times as fast as the sheet opens: offset 0 gives
                            // alpha 1, 0.1 gives 0.6, and 0.25 or more gives 0. The alpha of the
                            // sheet's content and header follows the offset directly.
                            miniPlayerCard.setAlpha(Math.max(1.0f - 4.0f * slideOffset, 0));
                            findViewById(ResourceIds.sheetContent).setAlpha(slideOffset);
                            findViewById(ResourceIds.sheetHeader).setAlpha(slideOffset);

                            // At alpha 0 the card is also made INVISIBLE, so it no longer receives
                            // touches.
                            if (miniPlayerCard.getAlpha() == 0.0f)
                                miniPlayerCard.setVisibility(View.INVISIBLE);
                            else
                                miniPlayerCard.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            Progress.logE("onSlide", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            String error = "setUpBottomPart " + ex;
            Progress.appendErrorLog(error);
        }
    }

    /**
     * Checks if we should show a What's New in the current version and shows it
     * if necessary
     */
    public void showStartupDialogs() {
        // Builds a queue of startup prompts, adding each one only when its condition holds, then
        // links them with setNext and starts the first.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        Vector<ChainedActivityHelper> helpers = new Vector<ChainedActivityHelper>();

        PackageInfo pInfo = null;
        try {
            PackageManager pManager = this.getPackageManager();
            String pName = this.getPackageName();
            pInfo = pManager.getPackageInfo(pName, 0);
            // What's-new is offered while "FirstTimeUse" plus the version name is unset or true,
            // only on the ORIGINAL device type and only if release notes are enabled; this method
            // never writes that key.
            Boolean firstTime = prefs.getBoolean("FirstTimeUse" + pInfo.versionName, true);
            if (firstTime)
            {
                boolean showReleaseNotes = prefs.getBoolean("ShowReleaseNotes", true);
                if (AppConfig.listener.getDeviceType() == ProductType.DeviceType.ORIGINAL && showReleaseNotes)
                    helpers.add(new WhatsNewDialog(this));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Progress.appendErrorLog("NameNotFoundException! " + ex.getMessage());
        }

        // One plus 3 warning?
        final String model = Build.MODEL;
        // A warning for one phone make on Android N and later, shown while its preference is true.
        if (model.startsWith("ONEPLUS") && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && prefs.getBoolean("OnePlus3Warning", true)) {
            helpers.add(new OnePlusWarningAction(this));
        }

        // Hi-res driver info is offered when the driver method is 1, the hi-res driver is
        // supported and the user has not turned the prompt off.
        if (AudioPlayer.getDriverMethod(prefs, this) == 1 && AudioPlayer.supportsHiResDriver() && prefs.getBoolean("DisplayHiResInfo", true)) {
            helpers.add(new HiResInfoPrompt(this));
        }

        if (AppConfig.listener.isEnabled())
            helpers.add(new ProUpgradePrompt(this));

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // A one-shot request: 1 queues the background warning, 2 queues the restriction dialog,
        // and other positive values queue nothing. The key is removed once read, so each request
        // is acted on once.
        int backgroundResponse = prefs.getInt("AskTurnOffBatteryOptimisation", 0);
        boolean askedAboutWhitelisting = false;
        if (backgroundResponse > 0) {
            if (backgroundResponse == 1) {
                helpers.add(new BackgroundWarning(this));
                askedAboutWhitelisting = true;
            } else if (backgroundResponse == 2) {
                helpers.add(new BackgroundRestrictionDialog(this, true));
            }

            SharedPreferences.Editor ed = prefs.edit();
            ed.remove("AskTurnOffBatteryOptimisation");
            ed.apply();
        }

        // From Android P, a background-restricted app gets the warning when it was not queued just
        // above and more than 12 * 3600 * 1000 = 43,200,000 ms (12 hours) have passed since
        // "BackgroundRestrictionWarning". A missing stamp counts as 0, so the first check shows
        // the warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            if (!askedAboutWhitelisting && am != null) {
                if (am.isBackgroundRestricted()) {
                    Progress.appendVerboseLog("App is background restricted!");
                    long lastWhitelistDialogTime = prefs.getLong("BackgroundRestrictionWarning", 0);
                    if (System.currentTimeMillis() - lastWhitelistDialogTime > 12 * 3600 * 1000)
                        helpers.add(new BackgroundWarning(this));
                }
            }

        // The Android 11 note is added while its flag is true; a device check in the service can
        // add one more warning after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (prefs.getBoolean("Android11Warning", true))
                helpers.add(new Android11WarningPrompt(this));
        }

        if (MediaPlaybackService.isPixel6a()) {
            if (prefs.getBoolean("Pixel6aWarning", true))
                helpers.add(new Pixel6aWarningDialog(this));
        }

        // The library folder prompt needs all of these: scoped storage on Android R or later, a
        // bound service with a library, the library page selected, no forcing to non-scoped
        // storage, and a library with folders and storage access, while the folders dialog is not
        // already open.
        if (MediaPlaybackService.isScopedStorage()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && service != null && service.getLibrary() != null && lastSelectedMediaType == 0 && !this.isForceNonScopedStorage()) {
                if (service.getLibrary().hasFolders() && service.getLibrary().hasStorageAccess() && !LibraryFoldersDialog.isActive)
                    helpers.add(new LibraryFoldersAction(this));
            }
        }

        if (helpers.size() > 0) {
            // Example with three prompts A, B and C: A.next = B, B.next = C, then A.onRelease()
            // starts the chain. With no prompts nothing runs.
            for (int i = 0; i < helpers.size() - 1; i++)
                helpers.get(i).setNext(helpers.get(i + 1));

            helpers.get(0).onRelease();
        }
    }

    boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // A connecting network counts as connected; a missing ConnectivityManager gives false.
            isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
        return isConnected;
    }

    void logNetworkState() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            if (connManager != null) {
                // Each network type is logged only when the platform reports an entry for it.
                NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null) {
                    Progress.appendLog("WiFi connected = " + wifi.isConnected());
                }
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null) {
                    Progress.appendLog("Mobile connected = " + mobile.isConnected());
                }
                NetworkInfo ethernet = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (ethernet != null) {
                    Progress.appendLog("Ethernet connected = " + ethernet.isConnected());
                }

                NetworkInfo an = connManager.getActiveNetworkInfo();
                if (an != null) {
                    Progress.appendLog("Active = " + an.getTypeName() + ", type = " + an.getType() + ", detailed state = " + an.getDetailedState());
                }
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in logWifiOrMobileConnected " + ex);
        }
    }

    void startVersionCheck(Bundle savedInstanceState) {
        // The version check runs only with a network; its callback receives the saved state.
        if (isNetworkConnected()) {
            StorageFileUtils.checkMinimalAppVersion(new VersionCheckCallback(this, savedInstanceState));
        }
    }

    /**
     * Time of the last no-DAC dialog, static so a new instance does not show the dialog again
     * right away.
     */
    static long m_lastNoDacDialogTime = 0;

    public void showNoDacDialog(final String filePath) {
        // Calls within 3000 ms of the last shown dialog are dropped: a dialog at t = 0 blocks a
        // call at t = 2000 but not one at t = 3500. The stamp is set before the UI step, so a call
        // that finds the activity finishing still starts a new window.
        if (System.currentTimeMillis() - m_lastNoDacDialogTime < 3000) // prevent
            return;
        m_lastNoDacDialogTime = System.currentTimeMillis();

        // Callable from any thread; the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }

                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(ScreenSlidePagerActivity.this);
                View view = layoutInflaterAndroid.inflate(LayoutIds.dialogNoDac, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(ScreenSlidePagerActivity.this);

                alertDialogBuilderUserInput.setTitle(ScreenSlidePagerActivity.this.getString(StringResources.warningTitle));
                alertDialogBuilderUserInput.setView(view);

                final AlertDialog ad = alertDialogBuilderUserInput.create();

                Button convertButton = (Button) view.findViewById(ResourceIds.dialogOkButton);
                final RadioButton radioConvert = (RadioButton) view.findViewById(ResourceIds.firstOptionRadio);
                final RadioButton radioCancel = (RadioButton) view.findViewById(ResourceIds.secondOptionRadio);
                final RadioButton radioPlay = (RadioButton) view.findViewById(ResourceIds.thirdOptionRadio);

                // if button is clicked, close the custom dialog
                convertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ad.dismiss();
                            // Three options: show the path text and then the play-through
                            // question, go straight to that question, or enable
                            // play-through-Android at once and call startPlayback() when the info is
                            // closed.
                            if (radioConvert.isChecked()) {
                                ErrorReporter.showTextBlockWithCallback(ScreenSlidePagerActivity.this, getString(StringResources.noUsbDacInfoTitle), filePath, new ActionListener() {

                                    @Override
                                    public void onAction() {
                                        showPlayThroughAndroidDialog();
                                    }
                                });
                            } else if (radioCancel.isChecked()) {
                                showPlayThroughAndroidDialog();
                            } else if (radioPlay.isChecked()) {
                                AudioPlayer.savePlayAndroid(PreferenceManager
                                        .getDefaultSharedPreferences(m_activity), true);
                                ErrorReporter.showTextBlockWithCallback(ScreenSlidePagerActivity.this, getString(StringResources.infoTitle),
                                        getString(StringResources.playThroughAndroidEnabled), new ActionListener() {

                                            @Override
                                            public void onAction() {
                                                if (service != null)
                                                    service.startPlayback();
                                            }
                                        });
                            }
                        } catch (Exception ex) {
                            Progress.appendErrorLog("Exception in showNoUSBDACDialogs" + ex);
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.this, "in showNoUSBDACDialogs", ex, true);
                        }
                    }
                });
                ad.show();
            }
        });

    }

    /**
     * When the first option is checked and the service is bound, play-through-Android is enabled
     * and startPlayback() is called. Without a service, nothing changes.
     */
    public void showPlayThroughAndroidDialog() {
        // Must run on the UI thread; in this class it is called from click handlers of the no-DAC
        // dialog and from its info callback.
        if (isFinishing()) {
            return;
        }

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(ScreenSlidePagerActivity.this);
        View view = layoutInflaterAndroid.inflate(LayoutIds.dialogPlayThrough, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(ScreenSlidePagerActivity.this);

        alertDialogBuilderUserInput.setView(view);

        final AlertDialog ad = alertDialogBuilderUserInput.create();

        Button convertButton = (Button) view.findViewById(ResourceIds.dialogOkButton);
        final RadioButton radioConvert = (RadioButton) view.findViewById(ResourceIds.firstOptionRadio);

        // if button is clicked, close the custom dialog
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ad.dismiss();
                    final SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(m_activity);
                    // Only the first option acts; any other choice just closes the dialog.
                    if (radioConvert.isChecked()) {
                        if (service != null) {
                            AudioPlayer.savePlayAndroid(prefs, true);
                            service.startPlayback();
                        }
                    }
                } catch (Exception ex) {
                    Progress.appendErrorLog("Exception in showPlayThroughAndroidDialog" + ex);
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.this, "in showPlayThroughAndroidDialog", ex, true);
                }
            }
        });
        ad.show();
    }

    /**
     * Sleep timer dialog. Two seek bars set hours and minutes, the text shows a duration, and the
     * action button starts or stops the timer depending on service.getIdleStartTime() at the
     * moment of the click.
     */
    void showSleepTimerDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(ScreenSlidePagerActivity.this);
        View view = layoutInflaterAndroid.inflate(LayoutIds.dialogSleepTimer, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(ScreenSlidePagerActivity.this);

        alertDialogBuilderUserInput.setTitle(ScreenSlidePagerActivity.this.getString(StringResources.sleepTimerTitle));

        alertDialogBuilderUserInput.setView(view);
        final AlertDialog ad = alertDialogBuilderUserInput.create();

        final Button actionButton = (Button) view.findViewById(ResourceIds.sleepTimerActionButton);
        Button cancelButton = (Button) view.findViewById(ResourceIds.sleepTimerCancelButton);
        final TextView secondsTextBox = (TextView) view.findViewById(ResourceIds.sleepTimerText);
        final SeekBar hoursSeekBox = (SeekBar) view.findViewById(ResourceIds.sleepTimerHoursSeekBar);
        final SeekBar minutesSeekBox = (SeekBar) view.findViewById(ResourceIds.sleepTimerMinutesSeekBar);

        final CheckBox finishTrackCheckBox = (CheckBox) view.findViewById(ResourceIds.sleepTimerFinishTrackCheckBox);

        // A non-zero service.getIdleStartTime() is how this dialog tells that a sleep timer is running.
        // The listeners below ask again on every change rather than reusing this snapshot.
        // Requires service to be non-null.
        final long alreadyRunning = service.getIdleStartTime();

        boolean runningState = (alreadyRunning != 0);

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The saved value is a count of minutes, split into the two bars: 90 gives 1 hour and 30
        // minutes, and 45 gives 0 and 45. A value of zero or less leaves the bars at their layout
        // defaults.
        if (prefs.contains("LastSleepTimerMinutes")) {
            long lastSeconds = prefs.getLong("LastSleepTimerMinutes", 30);
            if (lastSeconds > 0) {
                long hours = lastSeconds / 60;
                long minutes = lastSeconds - 60 * hours;
                hoursSeekBox.setProgress((int) hours);
                minutesSeekBox.setProgress((int) minutes);
            }
        }

        if (prefs.contains("SleepTimerFinishTrack")) {
            finishTrackCheckBox.setChecked(prefs.getBoolean("SleepTimerFinishTrack", false));
        }

        // With a timer running, the button is labelled stop and the text shows the current time
        // minus the start time in whole seconds, so 125000 ms gives 125 seconds. A start time in
        // the future leaves the text unchanged.
        if (runningState) {
            actionButton.setText(StringResources.stopSleepTimer);

            long difference = System.currentTimeMillis() - alreadyRunning;
            if (difference > 0) {
                String durationString = AppUtils.formatDurationHms(this, difference / 1000);
                secondsTextBox.setText(ScreenSlidePagerActivity.this.getString(StringResources.sleepTimerRemaining) + " " + durationString);
            }
        } else {
            long hours = hoursSeekBox.getProgress();
            long minutes = minutesSeekBox.getProgress();

            // With no timer running, the text shows the duration set on the bars: 1 hour and 30
            // minutes give 1800 + 3600 = 5400 seconds.
            long durationSeconds = minutes * 60 + hours * 3600;
            String durationString = AppUtils.formatDurationHms(this, durationSeconds);
            secondsTextBox.setText(ScreenSlidePagerActivity.this.getString(StringResources.sleepTimerRemaining) + " " + durationString);
        }

        hoursSeekBox.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int i, boolean b) {
                // While a timer runs, moving the bars leaves the text alone.
                long runningDuration = service.getIdleStartTime();
                if (runningDuration == 0) {
                    long minutes = minutesSeekBox.getProgress();
                    long durationSeconds = minutes * 60 + i * 3600;
                    String durationString = AppUtils.formatDurationHms(ScreenSlidePagerActivity.this, durationSeconds);
                    secondsTextBox.setText(ScreenSlidePagerActivity.this.getString(StringResources.sleepTimerRemaining) + " " + durationString);
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }
        });

        minutesSeekBox.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int i, boolean b) {
                long runningDuration = service.getIdleStartTime();
                if (runningDuration == 0) {
                    long hours = hoursSeekBox.getProgress();
                    long durationSeconds = i * 60 + hours * 3600;
                    String durationString = AppUtils.formatDurationHms(ScreenSlidePagerActivity.this, durationSeconds);
                    secondsTextBox.setText(ScreenSlidePagerActivity.this.getString(StringResources.sleepTimerRemaining) + " " + durationString);
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }
        });

        // if button is clicked, close the custom dialog
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The running state is read again at click time rather than taken from the
                    // snapshot.
                    boolean runningState = (service.getIdleStartTime() != 0);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("SleepTimerFinishTrack", finishTrackCheckBox.isChecked());
                    // Stopping keeps the dialog open, switches the label to start and shows the
                    // bars' duration again.
                    if (runningState) {
                        if (service != null) {
                            service.cancelIdleTimer();
                            actionButton.setText(StringResources.startSleepTimer);
                            long hours = hoursSeekBox.getProgress();
                            long minutes = minutesSeekBox.getProgress();
                            long durationSeconds = minutes * 60 + hours * 3600;
                            String durationString = AppUtils.formatDurationHms(ScreenSlidePagerActivity.this, durationSeconds);
                            secondsTextBox.setText(ScreenSlidePagerActivity.this.getString(StringResources.sleepTimerRemaining) + " " + durationString);
                        } else
                            Progress.appendErrorLog("m_service was null in onClick showSleepTimerDialog");
                    } else {
                        // Total minutes = minutes + 60 * hours, so 1 hour and 30 minutes give 90.
                        // With both bars at zero, nothing starts and the dialog stays open.
                        int totalMinutes = minutesSeekBox.getProgress() + hoursSeekBox.getProgress() * 60;

                        if (totalMinutes > 0) {
                            ad.dismiss();

                            edit.putLong("LastSleepTimerMinutes", totalMinutes);
                            edit.apply();

                            if (service != null)
                                service.startSleepTimer(totalMinutes);
                            else
                                Progress.appendErrorLog("m_service was null in onClick showSleepTimerDialog");
                        }
                    }

                    edit.apply();

                } catch (Exception ex) {
                    String error = "Exception in askLogin Google " + ex;
                    Progress.appendErrorLog(error);
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.this, "in showSleepTimerDialog", ex, true);
                }
            }
        });

        // Cancel saves only the finish-track checkbox and leaves any running timer as it is.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("SleepTimerFinishTrack", finishTrackCheckBox.isChecked());
                edit.apply();

                ad.dismiss();
            }
        });

        ad.show();
    }

    /**
     * Shows the volume page, or refreshes it if it is on top already. i_onLeft is true for volume
     * keys and false for the button; the key path obeys "ShowVolumeDialogOnVolumeRocker", the
     * button path does not.
     */
    public void showVolumeDialog(final boolean i_onLeft) {
        Fragment existingFragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragmentContainer);
        if (existingFragment instanceof VolumeFragment) {
            VolumeFragment vf = (VolumeFragment) existingFragment;
            vf.refreshVolumeUi();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean onLeft = prefs.getBoolean("ShowVolumeDialogOnVolumeRocker", true);
        if (i_onLeft && !onLeft)
            return;

        // The button path stored the sheet state before collapsing it; the key path stores it here
        // so that back can reopen the sheet.
        if (i_onLeft) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(ResourceIds.bottomSheet));
            sheetWasExpanded = (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED);

        }

        VolumeFragment fxFragment = new VolumeFragment(service, i_onLeft);

        // Pushed onto the back stack under "FxFragment"; showFragment collapses the sheet first.
        showFragment(fxFragment, "FxFragment", null, null, true);
    }

    /**
     * Method that will get called when user clicks on an item of the navigation drawer
     *
     * @param item that can be clicked
     * @return a boolean
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer items that map to page indices go through onHomeSelected, which clears the back
        // stack first; the other items open a page on top, show a dialog or run an action. Nothing
        // happens without the service. The drawer is closed afterwards, except after exit and when
        // UPnP is already running, which both return early.
        try {
            if (service == null) {
                ErrorReporter.showShortToast(this, "Internal error in onNavigationItemSelected!");
                return false;
            }

            int id = item.getItemId();

            if (id == ResourceIds.navLibrary) {
                onHomeSelected(0);
            } else if (id == ResourceIds.navFileBrowser) {
                onHomeSelected(1);
            } else if (id == ResourceIds.navNetworkShares) {
                onHomeSelected(2);
            } else if (id == ResourceIds.navShoutcast) {
                onHomeSelected(3);
            } else if (id == ResourceIds.navDlna) {
                onHomeSelected(4);
            } else if (id == ResourceIds.navVeltabex) {
                onHomeSelected(6);
            } else if (id == ResourceIds.navTidal) {
                onHomeSelected(7);
            } else if (id == ResourceIds.navRadioStations) {
                onHomeSelected(8);
            } else if (id == ResourceIds.navDropbox) {
                onHomeSelected(11);
            } else if (id == ResourceIds.navPlaylists) {
                // popBackStack with no name and flag 1 (POP_BACK_STACK_INCLUSIVE) clears the whole
                // back stack, so the playlist page becomes the root.
                getSupportFragmentManager().popBackStack(null, 1);
                // The arguments ask for a title and an editable list; showFragment with false adds
                // no back-stack entry.
                AlbumPlayListFragment playListFragment = new AlbumPlayListFragment(service.getLibrary(), false, "UAPPPlayListFragment");
                Bundle bundle = new Bundle();
                bundle.putInt("ModelNr", 8);
                bundle.putBoolean("SetTitle", true);
                bundle.putBoolean("EditablePlayList", true);
                playListFragment.setArguments(bundle);

                showFragment(playListFragment, "Playlists", false);
            } else if (id == ResourceIds.navClearQueue) {
                service.clearAndSaveQueue(true);
            } else if (id == ResourceIds.navDecoder && AppConfig.animationsEnabled) {
                try {
                    if (service.getAudioServer() != null) {
                        OutputDevice output = service.getAudioServer().getCurrentOutputDevice();
                        if (output != null) {
                            // A one-element array carries a result out of isDecoderPurchaseNeeded,
                            // and that result is then passed to showMqaDialog.
                            boolean[] gotMqa = new boolean[]{false};
                            MiniPlayerFragment.isDecoderPurchaseNeeded(output, this, gotMqa);
                            MiniPlayerFragment.showMqaDialog(gotMqa[0], this, (MediaPlaybackService) service.getServiceRef().get(), false);
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(m_activity, "in askDecoderPurchase", ex, true);
                }
            } else if (id == ResourceIds.navSleepTimer) {
                showSleepTimerDialog();
            } else if (id == ResourceIds.navUpnpService) {
                // A UPnP service that is already running is not started twice.
                if (service.getServiceRef().get().getUPnPService() != null &&
                        service.getServiceRef().get().getUPnPService().isStarted()) {
                    ErrorReporter.showShortToast(this, "UPnP service already running!");
                    return true;
                }

                service.startUPnP();
            } else if (id == ResourceIds.navSettings) {
                // The service is told it is unbound before the settings activity opens, as in
                // openSettings.
                if (service != null && service.serviceRef.get() != null) {
                    service.serviceRef.get().markUnbound();
                }

                Intent intent = new Intent(this, PrefsActivity.class);
                startActivity(intent);
            } else if (id == ResourceIds.navNetworkDebug) {
                NetworkSpeedFragment fragment = new NetworkSpeedFragment();
                showFragment(fragment, "NetworkDebugFragment", true);
            } else if (id == ResourceIds.navCast) {
                if (service != null) {
                    CastEntrySelectorFragment fragment = new CastEntrySelectorFragment();
                    fragment.show(getSupportFragmentManager(), "CastEntrySelectorFragment");
                }
            } else if (id == ResourceIds.navSendLog) {
                // Under the dialog convention noted at the queue button, the first button (OK)
                // runs onFailure. Without scoped storage the log is mailed at once. With scoped
                // storage, a second question offers mail (first button, onFailure) or saving to a
                // file (second button, onReady).
                ErrorReporter.askQuestionWithLinks(this, getString(StringResources.sendLogQuestion),
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel),
                        new PlaybackListener() {
                            @Override
                            public void onReady() {
                            }

                            @Override
                            public void onFailure() {
                                try {

                                    if (!MediaPlaybackService.isScopedStorage()) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            MediaPlaybackService.addLogFileToEmailIntent(ScreenSlidePagerActivity.this, intent);
                                            intent.putExtra(Intent.EXTRA_SUBJECT, "Log file");

                                            startActivity(Intent.createChooser(intent, "Send email..."));
                                        } catch (Exception ex) {
                                            Progress.logE("", ex);
                                        }
                                    } else {
                                        ErrorReporter.askQuestionWithLinks(ScreenSlidePagerActivity.this, ScreenSlidePagerActivity.this.getString(StringResources.exportLogQuestion),
                                                ScreenSlidePagerActivity.this.getString(StringResources.sendByEmail),
                                                ScreenSlidePagerActivity.this.getString(StringResources.saveToFile),
                                                new PlaybackListener() {
                                                    @Override
                                                    public void onReady() {
                                                        try {
                                                            // The saved document defaults to the name
                                                            // "UAPP.txt"; onActivityResult writes the log into
                                                            // it.
                                                            Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                                                            // Filter to only show results that can be "opened", such as a
                                                            // file (as opposed to a list of contacts or timezones)
                                                            exportIntent.addCategory(Intent.CATEGORY_OPENABLE);

                                                            // Create a file with the requested MIME type.
                                                            exportIntent.setType("text/plain");
                                                            exportIntent.putExtra(Intent.EXTRA_TITLE, "UAPP.txt");

                                                            startActivityForResult(exportIntent, EXPORT_LOG_FILE_CODE);
                                                        } catch (Exception ex) {
                                                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.this, "in action_send_log", ex, true);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                                            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            MediaPlaybackService.addLogFileToEmailIntent(ScreenSlidePagerActivity.this, intent);
                                                            intent.putExtra(Intent.EXTRA_SUBJECT, "Log file");

                                                            startActivity(Intent.createChooser(intent, "Send email..."));
                                                        } catch (Exception ex) {
                                                            Progress.logE("", ex);
                                                        }
                                                    }
                                                });
                                    }
                                } catch (Exception ex) {
                                    Progress.logE("action_send_log", ex);
                                }
                            }
                        });
            } else if (id == ResourceIds.navInfo) {
                AboutFragment infoFragment = new AboutFragment();

                showFragment(infoFragment, "Info", true);
            } else if (id == ResourceIds.navExit) {
                // Exits without closing the drawer, since the activity finishes.
                closeAllActivities();
                return true;
            }

            DrawerLayout drawer = (DrawerLayout) findViewById(ResourceIds.drawerLayout);
            if (drawer != null)
                drawer.closeDrawer(GravityCompat.START);

            return true;
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(this, "in onNavigationItemSelected", ex, true);
            return false;
        }
    }

    /**
     * Puts i_fragment in the container and adds a back-stack entry named i_name when i_replace is
     * true. When something was shown before, both the old and the new fragment fade over 150 ms.
     * executePendingTransactions runs the commit at once, so the new fragment is attached when
     * this method returns.
     */
    public void showFragment(Fragment i_fragment, String i_name, boolean i_replace) {
        collapseBottomSheet();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(ResourceIds.fragmentContainer);
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(ResourceIds.fragmentContainer, i_fragment);

        if (i_replace)
            ft.addToBackStack(i_name);

        if (fragment != null) {
            Transition transition = new Fade();
            transition.setDuration(150);
            fragment.setExitTransition(transition);

            transition = new Fade();
            transition.setDuration(150);
            i_fragment.setEnterTransition(transition);
        }

        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    void setTidalState(String i_state) {
        m_tidalState = i_state;
    }

    /**
     * Does the same as the settings drawer item, for callers outside the drawer.
     */
    public void openSettings() {
        if (service != null && service.serviceRef.get() != null) {
            service.serviceRef.get().markUnbound();
        }

        Intent intent = new Intent(this, PrefsActivity.class);
        startActivity(intent);

    }

    /**
     * Asks whether to send the native crash report, except during a fixed range of days in the
     * year, when it returns at once. Calendar.MONTH counts from 0, hence the + 1. Sending reports
     * a synthetic RuntimeException through ACRA; checkCrashAndStart attached the native trace and
     * locale to the reporter as custom data beforehand.
     */
    void onStartupChecked(final Bundle i_savedInstanceState) {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH);
        int month = now.get(Calendar.MONTH) + 1;
        if ((month == 6 && day >= 24) || (month == 7 && day <= 2))
            return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(this.getString(StringResources.dialogTitle));
        alertDialog.setMessage(this.getString(StringResources.sendNativeCrashReportQuestion));
        alertDialog.setPositiveButton(StringResources.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    RuntimeException ex = new RuntimeException("Crash in native code");
                    ACRA.getErrorReporter().handleException(ex);
                    dialog.dismiss();
                } catch (Exception e) {
                    try {
                        Progress.logE("askToSendNativeCrashReport", e);
                    } catch (Exception f) {
                        Progress.logE("askToSendNativeCrashReport2", f);
                    }
                }
            }
        });
        alertDialog.setNegativeButton(StringResources.noThanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Saves the last selected data mode in the application settings
     */
    public void saveLastSelectedMediaType(int i_value) {
        // The static field and the stored value change together, so a recreated activity reads the
        // same page.
        lastSelectedMediaType = i_value;
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("m_lastSelectedMediaType3", lastSelectedMediaType);
        edit.apply();
    }

    /**
     * Both buttons go on with continueStartup, the update button after opening the store page, so
     * startup proceeds whichever one is chosen.
     */
    void showUpdateDialog(final Bundle i_savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(this.getString(StringResources.dialogTitle));
        alertDialog.setMessage(this.getString(StringResources.upgradeQuestion));
        alertDialog.setPositiveButton(StringResources.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Uri uri = Uri.parse("market://details?id=com.talridex.usbaudioplayerpro");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                continueStartup(i_savedInstanceState);
            }
        });
        alertDialog.setNegativeButton(StringResources.noThanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                continueStartup(i_savedInstanceState);
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Preference that makes library setup ignore scoped storage even on Android R and later.
     */
    boolean isForceNonScopedStorage() {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(this);
        return p.getBoolean("ForceNonScopedStorage", false);
    }

    /**
     * True when the app has direct access to all files, so that folders can be picked by path.
     */
    boolean hasFolderAccess() {
        return Environment.isExternalStorageManager();
    }

    /**
     * Runs after the permission dialog. Below Android 13 both read and write access are required;
     * from 13 the media or read grant alone is enough. When the check passes, startup resumes in
     * checkCrashAndStart; otherwise a dialog that cannot be cancelled explains the need, and its
     * OK ends the process.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        if (requestCode == STORAGE_PERMISSION_CODE) {

            boolean hasWritePermission = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (hasStoragePermission(this) && (hasWritePermission || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                // Startup resumes with a null saved state, since this callback has none to pass.
                checkCrashAndStart(null);
            } else {
                // Inform user and exit
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                SpannableString centeredText = new SpannableString(getString(StringResources.storagePermissionRequired));
                TextView tv = new TextView(this);
                // These padding values are in pixels, not dp.
                tv.setPadding(16, 12, 5, 5);
                tv.setText(centeredText);
                tv.setTextColor(Color.rgb(255, 255, 255));

                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                alertDialog.setView(tv);
                alertDialog.setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // System.exit ends the whole process, services included.
                        System.exit(0);
                    }
                });

                // Prevent close
                alertDialog.setCancelable(false);

                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Three gates run before startup: an installer check that may show a message and finish, an
     * exit when a USB device attachment started the app but auto-start is off, and the storage
     * permission request. checkCrashAndStart runs only when none of them stops the launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                if (!AppConfig.listener.isEnabled() && AppConfig.listener.getDeviceType() != ProductType.DeviceType.FLUVIUS) {
                    // Checks the installer recorded for the package named here; only when it
                    // equals the given installer is the message shown and the activity finished
                    // after a one-second sleep.
                    String installer = pm.getInstallerPackageName("com.talridex.usbaudioplayerpro");
                    if (installer != null && installer.contentEquals("com.sec.android.easyMover")) {
                        Intent intent = new Intent(getApplicationContext(), MessageViewer.class);
                        intent.putExtra("Msg", 21);
                        startActivity(intent);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }

                        finish();
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            Progress.logE("PM failed", ex);
        }

        try {
            Intent intent = getIntent();
            // A launch caused by a USB device attachment ends here when
            // "AutoStartOnUSBDACAttachment" is false; the default of true lets it through.
            if (intent != null && intent.getAction() != null && intent.getAction().contentEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (!prefs.getBoolean("AutoStartOnUSBDACAttachment", true)) {
                    Progress.appendVerboseLog("Prevented auto-start!");
                    finish();
                    return;
                } else {
                    Progress.appendVerboseLog("App started because of USB DAC attachment");
                }
            }

        } catch (Exception ex) {
            Progress.logE("AutoStart", ex);
        }

        // Runtime permissions exist from Android M. When a request goes out, onCreate returns and
        // startup resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                requestStoragePermissions()) {
            return;
        }

        checkCrashAndStart(savedInstanceState);
    }

    /**
     * Returns true when a request was issued, and false when every needed permission is already
     * granted.
     */
    private boolean requestStoragePermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        // Android 13 and later ask for READ_MEDIA_AUDIO; earlier versions ask for read and write
        // external storage. Only the missing ones are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (String perm : MEDIA_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(perm);
            }
        } else {
            for (String perm : STORAGE_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                    permissionsNeeded.add(perm);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), STORAGE_PERMISSION_CODE);
            return true;
        }
        return false;
    }

    /**
     * Looks for crash traces before startup. A native crash log over 2 MB is deleted; a smaller
     * non-empty one is attached to the crash reporter and, once its text was read, deleted and
     * followed by a version check. Then, if the queue was being loaded when the app last stopped,
     * the user is asked whether to delete the queue, and startup continues from the answer.
     */
    @SuppressLint("InlinedApi")
    void checkCrashAndStart(Bundle savedInstanceState) {
        try {
            // Without a storage directory the method returns, and continueStartup is not called
            // from here.
            File nfDir = MediaPlaybackService.getStorageFile(this);
            if (nfDir == null)
                return;

            String nativeFileName = nfDir.getAbsolutePath() + "/NativeCrashLog.txt";
            File nativeFile = new File(nativeFileName);

            if (nativeFile.exists()) {
                // 1024 * 1024 * 2 = 2,097,152 bytes. A larger file is deleted unread, and startup
                // continues at once, skipping the queue check below.
                if (nativeFile.length() > 1024 * 1024 * 2) { // 2 MB
                    Progress.appendErrorLog("Native crash file was too big, deleting!");
                    nativeFile.delete();

                    continueStartup(savedInstanceState);
                    return;
                }

                if (nativeFile.length() > 0) {
                    String nativeTrace = null;
                    try {
                        nativeTrace = readFileText(nativeFileName);
                        ACRA.getErrorReporter().putCustomData("Native trace", nativeTrace);
                        try {
                            Locale locale = getResources().getConfiguration().locale;
                            ACRA.getErrorReporter().putCustomData("Locale", locale.getCountry() + ", " + locale.getLanguage());
                        } catch (Exception ex) {
                        }
                    } catch (OutOfMemoryError err) {
                        // A file too large for memory is caught separately; nativeTrace stays
                        // null, so the file is kept.
                        Progress.appendErrorLog("OutOfMemoryError while reading native crash file");
                    } catch (Exception ex) {
                        Progress.logE("in send native crash", ex);
                    }

                    // The file is deleted only after its text has reached the reporter; startup
                    // still continues below.
                    if (nativeTrace != null && nativeTrace.length() > 0) {
                        nativeFile.delete();
                        startVersionCheck(savedInstanceState);
                    }
                }
            }

            // Semi crash file?
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            try {
                // "LastTimeStart" and "LoadingQueue" both present mark a run that ended while the
                // queue was loading. A start recorded as "StartedWithoutActivity" skips the
                // question.
                if (prefs.contains("LastTimeStart") && prefs.contains("LoadingQueue")) {
                    boolean startedSpecifically = prefs.getBoolean("StartedWithoutActivity", false);

                    Progress.appendLog("Crashed in loading queue?");

                    if (!startedSpecifically) {
                        // Crashed while loading the queue?
                        ErrorReporter.askQuestionWithLinks(this, getString(StringResources.loadingQueueCrashQuestion),
                                getString(StringResources.deleteQueue), getString(StringResources.keepQueue),
                                new PlaybackListener() {
                                    @Override
                                    public void onReady() {
                                        // Keep the queue (second button).
                                        continueStartup(savedInstanceState);
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Delete the queue (first button): removes PlayQueue.xml
                                        // from the app directory, then continues startup.
                                        try {
                                            File file = new File(MediaPlaybackService.getUappDirectory(ScreenSlidePagerActivity.this), "PlayQueue.xml");
                                            file.delete();

                                            continueStartup(savedInstanceState);
                                        } catch (Exception ex) {
                                            Progress.logE("DeleteQueue", ex);
                                        }
                                    }
                                });

                        // The marker is removed right away, so the question appears once even if
                        // the user never answers it.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.remove("LoadingQueue");
                        edit.apply();
                        // Returns here so that continueStartup runs only from an answer.
                        return;
                    }
                }
            } catch (Exception ex) {
                Progress.logE("LastTimeStart", ex);
            }

            continueStartup(savedInstanceState);
        } catch (Exception ex2) {
            Progress.logE("onCreate2", ex2);
        }
    }

    @Override
    public void onDestroy() {
        Progress.appendLog("onDestroy SSPA");

        // m_activity is the static handle used by setViewMode and the dialogs, and it is
        // null from here on.
        m_activity = null;
        Progress.setMainActivity(null);
        AppConfig.activities.remove(this);

        // Releases the bind if onStop did not already do so.
        if (serviceToken != null) {
            AppUtils.unbindPlaybackService(serviceToken, "SSPA onDestroy");
            serviceToken = null;
        }

        AudioServer.removeTidFromLogStack();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Called when we return to the application from another activity
     */
    @Override
    public void onResume() {
        // Binds when no bind is outstanding and startup has finished. On Android M and later it
        // binds only with storage access and otherwise leaves the bind to the permission flow.
        // Before startup completes, it only asks continueStartup to bind.
        super.onResume();
        resumed = true;

        try {
            if (serviceToken == null) {
                if (m_onCreateDone) {
                    if (hasStoragePermission(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        serviceToken = AppUtils.bindPlaybackService(this, serviceConnection, "SSPA onResume");
                        Progress.appendVerboseLog("bound in onResume");
                    }
                } else
                    m_pendingBind = true;
            }

            // The USB device is reopened on each return; onUserLeaveHint closes it when nothing is
            // playing.
            if (service != null && service.serviceRef.get() != null) {
                service.serviceRef.get().reopenUsbOnUserReturn("Resume");
            }
        } catch (Exception ex) {
            Progress.logE("onResume reopen USB", ex);
        }

        // Preference changes made while away are handled here, once the service is known.
        if (service != null && service.serviceRef.get() != null) {
            applyPendingPrefChanges();
        }

        hideMiniPlayerIfExpanded();
    }

    /**
     * Acts on preference changes stamped by prefsListener. Each stamp that is set leads to a
     * warning or a refresh and is then reset, so a change is handled once; both onServiceConnected
     * and onResume call this.
     */
    private void applyPendingPrefChanges() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        if (hiResFlagsChangedAt > 0 && hiResFlagsChangedAt - System.currentTimeMillis() < 30000) {
            if (AudioPlayer.supportsHiResDriver()) {
                // Warns when flags outside the defaults are set. Example: stored flags 0b0111 and
                // default flags 0b0011 give 0b0111 & ~0b0011 = 0b0100, which is non-zero, so the
                // warning shows; flags made only of default bits give 0 and no warning.
                int driverFlags = AudioPlayer.readHiresFlagsPref(p) & ~AudioPlayer.getDefaultHiResFlags();
                if (driverFlags != 0) {
                    ErrorReporter.showTextBlock(m_activity, getString(StringResources.warningTitle), getString(StringResources.hiResDriverFlagsChanged));
                }
            }

            hiResFlagsChangedAt = 0;
        }

        if (hiResFormatChangedAt > 0 && hiResFormatChangedAt - System.currentTimeMillis() < 30000) {
            if (AudioPlayer.supportsHiResDriver()) {
                String hiResDriverFormat = p.getString("HiresDriverFormat", "0");
                // The format is read as hex with or without "0x": "0x20" and "20" both give 32 and
                // warn, while "0" gives 0 and does not. Non-hex text throws NumberFormatException.
                int hires = Integer.parseInt(hiResDriverFormat.startsWith("0x") ? hiResDriverFormat.substring(2) : hiResDriverFormat, 16);
                if (hires != 0) {
                    ErrorReporter.showTextBlock(m_activity, getString(StringResources.warningTitle), getString(StringResources.hiResDriverFormatChanged));
                }
            }

            hiResFormatChangedAt = 0;
        }

        if (androidDriverChangedAt > 0 && androidDriverChangedAt - System.currentTimeMillis() < 30000) {
            // A non-zero Android driver method warns only on devices without the hi-res driver.
            int androidMethod = Integer.parseInt(p.getString("AndroidDriverMethod", "0"));
            if (androidMethod != 0) {
                if (!AudioPlayer.supportsHiResDriver()) {
                    ErrorReporter.showTextBlock(m_activity, getString(StringResources.warningTitle), getString(StringResources.androidDriverMethodChanged));
                }
            }

            androidDriverChangedAt = 0;
        }

        if (libraryTabsChanged && libraryTabsChangedAt - System.currentTimeMillis() < 30000) {
            // Rebuilds the library page, clearing the back stack, so the changed tabs show.
            onHomeSelected(0);
            libraryTabsChanged = false;
            libraryTabsChangedAt = 0;
        }

        // Column and album-year changes get a fresh timestamp here, and their flags are cleared.
        if (columnsChanged) {
            columnsChangedAt = System.currentTimeMillis();
            columnsChanged = false;
        }

        if (albumYearChanged) {
            albumYearChangedAt = System.currentTimeMillis();
            albumYearChanged = false;
        }
    }

    /**
     * Opens the file or handles the link the activity was started with, using a URI postponed by
     * onNewIntent when the intent has none.
     */
    private void checkStartArguments() {
        try {
            if (service == null)
                return;

            Uri uri = getIntent().getData();
            if (uri == null && pendingUri != null) {
                uri = pendingUri;
                pendingUri = null;
            }

            if (uri != null && uri.toString().length() > 0) {
                // File URIs contribute their path and other schemes the whole URI string. Content
                // URIs are then reduced to a storage path, or for media-store items read from the
                // DATA column, as in onNewIntent.
                String uriString = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
                if (uriString.startsWith("content://")) {
                    Progress.appendLog("Content URI in checkStartArguments " + uriString);
                    if (uriString.contains("/storage/emulated/0")) {
                        uriString = URLDecoder.decode(uriString.substring(uriString.indexOf("/storage/emulated/0")), "UTF-8");
                    } else if (uriString.contains("/storage/")) {
                        uriString = URLDecoder.decode(uriString.substring(uriString.indexOf("/storage/")), "UTF-8");
                    } else if (uriString.contains("media")) {
                        Progress.appendVerboseLog("Media database item " + uriString);
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                cursor.moveToFirst();
                                uriString = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            } finally {
                                cursor.close();
                            }
                        }
                    }
                }

                // Login redirect: the code goes to the login handler, and the intent is replaced
                // by an empty one so the code is not used twice.
                if (uriString.startsWith("https://www.vendor.example/tidal/?code")) {
                    String code = uri.getQueryParameter("code");
                    if (service != null) {
                        service.getTidalDatabase().handleLoginCode(code, m_tidalState, m_tidalCallback);
                        getSupportFragmentManager().popBackStack();
                    } else {
                        Progress.appendVerboseLog("No service");
                    }
                    setIntent(new Intent());
                    return;
                }

                // Other links on the same host are left alone, and the intent is kept.
                if (uriString.startsWith("http://www.vendor.example/tidal/")
                        || uriString.startsWith("https://www.vendor.example/tidal/")) {
                    Logger.logVerbose("skip checkStartArguments");
                    return;
                }

                openFile(uriString);
                // Replacing the intent keeps the next onServiceConnected from opening the same
                // file again.
                setIntent(new Intent());
            }
        } catch (Exception ex) {
            Progress.logE("checkStartArguments", ex);
        }
    }

    /**
     * Returns Boolean true only when no page has been shown yet and the orientation preference is
     * a fixed number other than 13; continueStartup reads this to tell whether the recreated
     * activity still has to place its first page. An unparsable preference returns null.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // if we return a custom configuration,
        // this means that we already showed the first fragment
        if (!fragmentShown) {
            SharedPreferences p = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String orientationString = p.getString("Orientation", "13");
            try {
                int iOrientation = Integer.parseInt(orientationString);
                if (iOrientation != 13)
                {
                    Progress.appendVerboseLog("Setting onRetainCustomNonConfigurationInstance value");
                    return new Boolean(true);
                }
            } catch (Exception ex) {
            }

        }

        return null;
    }

    /**
     * Listens for the play-state and metadata broadcasts while the activity is started; only the
     * metadata one triggers work, a background refresh.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            // start listening for changes in the playback in the service
            IntentFilter f = new IntentFilter();
            f.addAction("com.talridex.usbaudioplayershared.playstatechanged");
            f.addAction("com.talridex.usbaudioplayershared.metachanged");
            registerReceiver(metaReceiver, f);
            receiverRegistered = true;
        } catch (Exception ex) {
            Progress.logE("in onStart ServiceFragment", ex);
        }
    }

    /**
     * If expanded, collapse the bottom sheet.
     */
    public void collapseBottomSheet() {
        // BottomSheetBehavior.from throws IllegalArgumentException when the view is not a child of
        // a CoordinatorLayout carrying a bottom-sheet behavior, so the sheet must be in the
        // layout.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(ResourceIds.bottomSheet));
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Progress.appendLog("SSPA onStop");
        try {
            // unbind service fragment / service
            if (serviceToken != null) {
                // The binder is cleared only together with the token. Once unbound, handlers see a
                // null service until onResume binds again.
                AppUtils.unbindPlaybackService(serviceToken, "SSPA onStop");
                serviceToken = null;
                service = null;
            }

            // unregister receiver
            if (metaReceiver != null && receiverRegistered)
            {
                unregisterReceiver(metaReceiver);
                receiverRegistered = false;
            }
        } catch (Exception ex) {
            Progress.appendErrorLog("Exception in onStop SSPA " + ex);
        }
    }

    /**
     * Chooses the library page. On Android R or later with scoped storage, and not forced off, the
     * view pager is used. Otherwise a library that needs folder setup and has storage access gets
     * the folder picker, and every other case gets the pager; a missing service or library gives
     * null.
     */
    public Fragment createDatabaseFragment(int i_bundle) {
        if (service == null || service.getLibrary() == null) {
            Progress.appendErrorLog("Returning null in createUAPPDatabaseViewPagerFragment, m_service = " + service);
            return null;
        }

        if (MediaPlaybackService.isScopedStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isForceNonScopedStorage()) {
            return new DatabaseViewPagerFragment();
        } else if (service.getLibrary().needsFolderSetup()) {
            if (service.getLibrary().hasStorageAccess()) {
                Progress.appendLog("new DirSelectionFragment");
                return new DirectorySelectionFragment();
            }
        } else {
            return new DatabaseViewPagerFragment();
        }

        return new DatabaseViewPagerFragment();
    }

    /**
     * Rebuilds the library page after the library was cleared or filled, while it is the selected
     * page (-1, 0 and 5, as in createFragmentForIndex).
     */
    public void resetDatabase(int i_bundle) {
        if (lastSelectedMediaType > 0 && lastSelectedMediaType != 5)
            return;

        // Replaces the page with state loss allowed, as in showFragmentByIndex; a null fragment
        // leaves the page as it is.
        Fragment fragment = createDatabaseFragment(i_bundle);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(ResourceIds.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Shows an "important notes" message once the five control keys exist and both the app version
     * code and the SDK level fall in their inclusive ranges. With "ShowImportantNotesOnce" true,
     * every key is removed before the dialog appears, so the note shows once even if it is
     * dismissed; with false the keys stay and it shows on each start.
     */
    void showImportantNotes(SharedPreferences prefs, PackageInfo pInfo) {
        if (prefs.contains("ShowImportantNotesForMinVersionCode")
                && prefs.contains("ShowImportantNotesForMaxVersionCode")
                && prefs.contains("ShowImportantNotesForMinAndroidVersion")
                && prefs.contains("ShowImportantNotesForMaxAndroidVersion")
                && prefs.contains("ShowImportantNotesOnce")) {
            int minVersionCode = prefs.getInt("ShowImportantNotesForMinVersionCode", 0);
            int maxVersionCode = prefs.getInt("ShowImportantNotesForMaxVersionCode", 1000);

            final int minAndroidVersion = prefs.getInt("ShowImportantNotesForMinAndroidVersion", 0);
            final int maxAndroidVersion = prefs.getInt("ShowImportantNotesForMaxAndroidVersion", 1000);

            if (pInfo.versionCode >= minVersionCode && pInfo.versionCode <= maxVersionCode && Build.VERSION.SDK_INT >= minAndroidVersion && Build.VERSION.SDK_INT <= maxAndroidVersion) {
                // Show notes
                String message = prefs.getString("ShowImportantNotes", "");
                if (message != null && message.length() > 0) {
                    // A header string is placed above the stored text, separated by a blank line.
                    message = getString(StringResources.importantNotesHeader) + "\n\n" + message;
                    final boolean showOnce = prefs.getBoolean("ShowImportantNotesOnce", true);

                    Progress.appendVerboseLog(message);

                    if (showOnce) {
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.remove("ShowImportantNotes");
                        edit.remove("ShowImportantNotesForMinVersionCode");
                        edit.remove("ShowImportantNotesForMaxVersionCode");
                        edit.remove("ShowImportantNotesForMinAndroidVersion");
                        edit.remove("ShowImportantNotesForMaxAndroidVersion");
                        edit.remove("ShowImportantNotesOnce");
                        edit.apply();
                    }

                    ErrorReporter.askQuestionOnUiThread(this, message,
                            getString(StringResources.update), getString(android.R.string.cancel),

                            new PlaybackListener() {
                                @Override
                                public void onReady() {
                                }

                                @Override
                                public void onFailure() {
                                    // Opens the pro package's page, restricted to the store app's
                                    // package so a browser does not handle it.
                                    try {
                                        final String appName = "com.talridex.usbaudioplayerpro";
                                        final Intent queryIntent = new Intent(Intent.ACTION_VIEW);
                                        queryIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                                        queryIntent.setPackage("com.android.vending");
                                        startActivity(queryIntent);
                                    } catch (Exception ex) {
                                        Progress.logE("onPositiveResult displayImportantNotes", ex);
                                    }
                                }
                            });
                } else
                    Progress.appendErrorLog("ShowImportantNotes was empty!");
            }
        }
    }

    /**
     * Shows an info message with an update offer. "LessThan" shows it while the installed version
     * code is below the stored one, "Equals" only at that exact code, and any other operator shows
     * nothing and keeps the keys. Example: stored 700 with "LessThan" shows the message at 650 but
     * not at 700. The keys are removed before the dialog, so it shows once.
     */
    void showInfoAskUpdate(SharedPreferences prefs, PackageInfo pInfo) {
        if (prefs.contains("ShowInfoAskUpdate")
                && prefs.contains("ShowInfoAskUpdateForVersionCode")
                && prefs.contains("ShowInfoAskUpdateOperator")) {
            int versionCode = prefs.getInt("ShowInfoAskUpdateForVersionCode", 0);
            String operator = prefs.getString("ShowInfoAskUpdateOperator", "");

            int currentVersionCode = pInfo.versionCode;
            if (operator != null && operator.contentEquals("LessThan")) {
                Logger.logVerbose("Comparing lessthan, currentVersionCode = " + currentVersionCode + ", versionCode = " + versionCode);
                if (currentVersionCode >= versionCode)
                    return;
            } else if (operator != null && operator.contentEquals("Equals")) {
                Logger.logVerbose("Comparing Equals, currentVersionCode = " + currentVersionCode + ", versionCode = " + versionCode);
                if (currentVersionCode != versionCode)
                    return;
            } else
                return;

            // Show notes
            final String message = prefs.getString("ShowInfoAskUpdate", "");
            // An empty message keeps the keys and is only logged.
            if (message != null && message.length() > 0) {

                final SharedPreferences.Editor edit = prefs.edit();
                edit.remove("ShowInfoAskUpdate");
                edit.remove("ShowInfoAskUpdateForVersionCode");
                edit.remove("ShowInfoAskUpdateOperator");
                edit.apply();

                ErrorReporter.askQuestionOnUiThread(this, getString(StringResources.infoTitle) + "\n\n" + message,
                        getString(StringResources.update),
                        getString(android.R.string.cancel),
                        new PlaybackListener() {
                            @Override
                            public void onReady() {
                            }

                            @Override
                            public void onFailure() {
                                try {
                                    final String appName = "com.talridex.usbaudioplayerpro";
                                    final Intent queryIntent = new Intent(Intent.ACTION_VIEW);
                                    queryIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                                    queryIntent.setPackage("com.android.vending");
                                    startActivity(queryIntent);
                                } catch (Exception ex) {
                                    Progress.logE("onPositiveResult displayInfoAskUpdate", ex);
                                }
                            }
                        });
            } else
                Progress.appendErrorLog("ShowInfoAskUpdate was empty!");

        }
    }

    /**
     * Follows the same operator rules as showInfoAskUpdate; the message is shown once as plain
     * text, with no update button.
     */
    void showInfoNoUpdate(SharedPreferences prefs, PackageInfo pInfo) {
        if (prefs.contains("ShowInfoNoUpdate")
                && prefs.contains("ShowInfoNoUpdateForVersionCode")
                && prefs.contains("ShowInfoNoUpdateOperator")) {
            int versionCode = prefs.getInt("ShowInfoNoUpdateForVersionCode", 0);
            String operator = prefs.getString("ShowInfoNoUpdateOperator", "");

            int currentVersionCode = pInfo.versionCode;
            if (operator != null && operator.contentEquals("LessThan")) {
                Logger.logVerbose("Comparing lessthan, currentVersionCode = " + currentVersionCode + ", versionCode = " + versionCode);
                if (currentVersionCode >= versionCode)
                    return;
            } else if (operator != null && operator.contentEquals("Equals")) {
                Logger.logVerbose("Comparing Equals, currentVersionCode = " + currentVersionCode + ", versionCode = " + versionCode);
                if (currentVersionCode != versionCode)
                    return;
            } else
                return;

            // Show notes
            String message = prefs.getString("ShowInfoNoUpdate", "");
            if (message != null && message.length() > 0) {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.remove("ShowInfoNoUpdate");
                edit.remove("ShowInfoNoUpdateForVersionCode");
                edit.remove("ShowInfoNoUpdateOperator");
                edit.apply();

                ErrorReporter.showTextBlock(this, getString(StringResources.infoTitle), message);
            } else
                Progress.appendErrorLog("ShowInfoNoUpdate was empty!");

        }
    }

    /**
     * Puts o into the container under tag i_name, with optional shared-element transitions. A
     * non-empty i_sharedTransitionInfo replaces o's arguments with a bundle holding only that
     * string. With i_replace false, the whole back stack is popped first and no entry is added;
     * the pop is queued before this transaction, so it runs first.
     */
    public void showFragment(Fragment o, String i_name, ArrayList<View> i_sharedViews, String i_sharedTransitionInfo, boolean i_replace) {
        collapseBottomSheet();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (i_sharedTransitionInfo != null && i_sharedTransitionInfo.length() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString("SharedTransitionInfo", i_sharedTransitionInfo);
            o.setArguments(bundle);
        }

        if (i_sharedViews != null && i_sharedViews.size() > 0) {
            // Shared elements require reordering to be allowed. Views without a transition name
            // are skipped, and addSharedElement throws IllegalArgumentException for a view or name
            // already added, which is logged here.
            ft.setReorderingAllowed(true);
            for (View v : i_sharedViews) {
                if (v.getTransitionName() != null && v.getTransitionName().length() > 0) {
                    try {
                        ft.addSharedElement(v, v.getTransitionName());
                    } catch (java.lang.IllegalArgumentException ex) {
                        for (View w : i_sharedViews)
                            Progress.appendErrorLog("java.lang.IllegalArgumentException " + w.getTransitionName() + ", v = " + w);
                    }
                }
            }
        }

        if (i_replace)
            ft.addToBackStack(i_name);
        else {
            fm.popBackStack(null, 1);
        }

        // i_name serves as both the back-stack entry name and the fragment tag, so
        // findFragmentByTag and the name checks in onBackPressed both see it.
        ft.replace(ResourceIds.fragmentContainer, o, i_name);

        // Uses plain commit, which throws IllegalStateException after onSaveInstanceState; that
        // case is caught and the change is dropped.
        if (!isFinishing()) {
            try {
                ft.commit();
            } catch (final IllegalStateException e) {
                Progress.appendErrorLog("Prevented IllegalStateException");
            }
        }
    }

    /**
     * Handles three request codes. 200 stores a picked image URI, 201 keeps access to a picked
     * document across restarts, and the export code copies the log file into the created document;
     * other codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }

                Progress.s_embeddedImageUri = data.getData();
            } else if (requestCode == 201 && resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    // Only the read and write grant bits that came with the result are kept.
                    // Example: a result that grants read only gives takeFlags =
                    // FLAG_GRANT_READ_URI_PERMISSION.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Progress.appendVerboseLog("Permission received for " + data.getData());
                    getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
                }
            } else if (requestCode == EXPORT_LOG_FILE_CODE) {
                if (resultCode == RESULT_OK) {
                    // postpone this for a moment to make the UI appear
                    handler.postDelayed(new Runnable() {
                        // Runs 100 ms after the result, so the UI appears first.
                        @Override
                        public void run() {
                            try {
                                Progress.appendVerboseLog("exportLogFile");
                                Uri uri = data.getData();

                                String path = MediaPlaybackService.getUappDirectory(ScreenSlidePagerActivity.this);
                                String xmlFileName = path + "/UAPP.txt";
                                File src = new File(xmlFileName);
                                // Without a log file nothing is written, and the created document
                                // stays empty.
                                if (!src.exists()) {
                                    Progress.appendErrorLog("UAPP log file did not exist " + src.getAbsolutePath());
                                    return;
                                }

                                try (InputStream in = new FileInputStream(src); OutputStream out = getContentResolver().openOutputStream(uri)) {
                                    // The log is copied in 8192-byte chunks until read returns -1,
                                    // and both streams close through try-with-resources.
                                    byte[] buf = new byte[8192];
                                    int len;
                                    while ((len = in.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }
                                } catch (Exception ex) {
                                    Progress.logE("handle s_exportLogFile", ex);
                                }
                            } catch (Exception ex) {
                                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.this, "in s_exportLogFile", ex, true);
                            }
                        }
                    }, 100);
                }
            } else
                super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(this, "in onActivityResult " + requestCode, ex, true);
        }
    }

    /**
     * Closes the drawer and the bottom sheet, lets browsing fragments go up a level,
     * pops the back stack or exits
     */
    @Override
    public void onBackPressed() {
        // Back works in this order: close the drawer (without returning), collapse an expanded
        // sheet and stop, reopen a sheet that the volume page collapsed, let a browsing page go up
        // a level, pop the back stack, and at the root ask to exit.
        try {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(ResourceIds.drawerLayout);
            if (drawerLayout != null) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            }

            View view = findViewById(ResourceIds.bottomSheet);
            if (view != null) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from(view);
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    return;
                } else if (sheetWasExpanded) {
                    // After reopening the sheet, back goes on and pops the volume page as well.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    sheetWasExpanded = false;
                }
            }

            boolean specialHandling = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            int fragmentCount = fragmentManager.getBackStackEntryCount();
            if (fragmentCount > 0) {
                // The name of the top entry decides which page may handle back itself, and that
                // page must also be of the matching class.
                FragmentManager.BackStackEntry dds = fragmentManager.getBackStackEntryAt(fragmentCount - 1);
                if (dds.getName() != null) {
                    Fragment fragment = fragmentManager.findFragmentById(ResourceIds.fragmentContainer);
                    if (fragment != null) {
                        if (dds.getName().contentEquals("FileBrowserFragment") || dds.getName().contentEquals("FileBrowserSearchFragment")) {
                            if (fragment instanceof FileBrowserFragment)
                                specialHandling = ((FileBrowserFragment) fragment).tryUpOneLevel();
                        } else if (dds.getName().contentEquals("SambaFileBrowserFragment")) {
                            if (fragment instanceof SambaFileBrowserFragment)
                                specialHandling = ((SambaFileBrowserFragment) fragment).handleBack();
                        } else if (dds.getName().contentEquals("SambaV2FileBrowserFragment")) {
                            if (fragment instanceof SambaFileBrowserFragment2)
                                specialHandling = ((SambaFileBrowserFragment2) fragment).handleBack();
                        } else if (dds.getName().contentEquals("WebDAVFileBrowserFragment")) {
                            if (fragment instanceof WebDavBrowserFragment)
                                specialHandling = ((WebDavBrowserFragment) fragment).onBackPressed();
                        } else if (dds.getName().contentEquals("FTPFileBrowserFragment")) {
                            if (fragment instanceof FtpFileBrowserFragment)
                                specialHandling = ((FtpFileBrowserFragment) fragment).handleBack();
                        } else if (dds.getName().contentEquals("DLNAFragment")) {
                            if (fragment instanceof DlnaFragment)
                                specialHandling = ((DlnaFragment) fragment).goBack();
                        } else if (dds.getName().contentEquals("DirSelectionFragment")) {
                            if (fragment instanceof DirectorySelectionFragment)
                                specialHandling = ((DirectorySelectionFragment) fragment).handleBack();
                        } else if (dds.getName().contentEquals("DropboxBrowserFragment")) {
                            if (fragment instanceof DropboxBrowserFragment)
                                specialHandling = ((DropboxBrowserFragment) fragment).onBackPressed();
                        }
                    }

                    // Skip current song and queue entries lying below the top of the back stack
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("BackButtonSkipsCurrentSongQueue", true) && fragmentCount > 1) {
                        // Example: with entries [A, CurrentSong, X], the entry under the top is
                        // "CurrentSong", so X is popped here. The stack is now [A, CurrentSong], A
                        // is under the top, and the loop stops; the pop further down then removes
                        // CurrentSong and A shows. "BackButtonSkipsCurrentSongQueue" turns this on
                        // and defaults to true.
                        boolean skipping = true;
                        while (skipping && fragmentCount >= 2) {
                            String entryName = fragmentManager.getBackStackEntryAt(fragmentCount - 2).getName();
                            if (entryName != null && (entryName.contentEquals("CurrentSong") || entryName.contentEquals("CurrentQueue"))) {
                                fragmentManager.popBackStackImmediate();
                                fragmentCount = fragmentManager.getBackStackEntryCount();
                            } else
                                skipping = false;
                        }
                    }
                }
            } else {
                // With an empty back stack, only the root page can take the press, chosen by its
                // class.
                Fragment fragment = fragmentManager.findFragmentById(ResourceIds.fragmentContainer);
                if (fragment != null) {
                    if (fragment instanceof DirectorySelectionFragment) {
                        specialHandling = ((DirectorySelectionFragment) fragment).handleBack();
                    } else if (fragment instanceof FileBrowserFragment) {
                        specialHandling = ((FileBrowserFragment) fragment).tryUpOneLevel();
                    } else if (fragment instanceof SambaFileBrowserFragment) {
                        specialHandling = ((SambaFileBrowserFragment) fragment).handleBack();
                    } else if (fragment instanceof SambaFileBrowserFragment2) {
                        specialHandling = ((SambaFileBrowserFragment2) fragment).handleBack();
                    } else if (fragment instanceof WebDavBrowserFragment) {
                        specialHandling = ((WebDavBrowserFragment) fragment).onBackPressed();
                    } else if (fragment instanceof FtpFileBrowserFragment) {
                        specialHandling = ((FtpFileBrowserFragment) fragment).handleBack();
                    } else if (fragment instanceof DlnaFragment) {
                        specialHandling = ((DlnaFragment) fragment).goBack();
                    } else if (fragment instanceof DropboxBrowserFragment)
                        specialHandling = ((DropboxBrowserFragment) fragment).onBackPressed();
                }
            }

            // A page that went up a level has consumed the press.
            if (specialHandling)
                return;

            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();

                int newCount = fragmentManager.getBackStackEntryCount();
            } else {
                final SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                if (prefs.getBoolean("AskToExit", true)) {
                    // The first press shows a toast, and a second within 3000 ms exits; with
                    // "AskToExit" false, the first press exits.
                    if (System.currentTimeMillis() - lastBackPressTime > 3000) {
                        ErrorReporter.showShortToast(this, getResources().getString(StringResources.pressBackAgainToExit));
                        lastBackPressTime = System.currentTimeMillis();
                    } else
                        closeAllActivities();
                } else
                    closeAllActivities();
            }
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(this, "in onBackPressed", ex, true);
        }
    }

    /**
     * Stores equalizer settings, finishes every other registered activity, calls stopIfIdle() on
     * a bound service, then finishes this one.
     */
    public void closeAllActivities() {
        // A copy is iterated, so activities leaving AppConfig.activities during the loop cannot
        // disturb it.
        HashSet<Activity> set = (HashSet<Activity>) AppConfig.activities.clone();
        Progress.appendLog("closeAllActivities");
        // Equalizer settings are stored through the service before any activity finishes.
        try {
            // Store stuff
            TenBandEqFragment.storeSettings(service);
        } catch (Exception ex) {
            Progress.logE("TB_EQActivity.storeSettings in close", ex);
        }
        for (Activity a : set) {
            if (a != this) {
                try {
                    a.finish();
                } catch (Exception ex) {
                    Progress.logE("in closeAll", ex);
                }
            }
        }

        if (service != null) {
            try {
                service.stopIfIdle();
            } catch (Exception ex) {
                Progress.logE("in closeAll2", ex);
            }
        }

        finish();
    }

    /**
     * Null when unbound or when the weak reference has been cleared.
     */
    public MediaPlaybackService getPlaybackService() {
        if (service != null)
            return service.getServiceRef().get();

        return null;
    }

    /**
     * Returns the same binder as the service field, so it is null while unbound.
     */
    public MediaPlaybackService.LocalBinder getPlaybackBinder() {
        return service;
    }

    /**
     * Handles when the selected fragment was home
     *
     * @param i_index
     */
    void onHomeSelected(int i_index) {
        // Returns to the root of page i_index. The sheet collapses, the back stack is cleared with
        // flag 1 (POP_BACK_STACK_INCLUSIVE) and the page is rebuilt; false means no network share
        // is preselected.
        collapseBottomSheet();

        try {
            getSupportFragmentManager().popBackStack(null, 1);
            prepareFragment(i_index, false);
        } catch (Exception ex) {
            Progress.logE("homeSelected", ex);
        }
    }

    /**
     * Called when the user leaves by choice, such as pressing Home. The service closes the USB
     * device unless it is playing, and onResume reopens it.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        try {
            if (service != null && service.serviceRef.get() != null) {
                service.serviceRef.get().closeUsbIfNotPlaying();
            }
        } catch (Exception ex) {
            Progress.logE("onUserLeaveHint", ex);
        }
    }

    /**
     * Get notified when the state of the playback changes
     */
    private final BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Ignored while unbound, since updateBackground reads the service's current item.
                if (service == null || intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();
                // "playstatechanged" arrives as well but has no handler here.
                if (action.equals("com.talridex.usbaudioplayershared.metachanged")) { // When a song changes
                    updateBackground();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON to match "ScreenAlwaysOn"; it is called at start and from
     * prefsListener.
     */
    public void applyScreenAlwaysOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("ScreenAlwaysOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * -1, 0 and 5 all give the library page. Index 11 needs licence state 16; otherwise the
     * purchase dialog is shown and null returned. With the licence, the browser or login is chosen
     * by ced.isAuthenticated. Unknown indices give null.
     */
    Fragment createFragmentForIndex(int i_index) {
        switch (i_index) {
            case -1:
            case 0:
            case 5:
                return createDatabaseFragment(0);
            case 1:
                return new FileBrowserFragment();
            case 2:
                return new SambaNetworkSelectionFragment();
            case 3:
                return new ShoutcastFragment();
            case 4:
                return new DlnaFragment();
            case 6:
                return new VeltabexFragment();
            case 7:
                // Page 7 is the service's login fragment; after login, its callback rebuilds page
                // 7 on the UI thread. The service must be bound.
                return service.getTidalDatabase().createLoginFragment(this, new ActionListener() {
                    @Override
                    public void onAction() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showFragmentByIndex(7);
                                } catch (Exception ex) {
                                    Progress.logE("uithread callback login tidal", ex);
                                }
                            }
                        });
                    }
                });
            case 8:
                return new RadioStationFragment();
            case 11:
                // Reads AppUtils.playbackBinder rather than this activity's service field; any
                // value other than 16 shows the purchase dialog and no page.
                if (AppUtils.playbackBinder.getAudioServer().canDoMQA() != 16) {
                    CastEntrySelectorFragment.showPurchaseDialog(LayoutInflater.from(m_activity), m_activity, (MediaPlaybackService) AppUtils.playbackBinder.getServiceRef().get(), "");
                    return null;
                }

                // Browse service 17 is cast to DropboxModel, and its authentication state picks
                // the browser page or the login page.
                DropboxModel ced = (DropboxModel) AppUtils.playbackBinder.getBrowseService(17);
                if (ced.isAuthenticated(this))
                    return new DropboxBrowserFragment();
                else
                    return new DropboxLoginFragment(ced);
            // Indices 100, 101 and 103 have no drawer item; they serve direct calls.
            case 100:
                return new TrackListFragment();
            case 101:
                return new BrowserFragment();
            case 103:
                return new SearchResultsFragment();
            default:
                return null;
        }
    }

    /**
     * Removes drawer entries not listed in "PanelItems4", after migrating older keys.
     * "PanelItems2" becomes "PanelItems4" with "10" and "11" added, and "PanelItems3" becomes it
     * with "11" added; each old key is removed. If both old keys exist, the second migration
     * overwrites the first.
     */
    private void filterNavigationMenu(Menu menu) {
        if (menu == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String[] defaultValues = getResources().getStringArray(ArrayIds.panelItemDefaults);
        Set<String> defaultSet = new HashSet<String>(Arrays.asList((defaultValues)));

        final String panelItems2Key = "PanelItems2";
        // apply writes asynchronously but updates the in-memory preferences at once, so the
        // getStringSet below already sees the migrated set.
        if (prefs.contains(panelItems2Key)) {
            Set<String> selectedItems = new HashSet<String>(prefs.getStringSet("PanelItems2", defaultSet));
            selectedItems.add("10");
            selectedItems.add("11");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet("PanelItems4", selectedItems);
            edit.remove(panelItems2Key);
            edit.apply();
        }

        final String panelItems3Key = "PanelItems3";
        if (prefs.contains(panelItems3Key)) {
            Set<String> selectedItems = new HashSet<String>(prefs.getStringSet("PanelItems3", defaultSet));
            selectedItems.add("11");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet("PanelItems4", selectedItems);
            edit.remove(panelItems3Key);
            edit.apply();
        }

        final String panelItems4Key = "PanelItems4";
        // Each id string missing from the set removes one entry. Example: {"1", "7", "9"} keeps
        // navFileBrowser, navTidal and navPlaylists and removes navNetworkShares, navShoutcast,
        // navDlna, navVeltabex, navRadioStations and navDropbox. The library and the other items
        // are never removed here, and "10" is not tested.
        Set<String> selectedItems = prefs.getStringSet(panelItems4Key, defaultSet);
        if (!selectedItems.contains("1"))
            menu.removeItem(ResourceIds.navFileBrowser);
        if (!selectedItems.contains("2"))
            menu.removeItem(ResourceIds.navNetworkShares);
        if (!selectedItems.contains("3"))
            menu.removeItem(ResourceIds.navShoutcast);
        if (!selectedItems.contains("4"))
            menu.removeItem(ResourceIds.navDlna);
        if (!selectedItems.contains("6"))
            menu.removeItem(ResourceIds.navVeltabex);
        if (!selectedItems.contains("7"))
            menu.removeItem(ResourceIds.navTidal);
        if (!selectedItems.contains("8"))
            menu.removeItem(ResourceIds.navRadioStations);
        if (!selectedItems.contains("9"))
            menu.removeItem(ResourceIds.navPlaylists);

        if (!selectedItems.contains("11"))
            menu.removeItem(ResourceIds.navDropbox);
    }
}
