/*
 * Shared static helpers, mostly for loading album artwork. getArtwork tries, in order, embedded
 * bytes, a cache file, art URLs, folder images on local, SAF, SMB v1, SMB v2 and WebDAV storage,
 * the media store, and finally a thumbnail URL. The decode helpers pick a power-of-two sample size
 * and fit images inside a target box. Static state holds the playback service binding, a two-entry
 * URL image cache, the current track's defaultCache with its colours, and a lazily sized bitmap
 * LRU cache. createImageCacheForCurrentTrack fills defaultCache on a worker thread under lock, and
 * getDominantColour reads it back.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

@SuppressLint("DefaultLocale")
public class AppUtils {

    // AppUtils - shared private vars and functions

    private static OneImageCache artCache = null;

    /**
     * Set in BoundServiceConnection.onServiceConnected and cleared in unbindPlaybackService once
     * no connection is left. getArtwork uses it for drive/ and dropbox/ art URLs, and
     * getSmbV2FolderArtwork uses it to reach the running service.
     */
    public static MediaPlaybackService.LocalBinder playbackBinder;
    /**
     * Keyed by the ContextWrapper that bindPlaybackService creates. ServiceToken carries that same
     * wrapper instance, so unbind finds the entry again.
     */
    private static final HashMap<Context, BoundServiceConnection> connectionMap = new HashMap<>();

    // Keeps the last two images loaded from a URL
    private static final ArrayList<OneImageCache> imageCaches = new ArrayList<>();

    /**
     * Holds the current track's artwork. Its label is compared with the track title plus album to
     * tell whether the image is already loaded.
     */
    private static final OneImageCache defaultCache = new OneImageCache();

    /**
     * Colours stored per key. createImageCacheForCurrentTrack stores them under the track title,
     * and getCachedColour looks them up by whatever string it is given.
     */
    private static final HashMap<String, Integer> dominantColours = new HashMap<>();

    /**
     * Created on the first getBitmapCache call; its size is fixed from the heap headroom at that
     * moment.
     */
    private static BitmapLruCache bitmapCache = null;

    /**
     * Serialises the worker threads of createImageCacheForCurrentTrack so that two loads never
     * write to defaultCache at the same time.
     */
    private static final Object lock = new Object();

    /**
     * Removes the map entry before unbinding. A second call with the same token therefore logs an
     * unknown Context instead of unbinding twice.
     */
    public static void unbindPlaybackService(final ServiceToken token, String i_debugInfo) {
        if (token == null) {
            Progress.appendErrorLog("Trying to unbind with null token");
            return;
        }
        // Give up if we can't unbind the token for this context
        final ContextWrapper contextWrapper = token.context;
        final BoundServiceConnection boundConnection = connectionMap.remove(contextWrapper);
        if (boundConnection == null) {
            Progress.appendErrorLog("Trying to unbind for unknown Context");
            return;
        }
        contextWrapper.unbindService(boundConnection);
        // playbackBinder is dropped only when the last bound context goes, because every bound
        // connection shares that one static binder.
        if (connectionMap.isEmpty()) {
            playbackBinder = null;
            Progress.appendLog("sConnectionMap empty! " + i_debugInfo);
        }
    }

    /**
     * For an activity nested in a parent, the parent becomes the context. The service is started
     * before binding, and bindService is called with flags 0, which does not create the service.
     * So the service exists independently of the binding. Returns null, and records nothing, when
     * binding fails.
     */
    public static ServiceToken bindPlaybackService(Context context,
                                              ServiceConnection connection,
                                              String connectionName) {
        Context realActivity;
        if (context instanceof Activity) {
            realActivity = ((Activity) context).getParent();
            if (realActivity == null) {
                realActivity = context;
            }
        } else {
            realActivity = context;
        }
        ContextWrapper cw = new ContextWrapper(realActivity);
        // From API 26 a started service must be started with startForegroundService, and the
        // service then has to promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // start as a foreground service on API level 26 or more
            cw.startForegroundService(new Intent(cw,
                    MediaPlaybackService.class));
        } else {
            cw.startService(new Intent(cw,
                    MediaPlaybackService.class));
        }

        final BoundServiceConnection boundConnection = new BoundServiceConnection(connection, connectionName);
        // The map entry and token are created only after bindService reports success, so
        // unbindPlaybackService never sees a failed binding.
        if (cw.bindService(buildExplicitServiceIntent(context), boundConnection, 0)) {
            connectionMap.put(cw, boundConnection);
            return new ServiceToken(cw);
        }
        Progress.appendErrorLog("Failed to bind to service");
        return null;
    }

    /**
     * Returns the text after the last dot, for example "song.flac" gives "flac". It returns ""
     * when there is no dot, or when the only dot is the first character, as in ".hidden".
     */
    public static String getFileExtension(String filePath) {
        int li_pos;
        li_pos = filePath.lastIndexOf(".");
        if (li_pos > 0) {
            return filePath.substring(li_pos + 1);
        } else {
            return "";
        }
    }

    /**
     * Mirror of getFileExtension: "song.flac" gives "song", and a name without a dot after
     * position 0 comes back unchanged.
     */
    public static String stripFileExtension(String filePath) {
        int li_pos;
        li_pos = filePath.lastIndexOf(".");
        if (li_pos > 0) {
            return filePath.substring(0, li_pos);
        } else {
            return filePath;
        }
    }

    /**
     * Checks the two URL caches by the user-visible label first. On a miss it drops the oldest
     * entry when two are held, then loads the URL into a new cache. The new cache is added only if
     * loading succeeds, so a failed load leaves one entry behind.
     */
    public static Bitmap loadCachedImage(OneImageCache.Dimensions i_size, String i_url, String i_userVisibleName) {
        // Check for cached images
        for (OneImageCache imageCache : imageCaches) {
            if (imageCache == null)
                Logger.logError("image cache was null!");
            if (imageCache.getLabel().contentEquals(i_userVisibleName)) {
                return imageCache.scaledFor(i_size);
            }
        }

        // Keep cache small, only the last two images
        if (imageCaches.size() >= 2) {
            imageCaches.remove(0);
        }

        final OneImageCache oneImageCache = new OneImageCache();
        if (oneImageCache.setUrl(i_url, i_userVisibleName)) {
            final Bitmap bitmap = oneImageCache.scaledFor(i_size);
            imageCaches.add(oneImageCache);
            return bitmap;
        }
        return null;
    }

    /**
     * Headroom before the heap limit: maxMemory minus the memory in use. For example, max 256 MB,
     * total 100 MB and free 20 MB gives 80 MB used and 176 MB available.
     */
    static long getAvailableHeap()
    {
        Runtime info = Runtime.getRuntime();
        long freeSize;
        long totalSize;
        long usedSize;
        long heapSize;
        freeSize = info.freeMemory();
        totalSize = info.totalMemory();
        usedSize = totalSize - freeSize;
        heapSize = info.maxMemory() - usedSize;
        return heapSize;
    }

    // Returns the album art path the media store has for the given album id, or null
    private static String getAlbumArtPath(final Context i_context, long i_albumId) {
        // Selects the album_art column of the album row with this id. It returns null when the
        // cursor is null or has no row; the cursor is closed in both cases.
        Cursor cursor = i_context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"album_art"}, "_id = ?", new String[]{Long.toString(i_albumId)}, null);
        String artPath = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                artPath = cursor.getString(0);
            }
            cursor.close();
        }
        return artPath;
    }

    /**
     * The label is the URL followed by the name, or the URL alone when the name is null. The cache
     * is returned only when defaultCache currently carries exactly that label.
     */
    public static OneImageCache findDefaultCache(String i_url, String i_userVisibleName)
    {
        if (i_userVisibleName != null)
            i_userVisibleName = i_url + i_userVisibleName;
        else
            i_userVisibleName = i_url;
        // Check for default cached images
        if (defaultCache.getLabel().contentEquals(i_userVisibleName)) {
            return defaultCache;
        }

        return null;
    }

    /**
     * Resolves MediaPlaybackService through the PackageManager and builds an intent naming the
     * first match's package and class. Returns null when nothing resolves or the lookup throws.
     */
    private static Intent buildExplicitServiceIntent(Context i_context) {
        Intent explicitIntent;
        try {
            final PackageManager pkgMgr = i_context.getPackageManager();

            Intent intent = new Intent();
            intent.setClass(i_context, MediaPlaybackService.class);

            // Verify intent resolves to a service
            java.util.List<ResolveInfo> resolveInfo =
                    pkgMgr.queryIntentServices(intent, 0);

            if (resolveInfo == null || resolveInfo.size() == 0) {
                // No services found
                Progress.appendLog("No intent!");
                explicitIntent = null;
            } else {

                // Get component info and create ComponentName
                ResolveInfo serviceInfo = resolveInfo.get(0);
                String packageName = serviceInfo.serviceInfo.packageName;
                String className = serviceInfo.serviceInfo.name;
                ComponentName component = new ComponentName(packageName, className);

                // Create a new intent
                explicitIntent = new Intent();

                // Set the component to be explicit
                explicitIntent.setComponent(component);
            }
        } catch (Exception e)
        {
            Logger.logError("Exception in getExplicitIntent");
            explicitIntent = null;
        }
        return explicitIntent;
    }

    /**
     * When the ColouredBackground2 preference is anything but "0", a fixed colour is returned and
     * no cache is consulted. Otherwise the result is the cached colour for i_url or, failing that,
     * a colour from defaultCache's getPalette(), trying three swatches in order. Returns -1
     * when none is found.
     */
    static int getDominantColour(String i_url, String i_userVisibleName)
    {
        // The preference check runs only while the static activity exists; without it the colour
        // comes from the cache or palette alone.
        ScreenSlidePagerActivity m_activity = ScreenSlidePagerActivity.m_activity;
        if ( m_activity != null) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(m_activity);

            final String colouredBackgroundKey = "ColouredBackground2";
            final String colouredBackgroundString1 = prefs.getString(colouredBackgroundKey, "0");
            if (!colouredBackgroundString1.contentEquals("0")) {
                return Color.rgb(0x77, 0xBB, 0xFF);
            }
        }

        int returnColour = AppUtils.getCachedColour(i_url);
        // -1 is the "not cached" marker that getCachedColour returns, so the palette is consulted
        // only on a miss.
        if (returnColour == -1)
        {
            final OneImageCache oneImageCache = AppUtils.findDefaultCache(i_url, i_userVisibleName);
            if (oneImageCache != null)
            {
                androidx.palette.graphics.Palette palette = oneImageCache.getPalette();
                if (palette != null)
                {
                    androidx.palette.graphics.Palette.Swatch swatch;
                    swatch = palette.getVibrantSwatch();
                    if (swatch == null)
                    { // try the next alternative
                        swatch = palette.getDarkVibrantSwatch();
                    }

                    if (swatch == null)
                    { // and again ...
                        swatch = palette.getDarkMutedSwatch();
                    }

                    if (swatch != null) { // if we have a swatch, return it
                        // Uses the swatch's title text colour, not its main RGB. Vibrant, dark
                        // vibrant and dark muted swatches are tried in that order.
                        returnColour = swatch.getTitleTextColor();
                    }
                }
            }

        }

        return returnColour;
    }

    /**
     * Collects site-local addresses (10/8, 172.16/12, 192.168/16) from every interface whose
     * display name is non-null, does not contain "dummy" and is not "lo". One address is returned
     * as is. With several, the first starting with "192." wins; otherwise the last one collected
     * is kept. Returns "" when none is found or on SocketException.
     */
    public static String getHotspotIp() {
        String hotspotIp = "";
        try {
            ArrayList<String> ownIps = new ArrayList<>();
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                if (networkInterface.getDisplayName() == null || networkInterface.getDisplayName().contains("dummy") ||
                        networkInterface.getDisplayName().contentEquals("lo")) {
                    continue;
                }
                Enumeration<InetAddress> enumInetAddress = networkInterface
                        .getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        // Each match overwrites hotspotIp, so after the loop it holds the last
                        // address found. The multi-address case relies on that.
                        hotspotIp = inetAddress.getHostAddress();

                        ownIps.add(hotspotIp);
                    }
                }
            }

            if (ownIps.size() == 0)
            {
                hotspotIp = "";
            }
            else if (ownIps.size() == 1)
            {
                hotspotIp = ownIps.get(0);
            }
            else { // multiple addresses
                // First see if we have 192 address, else keep the last one found
                for (String ip : ownIps) {
                    if (ip.startsWith("192."))
                    {
                        hotspotIp = ip;
                        break;
                    }
                }
            }

        } catch (SocketException e) {
            Progress.logE("getHotspotIpAddress", e);
        }

        return hotspotIp;
    }

    /**
     * Formats the Wi-Fi connection's integer address as dotted text. Returns "" when there is no
     * WifiManager.
     */
    public static String getWifiIpAddress(final Context i_context) {
        String wifiIp = "";
        final WifiManager wifiManager = (WifiManager) i_context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            wifiIp = android.text.format.Formatter.formatIpAddress(ipAddress);
            if (wifiIp.contentEquals("0.0.0.0"))
            {
                wifiIp = getHotspotIp();
            }
        }

        return wifiIp;
    }

    static String getHostFromUrl(final String i_url) {
        String fixedUrl = "";
        int startPos = i_url.indexOf("//");
        if (startPos >= 0)
            startPos += 2;
        else
            startPos = 0;

        final String subStr = i_url.substring(startPos);
        final int endPos = subStr.indexOf("/");
        final int endPos2 = subStr.indexOf(":");
        final int minPos = (endPos > 0) ?
                ((endPos2 > 0) ? Math.min(endPos, endPos2) : endPos) :
                ((endPos2 > 0) ? endPos2 : 0);
        if (minPos > 0)
            fixedUrl = subStr.substring(0, minPos);

        return fixedUrl;
    }

    /**
     * Uses one fifth of the heap headroom. Above 50 MiB the cache is capped at 50 MiB; otherwise
     * it gets 5,000,000 bytes. For example, 400 MB of headroom gives 80 MB, which caps at 50 MiB,
     * while 200 MB gives 40 MB, which falls to the smaller size.
     */
    public static BitmapLruCache getBitmapCache()
    {
        if (bitmapCache == null)
        {
            final long availableHeap = AppUtils.getAvailableHeap() / 5;
            if (availableHeap > 50 * 1024 * 1024) {
                bitmapCache = new BitmapLruCache(50 * 1024 * 1024);
            }
            else
            {
                Progress.appendErrorLog("Cache is only 5MB!");
                bitmapCache = new BitmapLruCache(5000 * 1000);
            }
        }

        return bitmapCache;
    }

    /**
     * Returns the placeholder art at its full size.
     */
    static Bitmap getDefaultArtBitmap(final Context i_context) {
        OneImageCache currentImageCache = getArtCache(i_context);
        return currentImageCache.findLargerOrScaled(currentImageCache.getFullSize(), true);
    }

    /**
     * Decoded from the drawable on first use only. The placeholder palette is set so that colour
     * lookups work without analysing the image.
     */
    public static OneImageCache getArtCache(final Context i_context) {
        // Lazily load the default album art
        if (artCache == null) {
            artCache = new OneImageCache(i_context, DrawableRes.defaultAlbumArt);
            artCache.usePlaceholderPalette();
        }
        return artCache;
    }

    /**
     * Returns sizeB scaled by sizeC/sizeA, truncated. For example, (1000, 600, 500) gives 0.5 *
     * 600 = 300. A sizeA of 0 with positive sizeB and sizeC gives Integer.MAX_VALUE through the
     * float-to-int cast.
     */
    public static int scaleDimension(int sizeA, int sizeB, int sizeC) {
        float pr = (float) sizeC / (float) sizeA;
        return (int) (pr * sizeB);
    }

    /**
     * Returns -1 when no colour is stored for the key; otherwise the stored Integer is unboxed.
     */
    public static int getCachedColour(String artURL) {
        if (AppUtils.dominantColours.containsKey(artURL)) {
            return AppUtils.dominantColours.get(artURL);
        } else {
            return -1;
        }
    }

    /**
     * Defaults to true when the preference was never set, and to false without a context.
     */
    private static boolean useAndroidDbArt(final Context i_context) {
        if (i_context == null)
            return false;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(i_context);
        if (preferences == null)
            return false;

        return preferences.getBoolean("UseAndroidDBArt", true);
    }

    /**
     * For example, 44100 Hz at 24 bits is high resolution, while 48000 Hz at 16 bits is not.
     */
    static boolean isHighResolution(ESDTrackInfo trackInfo) {
        return (trackInfo.getSampleRate() > 48000 || trackInfo.getResolution() > 16);
    }


    // Returns true if i_filePath is something that ends on .m3u or .m3u8 - which are playlist files
    static boolean isPlaylistFile(final String filePath) {
        return filePath.toLowerCase().endsWith(".m3u")
                || filePath.toLowerCase().endsWith(".m3u8");
    }


    /**
     * True while at least one context is bound through bindPlaybackService.
     */
    public static boolean hasConnections() {
        return (!connectionMap.isEmpty());
    }

    /**
     * Opaque handle returned by bindPlaybackService. Its wrapper is the map key that
     * unbindPlaybackService needs.
     */
    public static class ServiceToken {
        ContextWrapper context;

        ServiceToken(ContextWrapper context) {
            this.context = context;
        }
    }

    /**
     * Wraps a caller's connection. It publishes the binder in playbackBinder before forwarding, so
     * the caller's callback can already use the static binder.
     */
    private static class BoundServiceConnection implements ServiceConnection {
        ServiceConnection delegate;
        String key;
        BoundServiceConnection(ServiceConnection delegate, String key) {
            this.delegate = delegate;
            this.key = key;
        }

        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // The cast only succeeds when the service's onBind returns a
            // MediaPlaybackService.LocalBinder.
            playbackBinder = (MediaPlaybackService.LocalBinder) obj;

            if (delegate != null)
            {
                delegate.onServiceConnected(classname, obj);
            }
        }

        /**
         * playbackBinder is left as it is here; only unbindPlaybackService clears it.
         */
        public void onServiceDisconnected(ComponentName classname) {
            if (delegate != null)
            {
                delegate.onServiceDisconnected(classname);
            }
        }
    }

    /**
     * formatDuration and formatDurationHms both reset and reuse this one buffer and formatter. The
     * returned String is taken from it before the next call overwrites it.
     */
    private static final StringBuilder sTimeBuilder = new StringBuilder();
    private static final Formatter sFormatter = new Formatter(sTimeBuilder, Locale.getDefault());

    /**
     * Picks the short template for durations under an hour. The five arguments are: hours, total
     * minutes, minutes within the hour, total seconds, and seconds within the minute. The template
     * selects the ones it needs by position. For example, 3725 s gives 1, 62, 2, 3725 and 5, and
     * uses the long template.
     */
    public static String formatDuration(Context context, long seconds) {
        String durationFormat = context.getString(
                seconds < 3600 ? StringResources.durationFormatShort :  StringResources.durationFormatLong);
        sTimeBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = seconds / 3600;
        timeArgs[1] = seconds / 60;
        timeArgs[2] = (seconds / 60) % 60;
        timeArgs[3] = seconds;
        timeArgs[4] = seconds % 60;
        return sFormatter.format(durationFormat, timeArgs).toString();
    }

    /**
     * Like formatDuration, but always uses the long template, even under an hour.
     */
    public static String formatDurationHms(Context context, long seconds) {
        String template = context.getString(StringResources.durationFormatLong);
        sTimeBuilder.setLength(0);
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = seconds / 3600;
        timeArgs[1] = seconds / 60;
        timeArgs[2] = (seconds / 60) % 60;
        timeArgs[3] = seconds;
        timeArgs[4] = seconds % 60;
        return sFormatter.format(template, timeArgs).toString();
    }

    /**
     * Static fields are initialised when the class loads, so declaring this below the methods that
     * use it does not matter.
     */
    private static final Object[] sTimeArgs = new Object[5];

    // Copy data from an FTP file to local file given FTPClient and file paths
    public static boolean copyFtpFileToLocal(final org.apache.commons.net.ftp.FTPClient i_ftpClient, final String i_ftpPath, final String i_localPath)
    {
        // FileOutputStream creates or truncates the local file before the download, so the file
        // exists even when retrieveFile returns false.
        try (final OutputStream fileOutputStream = new FileOutputStream(i_localPath)) {
            final boolean ok = i_ftpClient.retrieveFile(i_ftpPath, fileOutputStream);
            fileOutputStream.close();

            return ok;
        } catch (Exception e) {
            Progress.logE("copyFileFromFTPToLocal", e);
            return false;
        }
    }

    /**
     * Sizes the buffer from the remote length and reads it completely. A stream shorter than that
     * length makes readFully throw, and null is returned.
     */
    public static byte[] readSmbFileBytes(final jcifs.smb.SmbFile i_smbFile) {
        try (final InputStream in = i_smbFile.getInputStream()) {
            final byte[] imageBytes = new byte[(int) i_smbFile.length()];
            new java.io.DataInputStream(in).readFully(imageBytes);
            in.close();
            return imageBytes;
        } catch (Exception e) {
            Progress.appendErrorLog("copyFileFromSmbToMemory " + e);
            return null;
        }
    }

    /**
     * Sizes the buffer from the file's end-of-file position. Returns null when no file information
     * is available or on any failure.
     */
    public static byte[] readSmbV2FileBytes(final DiskShare i_smbShare, String i_fileName) {
        try (final File file = SambaTrack.openSmbFile(i_smbShare, i_fileName)) {
            final FileAllInformation fileInformation = file.getFileInformation();
            if (fileInformation != null) {
                final InputStream smbInputStream = file.getInputStream();
                final byte[] imageBytes = new byte[(int) fileInformation.getStandardInformation().getEndOfFile()];
                new java.io.DataInputStream(smbInputStream).readFully(imageBytes);
                smbInputStream.close();

                return imageBytes;
            }
        } catch (Exception e) {
            Progress.logE("copyFileFromSmbV2ToMemory " + i_fileName, e);
            return null;
        }

        return null;
    }

    /**
     * The cache key is the title followed by the album. When defaultCache already carries it, the
     * listener runs at once on the caller's thread; a missing or empty title also calls it at
     * once. Otherwise a worker thread loads the art and calls the listener from that thread.
     */
    public static void createImageCacheForCurrentTrack(final MediaQueue.QueueItem i_queueItem, final MediaPlaybackService i_service, final ActionListener i_actionListener)
    {
        if (i_queueItem != null && i_queueItem.trackInfo.getTitle() != null && i_queueItem.trackInfo.getTitle().length() != 0) {
            // Check if cache already exists, then call action listener directly
            String key = i_queueItem.trackInfo.getTitle();
            if (i_queueItem.trackInfo.getAlbum() != null)
                key = key + i_queueItem.trackInfo.getAlbum();
            if (defaultCache.getLabel().contentEquals(key)) {
                i_actionListener.onAction();
                return;
            }

            // Marks a load as in progress; every exit of the thread below ends it, and the marker
            // is reset to "" once no load is pending.
            beginArtLoad(i_queueItem.trackInfo.getTitle());
            // Checks the key again under the lock, because another load may have filled
            // defaultCache while this thread waited.
            Thread myT = new Thread(new Runnable() {
                public void run() {
                    try {
                        synchronized (AppUtils.lock) {
                            AudioServer.associateName("createOneImageCacheForCurrentTrack");

                            String key = i_queueItem.trackInfo.getTitle();
                            if (i_queueItem.trackInfo.getAlbum() != null)
                                key = key + i_queueItem.trackInfo.getAlbum();
                            if (defaultCache.getLabel().contentEquals(key)) {
                                i_actionListener.onAction();
                                AudioServer.removeTidFromLogStack();
                                endArtLoad();
                                return;
                            }

                            // -1, -1 asks for no fixed target, so the decoders may fall back to
                            // the screen size. false means embedded art is tried before folder
                            // images.
                            Bitmap temp = AppUtils.getArtwork(i_service, i_queueItem, -1, -1,
                                    false);
                            if (temp != null && !temp.isRecycled()) {
                                defaultCache.setBitmap(temp, i_queueItem.trackInfo.getTitle(), key);
                                // The palette is read after reload so that the vibrant colour
                                // belongs to the new bitmap.
                                defaultCache.reload();
                                final androidx.palette.graphics.Palette texture = defaultCache.getPalette();
                                if (texture != null) {
                                    final androidx.palette.graphics.Palette.Swatch colourSwatch = texture.getVibrantSwatch();
                                    if (colourSwatch != null) {
                                        dominantColours.put(i_queueItem.trackInfo.getTitle(),
                                                colourSwatch.getTitleTextColor());
                                    }
                                }
                            } else {
                                // No artwork found for the current track: use the default art
                                final OneImageCache oneImageCache = AppUtils.getArtCache(i_service);
                                if (oneImageCache != null) {
                                    defaultCache.setBitmap(oneImageCache.scaledFor(oneImageCache.getFullSize()),
                                            i_queueItem.trackInfo.getTitle(), key);
                                    defaultCache.usePlaceholderPalette();
                                    dominantColours.put(i_queueItem.trackInfo.getTitle(), Color.rgb(0x77, 0xBB, 0xFF));
                                }
                            }

                            i_actionListener.onAction();
                            endArtLoad();
                            AudioServer.removeTidFromLogStack();
                        }
                    } catch (java.lang.OutOfMemoryError e) {
                        Progress.appendErrorLog("Out of memory in createOneImageCacheForCurrentTrack()! " + e);
                        endArtLoad();
                    } catch (Exception e) {
                        Progress.appendErrorLog("===> Exception in thread createOneImageCacheForCurrentTrack! " + e);
                        endArtLoad();
                    }
                }
            }, "createOneImageCacheForCurrentTrack");
            myT.start();
        }
        else
        {
            i_actionListener.onAction();
        }
    }

    /**
     * volatile so that other threads see updates. beginArtLoad sets it, and endArtLoad clears it
     * to "" once no load is pending.
     */
    static volatile String currentArtTitle = "";

    /**
     * Guarded by the class monitor: it is changed only inside the two synchronized methods below.
     */
    private static int pendingArtLoads = 0;

    /**
     * For example, two loads begin: the count becomes 2 and the title is the second one. The first
     * end drops the count to 1 and keeps the title; the second end drops it to 0 and resets the
     * title to "".
     */
    private static synchronized void beginArtLoad(final String i_title) {
        pendingArtLoads++;
        currentArtTitle = i_title;
    }

    private static synchronized void endArtLoad() {
        // The positive check keeps an unmatched end call from driving the count below zero.
        if (pendingArtLoads > 0 && --pendingArtLoads == 0)
            currentArtTitle = "";
    }

    /**
     * First reads only the bounds. It then decodes with a power-of-two sample size and scales to
     * fit inside the target box while keeping the aspect ratio.
     */
    public static Bitmap decodeScaledFile(final String i_filePath, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        final BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
        bitmapOpt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(i_filePath, bitmapOpt);
        // Without a target, and once the screen size is known (over 100 in each dimension), images
        // larger than the screen are fitted to the screen.
        if ((i_targetAlbumWidth <= 0 || i_targetAlbumHeight <= 0) &&
                ScreenSlidePagerActivity.screenWidth > 100 && ScreenSlidePagerActivity.screenHeight > 100) {
            if (bitmapOpt.outWidth > ScreenSlidePagerActivity.screenWidth ||
                    bitmapOpt.outHeight > ScreenSlidePagerActivity.screenHeight) {
                i_targetAlbumWidth = ScreenSlidePagerActivity.screenWidth;
                i_targetAlbumHeight = ScreenSlidePagerActivity.screenHeight;

                // RGB_565 uses 2 bytes per pixel instead of 4, halving memory for these
                // screen-sized decodes.
                bitmapOpt.inPreferredConfig = Bitmap.Config.RGB_565;
            }
        }

        if (i_targetAlbumWidth > 0 && i_targetAlbumHeight > 0) {
            bitmapOpt.inSampleSize = calculateSampleSize(bitmapOpt, i_targetAlbumWidth, i_targetAlbumHeight);

            bitmapOpt.inJustDecodeBounds = false;
            final Bitmap tempDecodedBitmap1 = BitmapFactory.decodeFile(i_filePath,bitmapOpt);

            // Tries the width ratio first and switches to the height ratio if that overflows. For
            // example, an 800x1200 image to a 600x600 box gives 600x900 by width, which is too
            // tall, so the height ratio 0.5 gives 400x600.
            float scaleWidth = ((float) i_targetAlbumWidth) / bitmapOpt.outWidth;
            float scaleHeight = ((float) i_targetAlbumHeight) / bitmapOpt.outHeight;
            int resultWidth = (int) Math.floor(bitmapOpt.outWidth * scaleWidth);
            int resultHeight = (int) Math.floor(bitmapOpt.outHeight * scaleWidth);

            if (resultWidth > i_targetAlbumWidth || resultHeight > i_targetAlbumHeight) {
                resultWidth = (int) Math.floor(bitmapOpt.outWidth * scaleHeight);
                resultHeight = (int) Math.floor(bitmapOpt.outHeight * scaleHeight);
            }

            // filter=false gives a nearest-neighbour resize.
            final Bitmap scaledArt = Bitmap.createScaledBitmap(tempDecodedBitmap1, resultWidth, resultHeight, false);
            return scaledArt;
        } else {
            // With no usable target, the whole image is decoded at full size.
            bitmapOpt.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(i_filePath, bitmapOpt);
        }
    }

    /**
     * Applies sampling only, with no exact resize. calculateSampleSize keeps both sides at or
     * above the target, so the result can be up to almost twice the target in each dimension.
     */
    public static Bitmap decodeScaledBytes(final byte[] i_bytes, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        final BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
        bitmapOpt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(i_bytes, 0, i_bytes.length, bitmapOpt);

        if (i_targetAlbumWidth > 0 && i_targetAlbumHeight > 0) {
            bitmapOpt.inSampleSize = calculateSampleSize(bitmapOpt, i_targetAlbumWidth, i_targetAlbumHeight);
        }
        bitmapOpt.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(i_bytes, 0, i_bytes.length, bitmapOpt);
    }

    /**
     * Same bounds-then-decode sequence over the document's file descriptor. Returns null when
     * opening or decoding throws.
     */
    public static Bitmap decodeScaledUri(final Context i_context, final Uri i_uri, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        try (final ParcelFileDescriptor parcelFd = i_context.getContentResolver().openFileDescriptor(i_uri, "r")) {
            final FileDescriptor fileDescriptor = parcelFd.getFileDescriptor();

            final BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
            bitmapOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOpt);

            if (i_targetAlbumWidth > 0 && i_targetAlbumHeight > 0) {
                bitmapOpt.inSampleSize = calculateSampleSize(bitmapOpt, i_targetAlbumWidth, i_targetAlbumHeight);
            }
            bitmapOpt.inJustDecodeBounds = false;
            final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOpt);
            parcelFd.close();
            return bitmap;
        } catch (Exception e) {
            Progress.logE("decodeSampledBitmapFromUri", e);
        }
        return null;
    }

    /**
     * Doubles the factor while half the image, divided by it, still meets both targets. For
     * example, 4000x3000 to 500x500 gives halves of 2000x1500: factor 1 passes, 2 gives 1000x750
     * and passes, 4 gives 500x375 and fails on height. The result is 4, which decodes to 1000x750.
     * An image already within the target returns 1.
     */
    public static int calculateSampleSize(final BitmapFactory.Options i_bitmapOpt, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        // Raw height and width of image
        final int height = i_bitmapOpt.outHeight;
        final int width = i_bitmapOpt.outWidth;

        int inSampleSize = 1;

        if (height > i_targetAlbumHeight || width > i_targetAlbumWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= i_targetAlbumHeight
                    && (halfWidth / inSampleSize) >= i_targetAlbumWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Implementations also receive null when no artwork could be produced.
     */
    public interface ArtworkCallback {
        public void onArtworkReady(Bitmap artwork);
    }

    /**
     * A null album is reported at once on the caller's thread; otherwise each call starts its own
     * thread.
     */
    static void fetchAlbumArt(final ESDAlbum album, final LibraryProvider libraryProvider,
                                     final Activity activity, final int albumWidth, final int albumHeight, final ArtworkCallback callback) {
        if (album == null) {
            Progress.appendErrorLog("fetchAlbumArt: i_album is null!");
            callback.onArtworkReady(null);
            return;
        }

        final Thread t = new Thread(new AlbumArtFetchTask(activity, album, albumWidth, albumHeight, callback, libraryProvider), "fetchAlbumArt");
        t.start();
    }

    /**
     * Defaults to false when the preference is unset or there is no context.
     */
    static boolean prefersEmbeddedArt(final Context i_context) {
        if (i_context == null)
            return false;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(i_context);
        if (preferences == null)
            return false;

        return preferences.getBoolean("AlwaysPreferEmbeddedArt", false);
    }

    // Looks up the media store art for a track, returns an empty string if none was found
    private static String getArtFromMediaStore(final Context i_context, final String i_title, final String i_album) {
        // Walks every media row with this title and album. The first distinct non-negative album
        // id that has an art path wins. Returns "" when there are no rows, when no id has art, or
        // on an exception.
        try {
            Cursor cursor = i_context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"album_id"}, "title=? AND album=?", new String[]{i_title, i_album}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    HashSet<Long> checkedAlbumIds = new HashSet<>();
                    int columnIndex = cursor.getColumnIndex("album_id");
                    String artPath = "";
                    do {
                        long albumId = cursor.getLong(columnIndex);
                        if (albumId >= 0 && !checkedAlbumIds.contains(albumId)) {
                            String albumArtPath = getAlbumArtPath(i_context, albumId);
                            if (albumArtPath != null) {
                                artPath = albumArtPath;
                                break;
                            }
                            checkedAlbumIds.add(albumId);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                    return artPath;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Progress.logE("getArtFromMediaStore", e);
        }
        return "";
    }

    /**
     * Sources are tried in this order: embedded bytes on the track info, the cache file, art URLs,
     * file-system and media store lookups, and the thumbnail URL. Returns null for missing inputs.
     * On OutOfMemoryError it returns whatever bitmap had been produced up to that point.
     */
    public static Bitmap getArtwork(final Context i_context,
                             final MediaQueue.QueueItem i_queueItem, int i_requestedWidth,
                             int i_requestedHeight, final boolean i_checkFileSystemAlso) {
        Bitmap artworkBitmap = null;
        try {
            if (i_queueItem == null || i_queueItem.model == null
                    || i_queueItem.trackInfo == null || i_context == null) {
                Progress.appendErrorLog("getArt, failure");
                return null;
            }

            final ESDTrackInfo esdTrackInfo = i_queueItem.trackInfo;

            // Check whether we have embedded file artwork first
            if (esdTrackInfo.getEmbeddedAlbumArtData() != null) {
                final byte[] bytes = esdTrackInfo.getEmbeddedAlbumArtData();
                if (bytes != null) {
                    artworkBitmap = BitmapFactory.decodeByteArray(bytes, 0,
                            bytes.length);
                    if (artworkBitmap != null) {
                        return artworkBitmap;
                    }
                }
            }

            // Otherwise, check whether we have a cache artwork file
            if (esdTrackInfo.getCacheFileName().length() > 0) {
                final java.io.File cacheFile = new java.io.File(
                        esdTrackInfo.getCacheFileName());
                if (cacheFile.exists()) {
                    final byte[] tempBuffer = new byte[(int) cacheFile.length()];
                    int bytesRead;
                    try (final FileInputStream fis = new FileInputStream(cacheFile)) {
                        bytesRead = fis.read(tempBuffer);
                        if (cacheFile.length() == bytesRead) {
                            final Bitmap temp = BitmapFactory.decodeByteArray(tempBuffer, 0, bytesRead);
                            if (temp != null) {
                                return temp;
                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("FileInputStream", e);
                    }
                } else {
                    Logger.logError("Raar, cache file didn't exist!");
                }
            }

            // Next step: does the track have an artURL set?
            if (esdTrackInfo.getArtURL() != null
                    && esdTrackInfo.getArtURL().length() > 0
                    && !(esdTrackInfo.getModelNr() == 4 && esdTrackInfo.getContainsEmbeddedAlbumArt())) {
                try {
                    String tempKey = esdTrackInfo.getArtURL();
                    if (esdTrackInfo.getAlbum() != null)
                        tempKey = tempKey + esdTrackInfo.getAlbum();

                    if (esdTrackInfo.getArtURL().startsWith("http")) {
                        artworkBitmap = AppUtils.loadCachedImage(new OneImageCache.Dimensions(i_requestedWidth, i_requestedHeight), esdTrackInfo.getArtURL(), tempKey);
                        return artworkBitmap;
                    } else if (esdTrackInfo.getArtURL().startsWith("drive/")) {
                        WifiStreamProvider smp = (WifiStreamProvider) playbackBinder.getBrowseService(16);
                        // substring(6) removes the six characters of "drive/"; below, substring(8)
                        // removes "dropbox/".
                        InputStream is = smp.openStream(esdTrackInfo.getArtURL().substring(6));
                        if (is != null) {
                            artworkBitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            if (artworkBitmap != null)
                                return artworkBitmap;
                        }
                    } else if (esdTrackInfo.getArtURL().startsWith("dropbox/")) {
                        DropboxModel smp = (DropboxModel) playbackBinder.getBrowseService(17);
                        InputStream is = smp.getInputStreamDirect(esdTrackInfo.getArtURL().substring(8));
                        if (is != null) {
                            artworkBitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            if (artworkBitmap != null)
                                return artworkBitmap;
                        }
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in getArtworkFromESDTrackInfo " + e.getMessage());
                }

                // Once a track art URL is present, the method returns here even with a null
                // bitmap, so the folder, embedded and thumbnail steps are not tried. The album-URL
                // branch below ends the same way.
                return artworkBitmap;
            } else if (esdTrackInfo.getESDAlbum() != null && esdTrackInfo.getESDAlbum().getArtURL() != null &&
                    esdTrackInfo.getESDAlbum().getArtURL().length() > 0) {

                try {
                    String tempKey = esdTrackInfo.getESDAlbum().getArtURL();
                    if (esdTrackInfo.getAlbum() != null)
                        tempKey = tempKey + esdTrackInfo.getAlbum();

                    if (esdTrackInfo.getESDAlbum().getArtURL().startsWith("http")) {
                        artworkBitmap = AppUtils.loadCachedImage(new OneImageCache.Dimensions(i_requestedWidth, i_requestedHeight), esdTrackInfo.getESDAlbum().getArtURL(), tempKey);
                    }
                } catch (Exception e) {
                    Progress.appendErrorLog("Exception in getArtworkFromESDTrackInfo ESDAlbum " + e.getMessage());
                }

                return artworkBitmap;
            }

            if (i_checkFileSystemAlso) {
                // First check whether we have folder artwork
                artworkBitmap = getFolderArtwork(i_context, i_requestedWidth, i_requestedHeight, i_queueItem);
                if (artworkBitmap == null) {
                    // Ok, no folder artwork, so check, if the database has the info we need
                    if (esdTrackInfo.getDatabaseState() == 2)
                    {
                        ImageLoadTask.fillTrackInfo(esdTrackInfo, i_context);
                    }

                    if (esdTrackInfo.getContainsEmbeddedAlbumArt()) {
                        artworkBitmap = getEmbeddedArtwork(i_context, i_requestedWidth, i_requestedHeight, i_queueItem);
                    } else if (esdTrackInfo.getFileName() != null && !esdTrackInfo.getFileName().contains(":/") && useAndroidDbArt(i_context)) {
                        String artPath = getArtFromMediaStore(i_context, esdTrackInfo.getTitle(),
                                esdTrackInfo.getAlbum());
                        if (artPath.length() > 0)
                            artworkBitmap = BitmapFactory.decodeFile(artPath,
                                    new BitmapFactory.Options());
                    }
                }
            } else {
                // Ok, check, if the database has the info we need
                if (esdTrackInfo.getDatabaseState() == 2)
                {
                    ImageLoadTask.fillTrackInfo(esdTrackInfo, i_context);
                }

                if (esdTrackInfo.getContainsEmbeddedAlbumArt()) {
                    artworkBitmap = AppUtils.getEmbeddedArtwork(i_context, i_requestedWidth, i_requestedHeight, i_queueItem);
                } else {
                    artworkBitmap = AppUtils.getFolderArtwork(i_context, i_requestedWidth, i_requestedHeight, i_queueItem);

                    if (artworkBitmap == null && esdTrackInfo.getFileName() != null && !esdTrackInfo.getFileName().contains(":/") && useAndroidDbArt(i_context)) {
                        String artPath = getArtFromMediaStore(i_context, esdTrackInfo.getTitle(),
                                esdTrackInfo.getAlbum());
                        if (artPath.length() > 0)
                            artworkBitmap = BitmapFactory.decodeFile(artPath,
                                    new BitmapFactory.Options());
                    }
                }
            }

            // Last resort: the thumbnail URL is fetched only when every earlier step produced
            // nothing.
            if (artworkBitmap == null && esdTrackInfo.getThumbnailArtURL() != null && esdTrackInfo.getThumbnailArtURL().length() > 0) {
                try (InputStream thumbnailIs = new URL(esdTrackInfo.getThumbnailArtURL()).openStream()) {
                    artworkBitmap = BitmapFactory.decodeStream(thumbnailIs);
                } catch (MalformedURLException e) {
                    Progress.appendErrorLog("MalformedURLException in getArtworkFromESDTrackInfo");
                } catch (IOException e) {
                    Progress.appendErrorLog("IOException in getArtworkFromESDTrackInfo " + e.getMessage());
                }
            }

            return artworkBitmap;
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("OutOfMemoryError in getArtworkFromESDTrackInfo " + e.getMessage() + ", i_requestedWidth = " + i_requestedWidth + ", i_requestedHeight = " + i_requestedHeight);
        }

        return artworkBitmap;
    }

    /**
     * Gets the image bytes from the track info, else from the cache file, else by native
     * extraction from the audio file. It then fits them to the request, or to the screen when no
     * size is given.
     */
    public static Bitmap getEmbeddedArtwork(Context i_context, int i_requestedWidth, int i_requestedHeight, MediaQueue.QueueItem i_queueItem) {
        byte[] trackArtBytes = null;

        Bitmap artworkBitmap = null;
        final ESDTrackInfo esdTrackInfo = i_queueItem.trackInfo;

        // Check whether we have embedded file artwork first
        if (esdTrackInfo.getEmbeddedAlbumArtData() != null) {
            trackArtBytes = esdTrackInfo.getEmbeddedAlbumArtData();
        }
        // Otherwise, check whether we have a cache artwork file
        else if (esdTrackInfo.getCacheFileName().length() > 0) {
            final java.io.File cacheFile = new java.io.File(
                    esdTrackInfo.getCacheFileName());
            if (cacheFile.exists()) {
                trackArtBytes = new byte[(int) cacheFile.length()];
                try (final FileInputStream fis = new FileInputStream(cacheFile)) {
                    // The count returned by read is ignored; the buffer is decoded as filled.
                    fis.read(trackArtBytes);
                } catch (Exception e) {
                    Progress.logE("FileInputStream", e);
                    trackArtBytes = null;
                }
            } else {
                Logger.logError("Raar, cache file didn't exist!");
            }
        }

        if (trackArtBytes == null) {
            int modelTrackPtr;
            IStreamProvider trackProvider;

            // SAF tracks whose extension is in fileDescriptorExtensions are opened natively through a
            // handle. The persisted URI permissions and the media store client are passed along so
            // the native side can open the document. The client is released as soon as the handle
            // exists.
            if (i_queueItem.model instanceof SafMediaSource && LibraryDatabase.fileDescriptorExtensions.contains(getFileExtension(esdTrackInfo.getFileName()).toLowerCase())) {

                ContentResolver cr = i_context.getContentResolver();
                List<UriPermission> perms = cr.getPersistedUriPermissions();
                ContentProviderClient cpc = cr.acquireContentProviderClient(MediaStore.AUTHORITY);

                Bundle uriPermA = new Bundle();

                ArrayList<UriPermission> arrayList = new ArrayList<>(perms);

                uriPermA.putParcelableArrayList("uriPermissions", arrayList);

                // The raised priority stays on the calling thread after this method returns.
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                modelTrackPtr = SafMediaSource.openMediaFileDescriptor(i_context, esdTrackInfo.getFileName(), uriPermA, cpc);

                if (cpc != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cpc.release();
                    } else {
                        cpc.release();
                    }
                }
                // On this path the native side reads through the handle, so no stream provider is
                // created or freed.
                trackProvider = null;
            } else {
                trackProvider = i_queueItem.model.createStreamProvider(i_context, esdTrackInfo.getFileName(), "getArtworkFromEmbeddedFile");
                // For these network models a missing provider ends the lookup with null. Other
                // models continue with a null provider and handle -1.
                if (trackProvider == null && (i_queueItem.model instanceof SambaShareProvider || i_queueItem.model instanceof WebDavModel || i_queueItem.model instanceof SambaTrack)) {
                    return null;
                }
                modelTrackPtr = -1;
            }

            byte[] embArt;
            // For Wi-Fi streams the ID3 value is passed in place of a file name, together with
            // handle -1.
            if (i_queueItem.model instanceof WifiStreamProvider)
            {
                embArt = AvCodecDecoderUtils.getEmbeddedAlbumArt(esdTrackInfo.getID3(), trackProvider, -1);
            }
            else
            {
                embArt = AvCodecDecoderUtils.getEmbeddedAlbumArt(esdTrackInfo.getFileName(), trackProvider, modelTrackPtr);
            }

            // The native provider is freed right after extraction, whether or not bytes were
            // found.
            if (trackProvider != null) {
                NativeProviderFactory.deleteIStreamProvider(trackProvider);
            }

            trackArtBytes = embArt;
        }

        if (trackArtBytes != null) {
            final BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
            bitmapOpt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(trackArtBytes, 0, trackArtBytes.length, bitmapOpt);

            int targetAlbumWidth = i_requestedWidth;
            int targetAlbumHeight = i_requestedHeight;
            // With no requested size, the bytes are decoded whole when the screen size is unknown
            // (100 or less) or the image already fits the screen; otherwise the screen becomes the
            // target.
            if (targetAlbumWidth <= 0 || targetAlbumHeight <= 0) {
                if (ScreenSlidePagerActivity.screenWidth <= 100 ||
                        ScreenSlidePagerActivity.screenHeight <= 100) {
                    return BitmapFactory.decodeByteArray(trackArtBytes, 0, trackArtBytes.length);
                }
                if (bitmapOpt.outWidth > ScreenSlidePagerActivity.screenWidth ||
                        bitmapOpt.outHeight > ScreenSlidePagerActivity.screenHeight) {
                    targetAlbumWidth = ScreenSlidePagerActivity.screenWidth;
                    targetAlbumHeight = ScreenSlidePagerActivity.screenHeight;

                }
                else
                {
                    return BitmapFactory.decodeByteArray(trackArtBytes, 0, trackArtBytes.length);
                }
            }

            // Fits to the target as in decodeScaledFile. decodeScaledBytes then samples, and an
            // exact filtered resize follows when the sampled size is off. The sampled bitmap is
            // recycled whenever a new one replaces it.
            if (bitmapOpt.outWidth > 0 && bitmapOpt.outHeight > 0) {
                float scaleWidth = ((float) targetAlbumWidth) / bitmapOpt.outWidth;
                float scaleHeight = ((float) targetAlbumHeight) / bitmapOpt.outHeight;
                int resultWidth = (int) Math.floor(bitmapOpt.outWidth * scaleWidth);
                int resultHeight = (int) Math.floor(bitmapOpt.outHeight * scaleWidth);

                if (resultWidth > targetAlbumWidth || resultHeight > targetAlbumHeight) {
                    resultWidth = (int) Math.floor(bitmapOpt.outWidth * scaleHeight);
                    resultHeight = (int) Math.floor(bitmapOpt.outHeight * scaleHeight);
                }

                artworkBitmap = decodeScaledBytes(trackArtBytes, resultWidth, resultHeight);
                if (artworkBitmap != null && (artworkBitmap.getWidth() != resultWidth || artworkBitmap.getHeight() != resultHeight))
                {
                    final Bitmap temp = Bitmap.createScaledBitmap(artworkBitmap, resultWidth, resultHeight, true);
                    if (temp != artworkBitmap)
                        artworkBitmap.recycle();
                    return temp;
                }
            }
            // Also reached when the bounds could not be read (zero width or height), which leaves
            // artworkBitmap null.
            if (artworkBitmap == null) {
                Logger.logError("getArtworkFromEmbeddedFile returns null!");
                return null;
            } else {
                return artworkBitmap;
            }
        }

        return null;
    }

    /**
     * Lists i_filePath on the server, downloads one cover to imagecache.<ext> in the app directory
     * (replacing any earlier file there) and decodes it. Named covers (folder.jpg/.jpeg/.png,
     * cover.jpg/.png) under 2 MB win at once; otherwise the first .jpg under 2 MB is used. Returns
     * null without a client, when isConnected() is false, or on any failure.
     */
    static Bitmap getFtpArtwork(org.apache.commons.net.ftp.FTPClient i_ftpClient,
                                       final NetworkShareConfig i_nsi, String i_filePath, int i_targetAlbumWidth, int i_targetAlbumHeight, final Context i_context) {
        try {
            if (i_filePath == null || i_filePath.length() <= 0 ||
                    i_ftpClient == null || !i_ftpClient.isConnected()) {
                return null;
            }

            // The listing goes through FtpConnectionHolder with the share config rather than
            // directly through the client.
            final org.apache.commons.net.ftp.FTPFile[] folderFiles = FtpConnectionHolder.getInstance().listFiles(i_ftpClient, i_nsi, i_filePath);
            if (folderFiles == null)
                return null;

            // A 128 KiB transfer buffer for the download below.
            i_ftpClient.setBufferSize(131072);

            org.apache.commons.net.ftp.FTPFile foundArtFile = null;

            // First scan for a file named folder.jpg
            for (final org.apache.commons.net.ftp.FTPFile fileInfo : folderFiles) {
                if ((fileInfo.getName().toLowerCase().contentEquals("folder.jpg") ||
                        fileInfo.getName().toLowerCase().contentEquals("folder.jpeg") ||
                        fileInfo.getName().toLowerCase().contentEquals("folder.png") ||
                        fileInfo.getName().toLowerCase().contentEquals("cover.jpg") ||
                        fileInfo.getName().toLowerCase().contentEquals("cover.png")) && fileInfo.getSize() < (2 * 1024 * 1024)) {
                    // Found folder.jpg

                    final String fileExtension = getFileExtension(fileInfo.getName());
                    final String ftpArtFile = MediaPlaybackService.getUappDirectory(i_context) + "/imagecache." + fileExtension;

                    // Read the bytes of this file from the ftp server
                    if (AppUtils.copyFtpFileToLocal(i_ftpClient, i_filePath + "/" + fileInfo.getName(), ftpArtFile)) {
                        final Bitmap art = decodeScaledFile(ftpArtFile, i_targetAlbumWidth, i_targetAlbumHeight);
                        return art;
                    }
                } else if (foundArtFile == null && fileInfo.getName().toLowerCase().endsWith(".jpg") && fileInfo.getSize() < (2 * 1024 * 1024)) {
                    foundArtFile = fileInfo;
                }
            }

            if (foundArtFile == null) {
                return null;
            }

            // At this point, we know a jpg art file exists, so let's download it and extract the artwork bytes from it
            final String fileExtension = getFileExtension(foundArtFile.getName());
            final String ftpArtFile = MediaPlaybackService.getUappDirectory(i_context) + "/imagecache." + fileExtension;

            // Read the bytes of this file
            final boolean success = AppUtils.copyFtpFileToLocal(i_ftpClient, i_filePath + "/" + foundArtFile.getName(), ftpArtFile);
            if (success) // if we successfully downloaded the file, decode it
            {
                return decodeScaledFile(ftpArtFile, i_targetAlbumWidth, i_targetAlbumHeight);
            }
            else
            {
                return null;
            }
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("OutOfMemoryError in getArtworkFromFTPFile");
        } catch (Exception e) {
            Progress.logE("getArtworkFromFTPFile", e);
        }
        return null;
    }

    /**
     * Considers only directories with at most 400 entries. A named cover is returned regardless of
     * size; otherwise the first .jpg under 4 MiB is used, else the first .png under 4 MiB. Returns
     * null otherwise.
     */
    public static FileEntry findCoverFile(final FileEntry i_folderFile)
    {
        final ArrayList<FileEntry> folderFiles;
        if (i_folderFile != null && i_folderFile.isDirectory() && (folderFiles = i_folderFile.listFiltered(null)).size() <= 400)
        {
            FileEntry foundArtFile = null;
            FileEntry foundArtPngFile = null;

            // First scan for a file named folder.jpg
            for (final FileEntry smbFile : folderFiles) {
                if ((smbFile.getName().toLowerCase().contentEquals("folder.jpg") ||
                        smbFile.getName().toLowerCase().contentEquals("folder.jpeg") ||
                        smbFile.getName().toLowerCase().contentEquals("folder.png") ||
                        smbFile.getName().toLowerCase().contentEquals("cover.jpg") ||
                        smbFile.getName().toLowerCase().contentEquals("cover.png")))
                {
                    // Found folder.jpg
                    return smbFile;
                } else if (foundArtFile == null && smbFile.getName().toLowerCase().endsWith(".jpg") && smbFile.length() < 4 * 1024 * 1024) {
                    foundArtFile = smbFile;
                } else if (foundArtPngFile == null && smbFile.getName().toLowerCase().endsWith(".png") && smbFile.length() < 4 * 1024 * 1024) {
                    foundArtPngFile = smbFile;
                }
            }

            if (foundArtFile != null)
            {
                return foundArtFile;
            }
            else if (foundArtPngFile != null)
            {
                return foundArtPngFile;
            }
        }

        return null;
    }


    /**
     * Searches a local directory with fewer than 400 entries for a named cover, else the first
     * .jpg or .png under 4 MiB. JPEG wins over PNG.
     */
    static Bitmap getFolderFileArtwork(String filePath, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        if (filePath != null) { // check if there is eg a folder.jpg in the folder that we can use as album art
            final java.io.File thisFile = new java.io.File(filePath);
            if (thisFile.isDirectory()) {
                java.io.File[] allFilesInFolder;
                java.io.File foundArtFile = null;
                java.io.File foundArtPngFile = null;
                allFilesInFolder = thisFile.listFiles();
                if (allFilesInFolder != null && allFilesInFolder.length < 400) {
                    for (final java.io.File anAllFilesInFolder : allFilesInFolder) {
                        if ((anAllFilesInFolder.getName().toLowerCase().contentEquals("folder.jpg") ||
                                anAllFilesInFolder.getName().toLowerCase().contentEquals("folder.jpeg") ||
                                anAllFilesInFolder.getName().toLowerCase().contentEquals("folder.png") ||
                                anAllFilesInFolder.getName().toLowerCase().contentEquals("cover.jpg") ||
                                anAllFilesInFolder.getName().toLowerCase().contentEquals("cover.png"))) {
                            // Found folder.jpg
                            try {
                                final String fileAbsPath = anAllFilesInFolder
                                        .getCanonicalPath();
                             return decodeScaledFile(fileAbsPath, i_targetAlbumWidth, i_targetAlbumHeight);
                            } catch (java.lang.OutOfMemoryError e) {
                                Progress.appendErrorLog("   getArtFromFile: OutOfMemoryError");
                            } catch (Exception e) {
                                Progress.appendErrorLog("   getArtFromFile: Exception = " + e + ", " + e.getMessage());
                            }

                            // After a named cover fails to decode, the loop stops. Only fallback
                            // candidates seen before it in listing order can still be used, and
                            // File.listFiles guarantees no order.
                            break;
                        } else if (foundArtFile == null && anAllFilesInFolder.getName().toLowerCase().endsWith(".jpg") && anAllFilesInFolder.length() < 4 * 1024 * 1024) {
                            // the size check is to save resources and only allow a normal size album art, 4 MB max
                            foundArtFile = anAllFilesInFolder;
                        }
                        else if (foundArtPngFile == null && anAllFilesInFolder.getName().toLowerCase().endsWith(".png") && anAllFilesInFolder.length() < 4 * 1024 * 1024) {
                            // the size check is to save resources and only allow a normal size album art, 4 MB max
                            foundArtPngFile = anAllFilesInFolder;
                        }
                    }

                    if (foundArtFile != null || foundArtPngFile != null) {
                        try {
                            String fileAbsPath;
                            if (foundArtFile != null)
                                fileAbsPath = foundArtFile.getCanonicalPath();
                            else
                                fileAbsPath = foundArtPngFile.getCanonicalPath();
                            final Bitmap coverBitmap = decodeScaledFile(fileAbsPath, i_targetAlbumWidth, i_targetAlbumHeight);
                            return coverBitmap;
                        } catch (java.lang.OutOfMemoryError e) {
                            Progress.appendErrorLog("   getArtFromFile: OutOfMemoryError2");
                        } catch (Exception e) {
                            Progress.appendErrorLog("   getArtFromFile: Exception2 = " + e + ", " + e.getMessage());
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Bitmap getFolderArtwork(final Context i_context, int i_requestedWidth, int i_requestedHeight,
                                          MediaQueue.QueueItem i_queueItem) {
        Bitmap artworkBitmap = null;
        final ESDTrackInfo esdTrackInfo = i_queueItem.trackInfo;
        String filePath = esdTrackInfo.getFileName();
        if (filePath.startsWith("content://")) {
            final FileEntry folderFile = i_queueItem.model.getFileEntry(filePath, false);
            if (folderFile != null)
            {
                final FileEntry parentEntry = folderFile.getParent();
                if (parentEntry != null)
                    artworkBitmap = AppUtils.getSafFolderArtwork(i_context, parentEntry, i_requestedWidth, i_requestedHeight);
            }
        } else if (!filePath.contains(":/")) { // if it's not a network stream, check for files like folder.jpg in the file system
            artworkBitmap = getFolderFileArtwork(StorageFileUtils.getParentPath(filePath), i_requestedWidth, i_requestedHeight);
        } else if (filePath.startsWith("smb://") && i_queueItem.model instanceof SambaShareProvider) { // If it's a smb file that's currently playing, check for artwork file on the smb server
            NetworkShareConfig baseConf = SambaShareProvider.findShareForAddress(SambaShareProvider.loadNetworkShares(i_context), filePath, NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V1);

            if (baseConf != null) {
                // Credentials come from the share config that matched this address for SMB v1.
                NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", baseConf.domain, baseConf.getPassword());
                try {
                    SmbFile smbFile = new SmbFile(filePath, auth);
                    final String parentPath = smbFile.getParent();
                    final SmbFile folderSmbFile = new SmbFile(parentPath, auth);
                    // The parent is searched only when the server reports it as a directory.
                    if (folderSmbFile.isDirectory()) {
                        artworkBitmap = AppUtils.getSmbV1FolderArtwork(baseConf, parentPath, i_requestedWidth, i_requestedHeight);
                    }
                } catch (MalformedURLException e) {
                    Progress.appendErrorLog("MalformedURLException2 in getArtworkFromESDTrackInfo " + e.getMessage());
                } catch (SmbException e) {
                    Progress.appendErrorLog("SmbException2 in getArtworkFromESDTrackInfo " + e.getMessage());
                }
            }
        }
        else if (filePath.startsWith("smb://") && i_queueItem.model instanceof SambaTrack) { // If it's a smb file that's currently playing, check for artwork file on the smb server
            NetworkShareConfig baseConf = SambaShareProvider.findShareForAddress(SambaShareProvider.loadNetworkShares(i_context), filePath, NetworkShareConfig.NetworkType.NETWORK_TYPE_SAMBA_V2);

            if (baseConf != null) {
                try {
                    final String parentPath = SambaFileBrowserFragment2.getParentPath(filePath);
                    String pathInShare = SambaTrack.getPathInShare(parentPath);
                    artworkBitmap = AppUtils.getSmbV2FolderArtwork(i_context, baseConf, pathInShare, i_requestedWidth, i_requestedHeight);
                } catch (Exception e) {
                    Progress.appendErrorLog("SMBv2 SmbException2 in getArtworkFromESDTrackInfo " + e.getMessage());
                }
            }
        }
        else if (i_queueItem.model instanceof WebDavModel)
        {
            // WebDAV
            try {
                NetworkShareConfig baseConf = SambaShareProvider.findShareForAddress(SambaShareProvider.loadNetworkShares(i_context), filePath, NetworkShareConfig.NetworkType.NETWORK_TYPE_WEBDAV);

                if (baseConf != null) {
                    final String parentPath = WebDavBrowserFragment.parentPath(filePath);
                    com.thegrizzlylabs.sardineandroid.Sardine wdc;
                    // The enabled flag picks a client built by createClient over a plain client
                    // with credentials set on it.
                    if (baseConf.enabled) {
                        wdc = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine(WebDavBrowserFragment.createClient(baseConf.domain, baseConf.getPassword()));
                    }
                    else
                    {
                        wdc = new com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine();
                        wdc.setCredentials(baseConf.domain, baseConf.getPassword());
                    }
                    final List<com.thegrizzlylabs.sardineandroid.DavResource> webDavFileEntries = wdc.list(parentPath);

                    com.thegrizzlylabs.sardineandroid.DavResource foundArtFile = null;
                    com.thegrizzlylabs.sardineandroid.DavResource foundArtPngFile = null;

                    // First scan for a file named folder.jpg
                    for (final com.thegrizzlylabs.sardineandroid.DavResource wdEntry : webDavFileEntries) {
                        if ((wdEntry.getName().toLowerCase().contentEquals("folder.jpg")
                                || wdEntry.getName().toLowerCase().contentEquals("folder.jpeg")
                                || wdEntry.getName().toLowerCase().contentEquals("folder.png")
                                || wdEntry.getName().toLowerCase().contentEquals("cover.jpg")
                                || wdEntry.getName().toLowerCase().contentEquals("cover.png"))) {
                            try (InputStream artFileIs = wdc.get(parentPath + "/" + wdEntry.getName())) {
                                if (artFileIs != null) {
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    final byte[] bytes = new byte[4096];
                                    int read;
                                    while ((read = artFileIs.read(bytes, 0, bytes.length)) != -1) {
                                        bos.write(bytes, 0, read);
                                    }
                                    bos.flush();
                                    byte[] fileBytes = bos.toByteArray();
                                    // The bytes are decoded only when their count equals the size
                                    // the server reported. Otherwise the loop stops, and only
                                    // fallbacks seen earlier remain.
                                    if (fileBytes.length == wdEntry.getContentLength().longValue()) {
                                        return decodeScaledBytes(fileBytes, i_requestedWidth, i_requestedHeight);
                                    }
                                }
                            } catch (java.lang.OutOfMemoryError e) {
                                Progress.appendErrorLog("   WebDAV getArtFromFile: OutOfMemoryError");
                            } catch (Exception e) {
                                Progress.appendErrorLog("   WebDAV getArtFromFile: Exception = " + e + ", " + e.getMessage());
                            }

                            break;
                        } else if (foundArtFile == null && wdEntry.getName().toLowerCase().endsWith(".jpg") && wdEntry.getContentLength() < 4 * 1024 * 1024) {
                            // the size check is to save resources and only allow a normal size album art, 4 MB max
                            foundArtFile = wdEntry;
                        } else if (foundArtPngFile == null && wdEntry.getName().toLowerCase().endsWith(".png") && wdEntry.getContentLength() < 4 * 1024 * 1024) {
                            // the size check is to save resources and only allow a normal size album art, 4 MB max
                            foundArtPngFile = wdEntry;
                        }
                    }

                    if (foundArtFile != null || foundArtPngFile != null) {
                        try {
                            String fileName;
                            if (foundArtFile != null)
                                fileName = foundArtFile.getName();
                            else
                                fileName = foundArtPngFile.getName();
                            // The fallback is read completely into memory before being decoded.
                            try (InputStream fallbackIs = wdc.get(parentPath + "/" + fileName)) {
                                return decodeScaledBytes(Progress.getBytes(fallbackIs), i_requestedWidth, i_requestedHeight);
                            }
                        } catch (java.lang.OutOfMemoryError e) {
                            Progress.appendErrorLog("   WebDAV getArtFromFile: OutOfMemoryError2");
                        } catch (Exception e) {
                            Progress.appendErrorLog("   WebDAV getArtFromFile: Exception2 = " + e + ", " + e.getMessage());
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Progress.logE("getArtworkFromFolder WebDAV", e);
            }
        }
        return artworkBitmap;
    }

    @SuppressLint("NewApi")
    static Bitmap getSafFolderArtwork(Context i_context, FileEntry i_folderFile, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        Bitmap result = null;

        try {
            if (i_folderFile != null && i_folderFile.isDirectory()) {
                // look for a cover image in the folder
                FileEntry coverFile = findCoverFile(i_folderFile);
                if (coverFile != null)
                {
                    // The cover entry's path is parsed as a content URI and decoded through the
                    // content resolver.
                    final Uri asUri = Uri.parse(coverFile.getPath());
                    result = AppUtils.decodeScaledUri(i_context, asUri, i_targetAlbumWidth, i_targetAlbumHeight);
                }
            }
        } catch (Exception e)
        {
            Progress.logE("getArtworkFromSAFFolder",e);
        }

        return result;
    }

    static Bitmap getSmbV1FolderArtwork(final NetworkShareConfig i_nsc,
                                               String i_filePath, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        SmbFile foundArtFile = null;
        try {
            if (i_filePath == null || i_filePath.length() <= 0 ||
                    i_nsc == null) {
                return null;
            }

            // Adds the trailing slash so that jcifs treats the path as a directory.
            if (!i_filePath.endsWith("/"))
            {
                i_filePath += "/";
            }

            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", i_nsc.domain, i_nsc.getPassword());
            SmbFile smbFile = new SmbFile(i_filePath, auth);
            if (!smbFile.isDirectory())
                return null;

            final jcifs.smb.SmbFile[] folderFiles = smbFile.listFiles();
            if (folderFiles == null)
                return null;

            // First scan for a file named folder.jpg
            for (final jcifs.smb.SmbFile smbFileA : folderFiles) {
                // A named cover under 2 MiB returns as soon as its bytes are read; a failed read
                // keeps the scan going.
                if ((smbFileA.getName().toLowerCase().contentEquals("folder.jpg") ||
                        smbFileA.getName().toLowerCase().contentEquals("folder.jpeg") ||
                        smbFileA.getName().toLowerCase().contentEquals("folder.png") ||
                        smbFileA.getName().toLowerCase().contentEquals("cover.jpg") ||
                        smbFileA.getName().toLowerCase().contentEquals("cover.png"))
                        && smbFileA.length() < (2 * 1024 * 1024)) {
                    // Found folder.jpg
                    final byte[] bytes = readSmbFileBytes(smbFileA);
                    if (bytes != null) {
                        return decodeScaledBytes(bytes, i_targetAlbumWidth, i_targetAlbumHeight);
                    }
                } else if (foundArtFile == null && smbFileA.getName().toLowerCase().endsWith(".jpg") && smbFileA.length() < (2 * 1024 * 1024)) {
                    foundArtFile = smbFileA;
                }
            }

            if (foundArtFile == null) {
                return null;
            }
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("OutOfMemoryError in getArtworkFromSmbFile2");
            return null;
        } catch (SmbAuthException e) {
            Progress.appendLog("SMB access was denied for " + i_filePath);
            return null;
        } catch (Exception e) {
            Progress.logE("getArtworkFromSmbFile2", e);
            return null;
        }

        // The fallback .jpg is downloaded only after the scan found no usable named cover.
        try {
            // At this point, we know a jpg art file exists, so let's download it and extract the artwork bytes from it
            // Read the bytes of this file
            final byte[] bytes = readSmbFileBytes(foundArtFile);
            return bytes != null ? decodeScaledBytes(bytes, i_targetAlbumWidth, i_targetAlbumHeight) : null;
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("OutOfMemoryError in getArtworkFromSmbFile");
        } catch (Exception e) {
            Progress.logE("getArtworkFromSmbFile", e);
        }
        return null;
    }

    static Bitmap getSmbV2FolderArtwork(final Context i_context, final NetworkShareConfig i_nsc,
                                               String i_filePath, int i_targetAlbumWidth, int i_targetAlbumHeight) {
        FileIdBothDirectoryInformation foundArtFile = null;
        DiskShare smbShare;
        List<FileIdBothDirectoryInformation> fileList;
        try {
            if (i_filePath == null || i_filePath.length() <= 0 ||
                    i_nsc == null) {
                return null;
            }

            final SmbSessionHolder smbSessionHolder = SmbSessionHolder.getInstance();
            final MediaPlaybackService.LocalBinder binder = playbackBinder;
            // Passes the running service when a binder exists, and null otherwise.
            smbShare = smbSessionHolder.getShare(i_nsc, binder != null ? binder.serviceRef.get() : null);
            if (smbShare == null || !smbShare.folderExists(i_filePath)) {
                return null;
            }

            fileList = smbShare.list(i_filePath);
            if (fileList == null)
                return null;

            // First scan for a file named folder.jpg
            for (final FileIdBothDirectoryInformation smbFileA : fileList) {
                if ((smbFileA.getFileName().toLowerCase().contentEquals("folder.jpg") ||
                        smbFileA.getFileName().toLowerCase().contentEquals("folder.jpeg") ||
                        smbFileA.getFileName().toLowerCase().contentEquals("folder.png") ||
                        smbFileA.getFileName().toLowerCase().contentEquals("cover.jpg") ||
                        smbFileA.getFileName().toLowerCase().contentEquals("cover.png"))
                        && smbFileA.getAllocationSize() < (2 * 1024 * 1024)) {
                    // Found folder.jpg
                    final byte[] bytes = readSmbV2FileBytes(smbShare,i_nsc.username + "/" + i_nsc.statusText + "/" + i_filePath + "/" + smbFileA.getFileName());
                    if (bytes != null) {
                        return decodeScaledBytes(bytes, i_targetAlbumWidth, i_targetAlbumHeight);
                    }
                } else if (foundArtFile == null && smbFileA.getFileName().toLowerCase().endsWith(".jpg") && smbFileA.getAllocationSize() < (2 * 1024 * 1024)) {
                    foundArtFile = smbFileA;
                }
            }

            if (foundArtFile == null) {
                return null;
            }
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("SMBv2 OutOfMemoryError in getArtworkFromSmbFile2");
            return null;
        } catch (Exception e) {
            Progress.logE("SMBv2 getArtworkFromSmbFile2 " + i_filePath, e);
            return null;
        }

        try {
            // At this point, we know a jpg art file exists, so let's download it and extract the artwork bytes from it
            // Read the bytes of this file
            final byte[] bytes = readSmbV2FileBytes(smbShare,i_nsc.username + "/" + i_nsc.statusText + "/" + i_filePath + "/" + foundArtFile.getFileName());
            return bytes != null ? decodeScaledBytes(bytes, i_targetAlbumWidth, i_targetAlbumHeight) : null;
        } catch (java.lang.OutOfMemoryError e) {
            Progress.appendErrorLog("SMBv2 OutOfMemoryError in getArtworkFromSmbFile");
        } catch (Exception e) {
            Progress.logE("SMBv2 getArtworkFromSmbFile", e);
        }
        return null;
    }
}
