/*
 * Keeps the library's sources and tracks in SQLite and answers its browse, search, favourite and
 * history queries from it. A scan starts with scanEntries, updateEntry, addPlayListToLibrary or
 * startScan. The state then leaves DB_READY, and a LibraryScan thread lists each source and posts
 * one FillDatabaseTask per listed source to the main looper; the package-private helpers further
 * down read tags and write rows per source id. The static databaseState and the volatile stopScan
 * and closeDbAfterScan flags are shared by that thread, the main thread and close(). Most queries
 * join TRACK_SELECT or ALBUM_SELECT with a clause and PAGE, and args() binds limit and offset
 * last.
 */
package com.talridex.usbaudioplayershared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDGenre;
import com.talridex.usbplayernative.ESDPlayList;
import com.talridex.usbplayernative.ESDTrackInfo;

import org.jupnp.model.meta.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The local music library: an SQLite database of the tracks found in the folders the user chose
 * (sources), with their albums, artists, genres and composers, play counts and favourites.
 * Queries run on the calling thread and hand their results to the callback before they return,
 * so a caller on the UI thread gets its callback on the UI thread. Scans list the folders on a
 * background thread and fill the tracks with FillDatabaseTask.
 */
public class LibraryDatabase extends SQLiteOpenHelper implements LibraryProvider {

    /**
     * scanEntries and addToLibrary set DB_SCANNING, and startScan sets DB_AUTO_SCANNING. Any state
     * other than DB_READY makes close() defer, and makes scanEntries, startScan and updateEntry
     * refuse a new scan.
     */
    public enum DatabaseState {
        DB_READY,
        DB_SCANNING,
        DB_AUTO_SCANNING
    }

    /**
     * Receives the progress of a scan. A max of zero or less means the scan of a folder ended.
     */
    public interface ProgressListener {
        void onProgress(String message, int progress, int max);

        /**
         * In the code shown it is called only from the main thread, and only when a scan thread
         * handed no entry to a FillDatabaseTask.
         */
        void onFinished();

        void onWarning(int numItemsWithWarnings);
    }

    /**
     * One folder (or network folder, or playlist) whose tracks are in the library. id is the row
     * of the source, -1 before it is stored.
     */
    public static class LibraryEntry {
        public String path;
        /**
         * Entries of type 8 are read as playlist files. Types 1, 8 and 10 count as local for
         * startScan and refreshLibrary. Type 4 is matched against present UPnP servers by key.
         */
        public int type;
        public long id;
        public String title;
        /**
         * For type 4 sources, refreshLibrary compares it with the UDN identifier strings of the
         * media servers that are present.
         */
        public String key;
        public String extra;
        /**
         * getEntries sets it from offlineSources. An entry built in code starts as online until it
         * is read back from the database.
         */
        public boolean online = true;

        public LibraryEntry(String path, int type, long id, String title, String key, String extra) {
            this.path = path;
            this.type = type;
            this.id = id;
            this.title = title;
            this.key = key;
            this.extra = extra;
        }
    }

    /**
     * Static, so every LibraryDatabase instance shares one scan state. It is volatile because it
     * is written on calling threads and in runnables posted to the main looper, and read from any
     * thread.
     */
    public static volatile DatabaseState databaseState = DatabaseState.DB_READY;
    /**
     * The scan thread sets it before listing each entry: the entry's title, or its path when the
     * title is empty.
     */
    public static volatile String progressMessage = "";
    /**
     * Reset to 100 when a scan ends without starting any fill task. Nothing else in the code shown
     * writes it.
     */
    public static volatile int progressPercent = 100;

    /**
     * SAF tracks with these extensions are read through a file descriptor instead of a stream:
     * MP4 files often keep their index at the end of the file.
     */
    public static final HashSet<String> fileDescriptorExtensions = new HashSet<>(Arrays.asList("m4a", "mp4"));

    /**
     * Supplies the browse services, the UPnP service, the queue, the preferences and the context
     * that scans, queries and playback use.
     */
    final MediaPlaybackService service;
    /**
     * Only onFinished is called in the code shown, from the main thread. A null listener is
     * skipped.
     */
    public ProgressListener progressListener = null;
    /**
     * Set to stop a running scan at its next batch; the scan clears it when it ends.
     */
    public volatile boolean stopScan = false;
    /**
     * Set by close() while a scan runs, so that the scan closes the database when it is done.
     */
    public volatile boolean closeDbAfterScan = false;

    /**
     * Bound to the main looper. AsyncTask.execute must be called on the main thread, while scans
     * list folders on their own thread, so tasks and the end-of-scan work are posted through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids of sources that refreshLibrary found unreachable. Access goes through its own monitor
     * because refreshLibrary clears and refills the set while getEntries reads it.
     */
    private final HashSet<Long> offlineSources = new HashSet<>();

    /**
     * The column order is a contract: queryTracks reads columns 0 to 23 by position, so any column
     * added or moved here must be mirrored there. The album artist comes from a second join on
     * artists, aliased aa, through the album.
     */
    private static final String TRACK_SELECT = "SELECT t._id, t.file_name, t.model, t.title, ar.name, t.artist_id, al.title, t.album_id, aa.name, al.artist_id, g.name, c.name, " +
            "t.track_nr, t.disc_nr, t.year, t.duration, t.sample_rate, t.resolution, t.channels, t.bit_rate, t.rating, t.embedded_art, t.comment, t.added_at " +
            "FROM tracks t LEFT JOIN artists ar ON ar._id = t.artist_id LEFT JOIN albums al ON al._id = t.album_id LEFT JOIN artists aa ON aa._id = al.artist_id " +
            "LEFT JOIN genres g ON g._id = t.genre_id LEFT JOIN composers c ON c._id = t.composer_id";
    /**
     * The aggregates need a GROUP BY, which comes from ALBUM_ORDER or from the caller's own
     * clause, and queryAlbums reads the columns by position. MIN(t._id) picks one track of the
     * album for embedded art. MIN(model = 1 OR model = 10) is 1 only when every track of the album
     * has model 1 or 10, so an album is deletable only if all its tracks are.
     */
    private static final String ALBUM_SELECT = "SELECT al._id, al.title, aa.name, al.artist_id, MAX(t.year), MAX(t.added_at), COUNT(t._id), MIN(t._id), MIN(t.model = 1 OR t.model = 10), MIN(g.name) " +
            "FROM albums al JOIN tracks t ON t.album_id = al._id LEFT JOIN artists aa ON aa._id = al.artist_id LEFT JOIN genres g ON g._id = t.genre_id";
    private static final String TRACK_ORDER = " ORDER BY t.title COLLATE NOCASE";
    /**
     * Carries the GROUP BY that ALBUM_SELECT's aggregates need, so any WHERE clause must come
     * before it, and clauses that group on their own must not append it again.
     */
    private static final String ALBUM_ORDER = " GROUP BY al._id ORDER BY al.title COLLATE NOCASE";
    /**
     * Always the last two placeholders, filled by args(). In SQLite, a LIMIT of -1 means no limit.
     */
    private static final String PAGE = " LIMIT ? OFFSET ?";

    public LibraryDatabase(MediaPlaybackService service, String name) {
        // Schema version 1 with no cursor factory. Raising the version would call onUpgrade, which
        // leaves the tables as they are.
        super(service, name, null, 1);
        this.service = service;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // scanned_at stays 0 until finishScan stamps the source with the current time in
        // milliseconds.
        db.execSQL("CREATE TABLE sources (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, type INTEGER, title TEXT, source_key TEXT, extra TEXT, scanned_at INTEGER DEFAULT 0)");
        // The name is UNIQUE, so nameId's lookup-then-insert keeps one row per exact name. The
        // same holds for the genres and composers tables.
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, favourite INTEGER DEFAULT 0)");
        // No uniqueness constraint: albumId treats the title plus the artist, with a null artist
        // counted as 0, as the album's key.
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist_id INTEGER, favourite INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE composers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        // file_name is UNIQUE, which lets writeTrack update by file name and lets deletes match
        // one row. rating, play_count, last_played and favourite survive rescans because
        // writeTrack's update does not set them.
        db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT UNIQUE, source_id INTEGER, model INTEGER, title TEXT, " +
                "artist_id INTEGER, album_id INTEGER, genre_id INTEGER, composer_id INTEGER, track_nr INTEGER, disc_nr INTEGER, year INTEGER, duration REAL, " +
                "sample_rate INTEGER, resolution INTEGER, channels INTEGER, bit_rate INTEGER, rating INTEGER DEFAULT 0, embedded_art INTEGER, comment TEXT, " +
                "added_at INTEGER, play_count INTEGER DEFAULT 0, last_played INTEGER DEFAULT 0, favourite INTEGER DEFAULT 0)");
        // Serves the per-album lookups and the per-source deletes and reads of a scan.
        db.execSQL("CREATE INDEX tracks_album ON tracks(album_id)");
        db.execSQL("CREATE INDEX tracks_source ON tracks(source_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the database if needed and resets the scan state and flags. It then recomputes which
     * sources are offline, so it belongs before any scan starts.
     */
    public void open() {
        getWritableDatabase();
        databaseState = DatabaseState.DB_READY;
        stopScan = false;
        closeDbAfterScan = false;
        refreshLibrary();
    }

    /**
     * While a scan runs, the scan closes the database when it ends.
     */
    @Override
    public synchronized void close() {
        // During a scan, the scan is asked to stop and the real close is left to the code that
        // ends it. scanInBackground does this itself when it started no task.
        if (databaseState != DatabaseState.DB_READY) {
            closeDbAfterScan = true;
            stopScan = true;
        } else
            super.close();
    }

    public boolean isReady() {
        return databaseState == DatabaseState.DB_READY;
    }

    /**
     * Removes every track, album, artist, genre, composer and folder.
     */
    public void clear() {
        // All six tables are emptied in one transaction, so a failure rolls everything back.
        // AUTOINCREMENT keeps new ids above the old ones, so ids held elsewhere never match new
        // rows. offlineSources is left as it is.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : new String[]{"tracks", "albums", "artists", "genres", "composers", "sources"})
                db.delete(table, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- Folders and scanning ----

    public ArrayList<LibraryEntry> getEntries() {
        // Rows come back in insertion order, and a null title, key or extra becomes empty text. An
        // error is logged, and the entries read up to that point are returned.
        ArrayList<LibraryEntry> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, path, type, title, source_key, extra FROM sources ORDER BY _id", null)) {
            while (c.moveToNext()) {
                LibraryEntry entry = new LibraryEntry(c.getString(1), c.getInt(2), c.getLong(0), text(c, 3), text(c, 4), text(c, 5));
                // refreshLibrary calls getEntries while it already holds this lock. Java monitors
                // are reentrant, so the nested lock does not block.
                synchronized (offlineSources) {
                    entry.online = !offlineSources.contains(entry.id);
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            Progress.logE("getEntries", e);
        }
        return entries;
    }

    public boolean needsFolderSetup() {
        // Counts source rows, not tracks: a library whose sources were removed still needs setup
        // even if some tracks remain.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "sources") == 0;
    }

    public boolean hasFolders() {
        return !needsFolderSetup();
    }

    public boolean hasStorageAccess() {
        return ScreenSlidePagerActivity.hasStoragePermission(service);
    }

    /**
     * Stores the entries as sources before they are scanned, so that they are listed at once.
     */
    public void setPendingEntries(List<LibraryEntry> entries) {
        // Each entry gets the row id of its source written back. An entry whose path and type are
        // already stored keeps its existing id, so a later scan of the same list works with stored
        // ids.
        for (LibraryEntry entry : entries)
            entry.id = insertScanSource(entry.path, entry.type, entry.title, entry.key, entry.extra);
    }

    public void removeEntry(LibraryEntry entry) {
        // Only the source row is deleted. Its tracks and the names they use stay until
        // deleteFolderEntries runs with the same id.
        getWritableDatabase().delete("sources", "_id = ?", new String[]{Long.toString(entry.id)});
    }

    /**
     * Removes the tracks found in the source with this id.
     */
    public void deleteFolderEntries(long sourceId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tracks", "source_id = ?", new String[]{Long.toString(sourceId)});
        // Once the tracks are gone, albums, artists, genres and composers that no track uses any
        // more are deleted too.
        removeOrphans(db);
    }

    /**
     * Returns the row of the source with this path and type, storing it first when it is new.
     */
    long insertScanSource(String path, int type, String title, String key, String extra) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("type", type);
        values.put("title", title);
        values.put("source_key", key);
        values.put("extra", extra);
        // Path plus type identifies a source, so the same folder under two types gives two rows.
        // An existing row is overwritten with the new title, key and extra, and keeps its id.
        try (Cursor c = db.rawQuery("SELECT _id FROM sources WHERE path = ? AND type = ?", new String[]{path, Integer.toString(type)})) {
            if (c.moveToFirst()) {
                db.update("sources", values, "_id = ?", new String[]{c.getString(0)});
                return c.getLong(0);
            }
        }
        // insert returns -1 when it fails, which is the same value a LibraryEntry holds before it
        // is stored.
        return db.insert("sources", null, values);
    }

    /**
     * Scans the given entries in the background. Returns false when a scan is already running.
     */
    public boolean scanEntries(List<LibraryEntry> entries, boolean updateExisting, boolean showProgress_UNUSED, boolean useAndroidDB_UNUSED, boolean autoScan_UNUSED) {
        // Refuses during any scan, manual or automatic. The three trailing flags are not read.
        if (databaseState != DatabaseState.DB_READY)
            return false;
        databaseState = DatabaseState.DB_SCANNING;
        // The copy lets the caller change its own list while the scan thread iterates.
        scanInBackground(new ArrayList<>(entries), updateExisting);
        return true;
    }

    /**
     * Scans the entry again: new files are added and vanished ones removed.
     */
    public void updateEntry(LibraryEntry entry) {
        ArrayList<LibraryEntry> entries = new ArrayList<>();
        entries.add(entry);
        // Cleared before listing, so this rescan does not reuse SafFileEntry's cached state.
        SafFileEntry.clearCaches();
        // When a scan is already running, the user sees the not-ready message and nothing is
        // queued for later.
        if (!scanEntries(entries, true, true, false, false))
            Progress.showMessage(service.getString(StringIds.databaseNotReady));
    }

    /**
     * The scan at start of the service: the local folders and playlists are scanned again, and
     * with "AutoDeleteOnStart" their vanished files are removed.
     */
    public void startScan() {
        // An automatic scan during another scan is skipped without any message.
        if (databaseState != DatabaseState.DB_READY)
            return;
        ArrayList<LibraryEntry> entries = new ArrayList<>();
        for (LibraryEntry entry : getEntries()) {
            // Only sources of types 1, 8 and 10 are rescanned. Network sources are not touched
            // here.
            if (entry.type == 1 || entry.type == 8 || entry.type == 10)
                entries.add(entry);
        }
        // With no local source, the state stays DB_READY and no thread starts.
        if (entries.size() == 0)
            return;
        databaseState = DatabaseState.DB_AUTO_SCANNING;
        // The AutoDeleteOnStart preference, true by default, becomes updateExisting for every
        // entry of this scan.
        scanInBackground(entries, PreferenceManager.getDefaultSharedPreferences(service).getBoolean("AutoDeleteOnStart", true));
    }

    /**
     * Asks a running scan to stop at its next batch. Returns false when no scan runs.
     */
    public boolean stopScan() {
        // The flag is checked between entries and between listed files, and it is cleared when the
        // scan thread ends without tasks.
        if (databaseState == DatabaseState.DB_READY)
            return false;
        stopScan = true;
        return true;
    }

    /**
     * Adds the tracks of another source (DLNA, Dropbox, ...) to the library as the source folder.
     */
    public void addToLibrary(final ArrayList<MediaQueue.QueueItem> files, final StreamProviderCallbacks provider, final boolean updateExisting,
                             final String sourceFolder, final String sourceTitle, final String sourceKey, final String sourceExtra) {
        // Only a move from DB_READY happens, so an automatic scan keeps DB_AUTO_SCANNING. Unlike
        // scanEntries, this does not refuse while a scan runs, so its task may start alongside
        // another scan's tasks.
        if (databaseState == DatabaseState.DB_READY)
            databaseState = DatabaseState.DB_SCANNING;
        // Posted because AsyncTask.execute must run on the main thread, and callers may be on any
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new FillDatabaseTask(LibraryDatabase.this, provider, sourceFolder, sourceTitle, sourceKey, sourceExtra, updateExisting, files).execute();
            }
        });
    }

    /**
     * Adds the tracks of a playlist file as a source of type 8.
     */
    public void addPlayListToLibrary(ESDPlayList playList) {
        // The path is the playlist's file in the playlists folder, which scanInBackground reads
        // for type 8 entries.
        File file = new File(PlayListStorage.getPlayListsFolder(service), playList.getTitle());
        ArrayList<LibraryEntry> entries = new ArrayList<>();
        // The id is -1 until setPendingEntries stores the source and writes its row id back.
        entries.add(new LibraryEntry(file.getPath(), 8, -1L, AppUtils.stripFileExtension(playList.getTitle()), "", ""));
        // Stored before the scan, so the playlist appears among the entries even when the scan is
        // refused.
        setPendingEntries(entries);
        if (!scanEntries(entries, true, true, false, false))
            Progress.showMessage(service.getString(StringIds.databaseNotReady));
    }

    /**
     * Lists the files of each entry on a background thread and hands them to a FillDatabaseTask.
     * Entries that cannot be listed are skipped, so their tracks stay.
     */
    private void scanInBackground(final ArrayList<LibraryEntry> entries, final boolean updateExisting) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts the entries handed to a FillDatabaseTask. When it stays 0, no task will
                // end the scan, so this thread must do it.
                int started = 0;
                for (final LibraryEntry entry : entries) {
                    // Checked between entries. Entries already handed to a task are not recalled.
                    if (stopScan)
                        break;
                    try {
                        progressMessage = entry.title.length() > 0 ? entry.title : entry.path;
                        final StreamProviderCallbacks provider = service.getBrowseService(entry.type);
                        final ArrayList<MediaQueue.QueueItem> files = new ArrayList<>();
                        // A playlist entry yields the items of its file, not a folder listing, and
                        // it always gets a task.
                        if (entry.type == 8) {
                            files.addAll(PlayListStorage.readPlayListFile(entry.path, service));
                        } else {
                            FileEntry root = provider.getFileEntry(entry.path, true);
                            if (root == null || !root.isDirectory())
                                continue;
                            collectFiles(root, provider, files);
                            // An empty listing of any type except 1 and 10 skips the entry, just
                            // like an unreachable root does. Local types still get a task, even
                            // with an empty list.
                            if (files.size() == 0 && entry.type != 1 && entry.type != 10)
                                continue;
                        }
                        started++;
                        // Each listed entry gets its own task on the main looper. The provider,
                        // the entry and the full file list are captured, so the task starts with
                        // the listing already complete.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new FillDatabaseTask(LibraryDatabase.this, provider, entry.path, entry.title, entry.key, entry.extra, updateExisting, files).execute();
                            }
                        });
                    } catch (Exception e) {
                        // A failure on one entry is logged and the loop continues with the next.
                        // The failed entry does not count as started.
                        Progress.logE("scan " + entry.path, e);
                    }
                }
                // With no task started, the end-of-scan work runs here on the main thread: clear
                // the stop request, mark the library ready, notify the listener, and carry out a
                // close() that was deferred.
                if (started == 0) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopScan = false;
                            databaseState = DatabaseState.DB_READY;
                            progressPercent = 100;
                            if (progressListener != null)
                                progressListener.onFinished();
                            // The flag is cleared first, and databaseState is already DB_READY, so
                            // close() really closes the database instead of deferring again.
                            if (closeDbAfterScan) {
                                closeDbAfterScan = false;
                                close();
                            }
                        }
                    });
                }
            }
        }, "LibraryScan").start();
    }

    /**
     * Walks the tree depth first, entering each subfolder as it is met. Each supported audio file
     * becomes a queue item whose track info holds only its path, a title taken from the file name,
     * and the provider's model number. stopScan makes every level return, which leaves a partial
     * list.
     */
    private void collectFiles(FileEntry folder, StreamProviderCallbacks provider, ArrayList<MediaQueue.QueueItem> files) {
        for (FileEntry child : folder.listChildren()) {
            if (stopScan)
                return;
            if (child.isDirectory()) {
                collectFiles(child, provider, files);
                continue;
            }
            // Lowercased so that the extension checks match in any case. .cue, .iso, .m3u and
            // .m3u8 files are dropped even when the audio filter accepts them.
            String name = child.getName().toLowerCase();
            if (!AudioFileFilter.isSupportedAudioFile(name) || name.endsWith(".cue") || name.endsWith(".iso") || name.endsWith(".m3u") || name.endsWith(".m3u8"))
                continue;
            ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
            trackInfo.setFileName(child.getPath());
            trackInfo.setTitle(AppUtils.stripFileExtension(child.getName()));
            trackInfo.setModelNr(provider.getModelNr());
            files.add(new MediaQueue.QueueItem(trackInfo, provider));
        }
    }

    /**
     * Removes the tracks of the source that are not in filesToKeep.
     */
    void markExistingFiles(HashSet<String> filesToKeep, long sourceId) {
        // The ids are collected first and deleted after the cursor has closed, so the rows are not
        // changed while they are being read. Albums and names that lose their last track stay
        // until removeOrphans runs, for example through finishScan.
        SQLiteDatabase db = getWritableDatabase();
        ArrayList<String> gone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, file_name FROM tracks WHERE source_id = ?", new String[]{Long.toString(sourceId)})) {
            while (c.moveToNext()) {
                if (!filesToKeep.contains(c.getString(1)))
                    gone.add(c.getString(0));
            }
        }
        for (String id : gone)
            db.delete("tracks", "_id = ?", new String[]{id});
    }

    /**
     * The file names of the source's tracks, which a scan does not read again.
     */
    HashSet<String> loadKnownFiles(long sourceId) {
        // Comparison is by the exact file_name string, so the same file reached under a different
        // path string counts as new.
        HashSet<String> known = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT file_name FROM tracks WHERE source_id = ?", new String[]{Long.toString(sourceId)})) {
            while (c.moveToNext())
                known.add(c.getString(0));
        }
        return known;
    }

    /**
     * Reads the tags of a track that is not in the library yet. Returns whether it is to be
     * written. The analysis flag is the same as getFillDiscInfo(), which the reader asks itself.
     */
    boolean fillTrack(MediaQueue.QueueItem item, HashSet knownFiles, StreamProviderCallbacks provider, boolean analyze_UNUSED, boolean denseLogging) {
        String fileName = item.trackInfo.getFileName();
        // A null set means every file is read again. A listed file is skipped without reading its
        // tags.
        if (knownFiles != null && knownFiles.contains(fileName))
            return false;
        if (denseLogging)
            Progress.appendVerboseLog("Fill " + fileName);
        // An item without a model takes the scan's provider before its tags are read.
        if (item.model == null)
            item.model = provider;
        // Fills item.trackInfo in place. The method returns true once the reader has run, whatever
        // the reader found.
        SafMediaSource.fillTrackInfo(item, service, this);
        return true;
    }

    /**
     * Writes the track with its artist, album, genre and composer. Without fastPath an existing
     * row of the same file is updated, keeping its play count, rating and favourite.
     */
    void writeTrack(SQLiteDatabase db, ESDTrackInfo trackInfo, boolean fastPath, boolean newTrack_UNUSED, boolean denseLogging, StreamProviderCallbacks provider,
                    Object extra_UNUSED, boolean replace_UNUSED, long sourceId) {
        String fileName = trackInfo.getFileName();
        String title = trackInfo.getTitle();
        // An empty title falls back to the file name without its extension. An empty album artist
        // falls back to the track artist, so the album is then keyed under the performer.
        if (title == null || title.length() == 0)
            title = AppUtils.stripFileExtension(StorageFileUtils.getNameFromPath(fileName));
        String albumArtist = trackInfo.getAlbumArtist();
        if (albumArtist == null || albumArtist.length() == 0)
            albumArtist = trackInfo.getArtist();

        ContentValues values = new ContentValues();
        values.put("file_name", fileName);
        values.put("source_id", sourceId);
        // A model number of 0 or less from the track info is replaced by the provider's model
        // number.
        values.put("model", trackInfo.getModelNr() > 0 ? trackInfo.getModelNr() : provider.getModelNr());
        values.put("title", title);
        // nameId and albumId may return null for an empty name. ContentValues stores null as SQL
        // NULL, and TRACK_SELECT's LEFT JOINs then give empty text through text().
        values.put("artist_id", nameId(db, "artists", trackInfo.getArtist()));
        values.put("album_id", albumId(db, trackInfo.getAlbum(), nameId(db, "artists", albumArtist)));
        values.put("genre_id", nameId(db, "genres", trackInfo.getGenre()));
        values.put("composer_id", nameId(db, "composers", trackInfo.getComposer()));
        values.put("track_nr", trackInfo.getTrackNr());
        values.put("disc_nr", trackInfo.getDiscNr());
        values.put("year", trackInfo.getYear());
        values.put("duration", trackInfo.getDuration());
        values.put("sample_rate", trackInfo.getSampleRate());
        values.put("resolution", trackInfo.getResolution());
        values.put("channels", trackInfo.getChannels());
        values.put("bit_rate", trackInfo.getBitRate());
        values.put("embedded_art", trackInfo.getContainsEmbeddedAlbumArt() ? 1 : 0);
        values.put("comment", trackInfo.getComment());

        // With fastPath, the update is skipped and the row is inserted at once. Otherwise the
        // insert happens only when no row has this file name. rating and added_at are added only
        // for an insert, so an update keeps the stored rating and added time. A fast-path insert
        // of a file that is already stored breaks the UNIQUE file_name, and insert then returns -1
        // instead of throwing.
        if (fastPath || db.update("tracks", values, "file_name = ?", new String[]{fileName}) == 0) {
            values.put("rating", trackInfo.getRating());
            values.put("added_at", System.currentTimeMillis());
            db.insert("tracks", null, values);
        }
        if (denseLogging)
            Progress.appendVerboseLog("Wrote " + fileName);
    }

    /**
     * Ends the scan of a source: stamps its scan time and removes albums, artists, genres and
     * composers that no longer have tracks.
     */
    void finishScan(long sourceId, boolean removeOrphans, boolean stampSource) {
        SQLiteDatabase db = getWritableDatabase();
        if (stampSource) {
            ContentValues values = new ContentValues();
            values.put("scanned_at", System.currentTimeMillis());
            db.update("sources", values, "_id = ?", new String[]{Long.toString(sourceId)});
        }
        if (removeOrphans)
            removeOrphans(db);
    }

    private void removeOrphans(SQLiteDatabase db) {
        // Albums go first because an artist is kept while any album still points to it. Deleting
        // albums before artists lets an artist whose last album just went be removed in the same
        // pass.
        db.execSQL("DELETE FROM albums WHERE NOT EXISTS (SELECT 1 FROM tracks t WHERE t.album_id = albums._id)");
        db.execSQL("DELETE FROM artists WHERE NOT EXISTS (SELECT 1 FROM tracks t WHERE t.artist_id = artists._id) AND NOT EXISTS (SELECT 1 FROM albums al WHERE al.artist_id = artists._id)");
        db.execSQL("DELETE FROM genres WHERE NOT EXISTS (SELECT 1 FROM tracks t WHERE t.genre_id = genres._id)");
        db.execSQL("DELETE FROM composers WHERE NOT EXISTS (SELECT 1 FROM tracks t WHERE t.composer_id = composers._id)");
    }

    /**
     * The row of the name in the table ("artists", "genres", "composers"), stored when new; null
     * for an empty name.
     */
    private Long nameId(SQLiteDatabase db, String table, String name) {
        // table is joined into the SQL text, so it must be one of the fixed table names. The
        // lookup comes before the insert because the name is UNIQUE. A failed insert returns -1 as
        // the id.
        if (name == null || name.length() == 0)
            return null;
        try (Cursor c = db.rawQuery("SELECT _id FROM " + table + " WHERE name = ?", new String[]{name})) {
            if (c.moveToFirst())
                return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(table, null, values);
    }

    private Long albumId(SQLiteDatabase db, String title, Long artistId) {
        if (title == null || title.length() == 0)
            return null;
        // IFNULL on the stored artist and the cast of the argument make a missing artist match as
        // 0. For example, an album titled Live with no artist matches a row whose artist_id is
        // NULL, while Live under artists 3 and 7 gives two albums.
        try (Cursor c = db.rawQuery("SELECT _id FROM albums WHERE title = ? AND IFNULL(artist_id, 0) = CAST(? AS INTEGER)", new String[]{title, artistId == null ? "0" : artistId.toString()})) {
            if (c.moveToFirst())
                return c.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist_id", artistId);
        return db.insert("albums", null, values);
    }

    boolean isFastPathEnabled() {
        // An empty library holds no rows to update, so a first scan only inserts.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "tracks") == 0;
    }

    boolean isAnalysisEnabled() {
        // The ScanAudioProperties preference, off by default.
        return PreferenceManager.getDefaultSharedPreferences(service).getBoolean("ScanAudioProperties", false);
    }

    /**
     * Whether the scan reads the audio properties (exact length, rate) besides the tags.
     */
    boolean getFillDiscInfo() {
        return isAnalysisEnabled() && AppConfig.animationsEnabled;
    }

    /**
     * Marks the network sources that cannot be reached (no network, or a DLNA server that is not
     * present), as getEntries reports them.
     */
    public void refreshLibrary() {
        // Only whether some network is connected matters, not its kind. A missing
        // ConnectivityManager counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        HashSet<String> servers = mediaServerIds();
        synchronized (offlineSources) {
            offlineSources.clear();
            for (LibraryEntry entry : getEntries()) {
                boolean local = entry.type == 1 || entry.type == 8 || entry.type == 10;
                // Local types 1, 8 and 10 are never marked. Other sources are offline without a
                // connection. A type 4 source is also offline when its key is not among the
                // present servers' UDNs, even with a network: for example, before the UPnP service
                // exists the server set is empty, so every type 4 source is marked.
                if ((!local && !connected) || (entry.type == 4 && !servers.contains(entry.key)))
                    offlineSources.add(entry.id);
            }
        }
    }

    public void refreshUpnpDevices() {
        // Server presence is part of refreshLibrary, so a device change only needs the full
        // recompute.
        refreshLibrary();
    }

    private HashSet<String> mediaServerIds() {
        HashSet<String> ids = new HashSet<>();
        try {
            // A failure leaves the ids collected up to that point. An empty set marks every type 4
            // source offline.
            for (Device device : service.getUPnPService().getMediaServers())
                ids.add(device.getIdentity().getUdn().getIdentifierString());
        } catch (Exception e) {
            // No UPnP service yet: no server is present
        }
        return ids;
    }

    // ---- Queries ----

    /**
     * Removes a playlist kept in Android's media database; its title holds the playlist's path.
     */
    static void deletePlayList(ESDPlayList playList) {
        // Uses the activity's content resolver, so the activity must exist. The title must match
        // the stored DATA value exactly.
        ScreenSlidePagerActivity.m_activity.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists.DATA + " = ?", new String[]{playList.getTitle()});
    }

    private static String like(String query) {
        // A null query searches as empty, which gives %% and matches every non-null value. % and _
        // in the query stay wildcards, and SQLite's LIKE ignores case for ASCII letters.
        return "%" + (query == null ? "" : query) + "%";
    }

    /**
     * Selection arguments with limit and offset at the end; a limit of 0 or less means all rows.
     */
    private static String[] args(int limit, int offset, String... values) {
        // The values come first and limit and offset last, matching PAGE at the end of the SQL.
        // For example, args(20, 40, "%a%") gives {"%a%", "20", "40"}, and args(0, -5) gives {"-1",
        // "0"}: no limit, starting from the first row.
        String[] all = Arrays.copyOf(values, values.length + 2);
        all[values.length] = Integer.toString(limit > 0 ? limit : -1);
        all[values.length + 1] = Integer.toString(Math.max(offset, 0));
        return all;
    }

    private static String text(Cursor c, int column) {
        // Maps SQL NULL, which comes from the LEFT JOINs and unset columns, to empty text.
        String value = c.getString(column);
        return value == null ? "" : value;
    }

    private static <T> void deliver(ResultCallback<T> callback, ArrayList<T> results) {
        // The callback runs before this returns, on the caller's thread. A null callback drops the
        // results.
        if (callback != null)
            callback.onResult(results);
    }

    private ArrayList<MediaQueue.QueueItem> queryTracks(String sql, String[] selectionArgs) {
        ArrayList<MediaQueue.QueueItem> items = new ArrayList<>();
        // An error is logged, and the tracks read up to that point are returned.
        try (Cursor c = getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (c.moveToNext()) {
                ESDTrackInfo t = ESDTrackInfo.getNewESDTrackInfo();
                t.setID(c.getString(0));
                t.setFileName(c.getString(1));
                t.setModelNr(c.getInt(2));
                t.setTitle(text(c, 3));
                t.setArtist(text(c, 4));
                t.setArtistID(text(c, 5));
                t.setAlbum(text(c, 6));
                t.setAlbumID(text(c, 7));
                t.setAlbumArtist(text(c, 8));
                t.setAlbumArtistID(text(c, 9));
                t.setGenre(text(c, 10));
                t.setComposer(text(c, 11));
                t.setTrackNr(c.getInt(12));
                t.setDiscNr(c.getInt(13));
                t.setYear(c.getInt(14));
                t.setDuration(c.getDouble(15));
                t.setSampleRate(c.getInt(16));
                t.setResolution(c.getInt(17));
                t.setChannels(c.getInt(18));
                t.setBitRate(c.getInt(19));
                t.setRating(c.getInt(20));
                t.setContainsEmbeddedAlbumArt(c.getInt(21) != 0);
                t.setComment(text(c, 22));
                // added_at holds milliseconds since the epoch, as written by writeTrack, passed on
                // as text.
                t.setAddedAt(text(c, 23));
                // Library tracks: the details besides the stored ones are read from the file
                // when they are needed
                t.setDatabaseNr(1);
                t.setDatabaseState(2);
                t.setDeletableFromStorage(t.getModelNr() == 1 || t.getModelNr() == 10);
                // Each item carries the browse service for its own stored model, so one result
                // list can mix tracks from different sources.
                items.add(new MediaQueue.QueueItem(t, service.getBrowseService(t.getModelNr())));
            }
        } catch (Exception e) {
            Progress.logE("queryTracks", e);
        }
        return items;
    }

    private ArrayList<ESDAlbum> queryAlbums(String sql, String[] selectionArgs) {
        ArrayList<ESDAlbum> albums = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (c.moveToNext()) {
                ESDAlbum a = ESDAlbum.createNew();
                // createNew may return null, and such rows are skipped, so fewer albums than rows
                // can come back. The same holds for artists and genres.
                if (a == null)
                    continue;
                a.setID(c.getString(0));
                a.setTitle(text(c, 1));
                a.setArtist(text(c, 2));
                a.setArtistID(text(c, 3));
                a.setYear(c.getInt(4));
                a.setAddedAt(text(c, 5));
                // The count and the MIN/MAX values cover only the tracks that passed the WHERE
                // clause. For example, in getAlbumsOfGenre an album counts only its tracks of that
                // genre.
                a.setNrOfTracks(c.getInt(6));
                a.setEmbeddedArtTrackID(text(c, 7));
                a.setDeletableFromStorage(c.getInt(8) != 0);
                a.setGenre(text(c, 9));
                albums.add(a);
            }
        } catch (Exception e) {
            Progress.logE("queryAlbums", e);
        }
        return albums;
    }

    /**
     * Artists and composers: rows of id and name.
     */
    private ArrayList<ESDArtist> queryArtists(String sql, String[] selectionArgs) {
        ArrayList<ESDArtist> artists = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (c.moveToNext()) {
                ESDArtist a = ESDArtist.createNew();
                if (a == null)
                    continue;
                a.setID(c.getString(0));
                a.setName(text(c, 1));
                artists.add(a);
            }
        } catch (Exception e) {
            Progress.logE("queryArtists", e);
        }
        return artists;
    }

    @Override
    public int getBatchSize() {
        return 50;
    }

    public void searchTracks(String query, ResultCallback<MediaQueue.QueueItem> callback, int limit, int offset, int thumbSize_UNUSED, boolean queueTracks_UNUSED) {
        // Matches titles only. With an empty query, limit 0 and offset 0, as
        // LibraryAutoShuffleTask uses, every track is returned, since writeTrack always stores a
        // title.
        deliver(callback, queryTracks(TRACK_SELECT + " WHERE t.title LIKE ?" + TRACK_ORDER + PAGE, args(limit, offset, like(query))));
    }

    /**
     * Tracks whose artist name contains the text.
     */
    public void searchTracksByCreator(String artist, ResultCallback<MediaQueue.QueueItem> callback) {
        // No limit, because args(0, 0) binds -1 and 0.
        deliver(callback, queryTracks(TRACK_SELECT + " WHERE ar.name LIKE ?" + TRACK_ORDER + PAGE, args(0, 0, like(artist))));
    }

    /**
     * All tracks of the library.
     */
    public ArrayList<MediaQueue.QueueItem> getTracks() {
        return queryTracks(TRACK_SELECT + TRACK_ORDER + PAGE, args(0, 0));
    }

    public void searchAlbums(String query, ResultCallback<ESDAlbum> callback, int thumbSize_UNUSED, int limit, int offset) {
        deliver(callback, queryAlbums(ALBUM_SELECT + " WHERE al.title LIKE ?" + ALBUM_ORDER + PAGE, args(limit, offset, like(query))));
    }

    /**
     * Albums whose album artist's name contains the text.
     */
    public void searchAlbumsByArtist(String artist, ResultCallback<ESDAlbum> callback) {
        deliver(callback, queryAlbums(ALBUM_SELECT + " WHERE aa.name LIKE ?" + ALBUM_ORDER + PAGE, args(0, 0, like(artist))));
    }

    public void loadAlbums(ResultCallback<ESDAlbum> callback, int limit) {
        searchAlbums("", callback, 0, limit, 0);
    }

    /**
     * Artists of tracks, or with albumArtists the artists of albums.
     */
    public void searchArtists(String query, ResultCallback<ESDArtist> callback, int limit, int offset, boolean albumArtists) {
        // DISTINCT because the joins yield one row per track. An album artist is listed only while
        // one of its albums still has a track.
        String sql = albumArtists ?
                "SELECT DISTINCT ar._id, ar.name FROM artists ar JOIN albums al ON al.artist_id = ar._id JOIN tracks t ON t.album_id = al._id WHERE ar.name LIKE ? ORDER BY ar.name COLLATE NOCASE" :
                "SELECT DISTINCT ar._id, ar.name FROM artists ar JOIN tracks t ON t.artist_id = ar._id WHERE ar.name LIKE ? ORDER BY ar.name COLLATE NOCASE";
        deliver(callback, queryArtists(sql + PAGE, args(limit, offset, like(query))));
    }

    public void searchComposers(String query, ResultCallback<ESDArtist> callback) {
        deliver(callback, queryComposers(query, 0, 0));
    }

    private ArrayList<ESDArtist> queryComposers(String query, int limit, int offset) {
        return queryArtists("SELECT DISTINCT c._id, c.name FROM composers c JOIN tracks t ON t.composer_id = c._id WHERE c.name LIKE ? ORDER BY c.name COLLATE NOCASE" + PAGE,
                args(limit, offset, like(query)));
    }

    /**
     * The playlists of the playlists folder whose title contains the text. Their id is the file
     * name.
     */
    @Override
    public void searchPlayLists(String query, ResultCallback<ESDPlayList> callback, int limit, int offset, int thumbSize_UNUSED) {
        ArrayList<ESDPlayList> results = new ArrayList<>();
        // The filter runs in Java on lowercased titles. index counts matches only, so offset skips
        // matching playlists: with offset 2 and limit 3, the first two matches are skipped and the
        // next three returned.
        String lowerQuery = query == null ? "" : query.toLowerCase();
        int index = 0;
        for (ESDPlayList playList : PlayListStorage.getPlayLists(service)) {
            if (!playList.getTitle().toLowerCase().contains(lowerQuery))
                continue;
            if (index++ < offset)
                continue;
            if (limit > 0 && results.size() >= limit)
                break;
            // The title is reused as the id, which getTracksOfPlayList falls back to when a title
            // is empty.
            playList.setID(playList.getTitle());
            results.add(playList);
        }
        deliver(callback, results);
    }

    public void getTracksOfPlayList(ESDPlayList playList, ResultCallback<MediaQueue.QueueItem> callback, int option_UNUSED) {
        String name = playList.getTitle();
        // The title, or the id when there is no title, is passed to readPlayListFile as the file
        // name.
        if (name == null || name.length() == 0)
            name = playList.getID();
        deliver(callback, PlayListStorage.readPlayListFile(name, service));
    }

    @Override
    public ArtistsLoader<MediaQueue.QueueItem> getTracksOfPlayListProvider(final ESDPlayList playList) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int size) {
                // The whole playlist comes with the first page. Later pages are empty, so a pager
                // stops after one request.
                if (offset == 0)
                    getTracksOfPlayList(playList, callback, 0);
                else
                    deliver(callback, new ArrayList<MediaQueue.QueueItem>());
            }
        };
    }

    @Override
    public void getAlbumsOfArtist(String artistId, ResultCallback<ESDAlbum> callback, int thumbSize_UNUSED, boolean albumArtist, String searchTerm_UNUSED, int offset) {
        // With albumArtist, the album's own artist must match. Otherwise an album counts if any of
        // its tracks is by the artist.
        String where = albumArtist ? " WHERE al.artist_id = ?" : " WHERE t.artist_id = ?";
        // No limit: args(0, ...) binds -1, and only the offset applies.
        deliver(callback, queryAlbums(ALBUM_SELECT + where + ALBUM_ORDER + PAGE, args(0, offset, artistId)));
    }

    @Override
    public ArtistsLoader<ESDAlbum> getMoreAlbumsByProvider(final String artistId, final String excludedAlbumId, final int maxNumRows) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int size) {
                // The first page is capped at maxNumRows, and later pages have no limit and ignore
                // size. The album whose id is excludedAlbumId never appears.
                deliver(callback, queryAlbums(ALBUM_SELECT + " WHERE al.artist_id = ? AND al._id <> ?" + ALBUM_ORDER + PAGE,
                        args(offset == 0 ? maxNumRows : 0, offset, artistId, excludedAlbumId)));
            }
        };
    }

    @Override
    public void getTracksOfAlbum(String albumId, ResultCallback<MediaQueue.QueueItem> callback, int limit, int offset) {
        // Ordered by disc, then track number, then title. SQLite sorts NULL numbers first in
        // ascending order.
        deliver(callback, queryTracks(TRACK_SELECT + " WHERE t.album_id = ? ORDER BY t.disc_nr, t.track_nr, t.title COLLATE NOCASE" + PAGE, args(limit, offset, albumId)));
    }

    @Override
    public void getTracksOfArtist(String artistId, ResultCallback<MediaQueue.QueueItem> callback) {
        // Grouped by album title, then by disc and track within each album.
        deliver(callback, queryTracks(TRACK_SELECT + " WHERE t.artist_id = ? ORDER BY al.title COLLATE NOCASE, t.disc_nr, t.track_nr" + PAGE, args(0, 0, artistId)));
    }

    @Override
    public void getTracksOfGenre(ESDGenre genre, ResultCallback<MediaQueue.QueueItem> callback, int limit, int offset) {
        deliver(callback, queryTracks(TRACK_SELECT + " WHERE t.genre_id = ?" + TRACK_ORDER + PAGE, args(limit, offset, genre.getID())));
    }

    @Override
    public void getAlbumsOfGenre(ESDGenre genre, ResultCallback<ESDAlbum> callback, int limit, int offset, int option_UNUSED) {
        deliver(callback, queryAlbums(ALBUM_SELECT + " WHERE t.genre_id = ?" + ALBUM_ORDER + PAGE, args(limit, offset, genre.getID())));
    }

    public void getArtistsOfGenre(ESDGenre genre, ResultCallback<ESDArtist> callback) {
        deliver(callback, queryArtists("SELECT DISTINCT ar._id, ar.name FROM artists ar JOIN tracks t ON t.artist_id = ar._id WHERE t.genre_id = ? ORDER BY ar.name COLLATE NOCASE" + PAGE,
                args(0, 0, genre.getID())));
    }

    @Override
    public void getTracksOfComposer(String composerId, ResultCallback<MediaQueue.QueueItem> callback) {
        deliver(callback, queryTracks(TRACK_SELECT + " WHERE t.composer_id = ?" + TRACK_ORDER + PAGE, args(0, 0, composerId)));
    }

    @Override
    public void getAlbumsOfComposer(String composerId, ResultCallback<ESDAlbum> callback) {
        deliver(callback, queryAlbums(ALBUM_SELECT + " WHERE t.composer_id = ?" + ALBUM_ORDER + PAGE, args(0, 0, composerId)));
    }

    @Override
    public void getGenres(GenreListListener listener) {
        ArrayList<ESDGenre> genres = new ArrayList<>();
        // Only genres that at least one track uses. The listener is called before this returns,
        // even with an empty list.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT g._id, g.name FROM genres g JOIN tracks t ON t.genre_id = g._id ORDER BY g.name COLLATE NOCASE", null)) {
            while (c.moveToNext()) {
                ESDGenre g = ESDGenre.createNew();
                if (g == null)
                    continue;
                g.setID(c.getString(0));
                g.setTitle(text(c, 1));
                genres.add(g);
            }
        } catch (Exception e) {
            Progress.logE("getGenres", e);
        }
        if (listener != null)
            listener.onGenresLoaded(genres);
    }

    // ---- Recently added / played, most played ----

    public void getRecentlyAddedAlbums(ResultCallback<ESDAlbum> callback, int limit, int offset) {
        // ALBUM_SELECT gets its own GROUP BY here, because ALBUM_ORDER would add a second one. The
        // album with the newest added track comes first.
        deliver(callback, queryAlbums(ALBUM_SELECT + " GROUP BY al._id ORDER BY MAX(t.added_at) DESC" + PAGE, args(limit, offset)));
    }

    public void getRecentlyPlayedAlbums(ResultCallback<ESDAlbum> callback, int limit) {
        recentlyPlayedAlbums(callback, limit, 0);
    }

    private void recentlyPlayedAlbums(ResultCallback<ESDAlbum> callback, int limit, int offset) {
        // HAVING keeps albums with at least one played track, since last_played 0 means never
        // played, which resetPlayingState restores for all.
        deliver(callback, queryAlbums(ALBUM_SELECT + " GROUP BY al._id HAVING MAX(t.last_played) > 0 ORDER BY MAX(t.last_played) DESC" + PAGE, args(limit, offset)));
    }

    public void getMostPlayedAlbums(ResultCallback<ESDAlbum> callback, int limit) {
        mostPlayedAlbums(callback, limit, 0);
    }

    private void mostPlayedAlbums(ResultCallback<ESDAlbum> callback, int limit, int offset) {
        // Albums are ranked by the sum of their tracks' play counts, and albums never played are
        // left out.
        deliver(callback, queryAlbums(ALBUM_SELECT + " GROUP BY al._id HAVING SUM(t.play_count) > 0 ORDER BY SUM(t.play_count) DESC" + PAGE, args(limit, offset)));
    }

    public ArtistsLoader<ESDAlbum> getRecentlyAddedAlbums() {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int size) {
                // size becomes the limit, so a size of 0 or less fetches every remaining album.
                getRecentlyAddedAlbums(callback, size, offset);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> getRecentlyPlayedAlbums() {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int size) {
                recentlyPlayedAlbums(callback, size, offset);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> getMostPlayedAlbums() {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int size) {
                mostPlayedAlbums(callback, size, offset);
            }
        };
    }

    /**
     * A loader of the tracks that the given WHERE/ORDER clause (no values) selects.
     */
    private ArtistsLoader<MediaQueue.QueueItem> trackLoader(final String clause) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int size) {
                // Only size and offset are bound, so a clause containing a ? would shift those
                // values.
                deliver(callback, queryTracks(TRACK_SELECT + clause + PAGE, args(size, offset)));
            }
        };
    }

    public ArtistsLoader<MediaQueue.QueueItem> getRecentlyAddedTracks() {
        return trackLoader(" ORDER BY t.added_at DESC");
    }

    public ArtistsLoader<MediaQueue.QueueItem> getRecentlyPlayedTracks() {
        // last_played and play_count are set only by incrementPlayCount in the code shown.
        return trackLoader(" WHERE t.last_played > 0 ORDER BY t.last_played DESC");
    }

    public ArtistsLoader<MediaQueue.QueueItem> getMostPlayedTracks() {
        return trackLoader(" WHERE t.play_count > 0 ORDER BY t.play_count DESC");
    }

    // ---- Favourites ----

    public ArtistsLoader<MediaQueue.QueueItem> getFavouriteTracks() {
        return trackLoader(" WHERE t.favourite = 1" + TRACK_ORDER);
    }

    public ArtistsLoader<ESDAlbum> getFavouriteAlbums() {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int size) {
                deliver(callback, queryAlbums(ALBUM_SELECT + " WHERE al.favourite = 1" + ALBUM_ORDER + PAGE, args(size, offset)));
            }
        };
    }

    public ArtistsLoader<ESDArtist> getFavouriteArtists() {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int size) {
                deliver(callback, queryArtists("SELECT ar._id, ar.name FROM artists ar WHERE ar.favourite = 1 ORDER BY ar.name COLLATE NOCASE" + PAGE, args(size, offset)));
            }
        };
    }

    private void setFavourite(String table, String id, boolean favourite) {
        ContentValues values = new ContentValues();
        values.put("favourite", favourite ? 1 : 0);
        // id is a row id as text. An unknown id updates no row, and no error is raised.
        getWritableDatabase().update(table, values, "_id = ?", new String[]{id});
    }

    private boolean isFavourite(String table, String id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT favourite FROM " + table + " WHERE _id = ?", new String[]{id})) {
            // A missing row gives false, like a row that is not a favourite.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    @Override
    public void addAlbumToFavorites(String albumId) {
        setFavourite("albums", albumId, true);
    }

    @Override
    public void removeAlbumFromFavorites(String albumId) {
        setFavourite("albums", albumId, false);
    }

    @Override
    public void isAlbumFavorite(ESDAlbum album, BooleanResultCallback callback) {
        // Answered before this returns, on the caller's thread.
        callback.onResult(isFavourite("albums", album.getID()));
    }

    @Override
    public void addArtistToFavorites(String artistId) {
        setFavourite("artists", artistId, true);
    }

    @Override
    public void removeArtistFromFavorites(String artistId) {
        setFavourite("artists", artistId, false);
    }

    @Override
    public void isArtistFavorite(String artistId, BooleanResultCallback callback) {
        callback.onResult(isFavourite("artists", artistId));
    }

    @Override
    public void addTrackToFavorites(String trackId) {
        setFavourite("tracks", trackId, true);
    }

    @Override
    public void removeTrackFromFavorites(String trackId) {
        setFavourite("tracks", trackId, false);
    }

    // ---- Search sections ----

    public ArtistsLoader<MediaQueue.QueueItem> getTrackSource(final String query, int thumbSize_UNUSED) {
        return new ArtistsLoader<MediaQueue.QueueItem>() {
            @Override
            public void load(ResultCallback<MediaQueue.QueueItem> callback, int offset, int size) {
                // Each page repeats the search with size as the limit, so pages follow the same
                // title order.
                searchTracks(query, callback, size, offset, 0, false);
            }
        };
    }

    public ArtistsLoader<ESDAlbum> getAlbumSource(final String query, int thumbSize_UNUSED) {
        return new ArtistsLoader<ESDAlbum>() {
            @Override
            public void load(ResultCallback<ESDAlbum> callback, int offset, int size) {
                searchAlbums(query, callback, 0, size, offset);
            }
        };
    }

    public ArtistsLoader<ESDArtist> getArtistSource(final String query, int thumbSize_UNUSED) {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int size) {
                searchArtists(query, callback, size, offset, false);
            }
        };
    }

    public ArtistsLoader<ESDPlayList> getPlaylistSource(final String query, int thumbSize_UNUSED) {
        return new ArtistsLoader<ESDPlayList>() {
            @Override
            public void load(ResultCallback<ESDPlayList> callback, int offset, int size) {
                searchPlayLists(query, callback, size, offset, 0);
            }
        };
    }

    public ArtistsLoader<ESDArtist> getComposerSource(final String query, int thumbSize_UNUSED) {
        return new ArtistsLoader<ESDArtist>() {
            @Override
            public void load(ResultCallback<ESDArtist> callback, int offset, int size) {
                // Calls queryComposers directly because searchComposers takes no paging values.
                deliver(callback, queryComposers(query, size, offset));
            }
        };
    }

    // ---- Single tracks ----

    /**
     * The library's track of this file, or null.
     */
    public MediaQueue.QueueItem findQueueItem(String fileName) {
        // Exact file name match, capped at one row. A failed query also yields null.
        ArrayList<MediaQueue.QueueItem> items = queryTracks(TRACK_SELECT + " WHERE t.file_name = ?" + PAGE, args(1, 0, fileName));
        return items.size() > 0 ? items.get(0) : null;
    }

    public MediaQueue.QueueItem findTrackById(String id) {
        ArrayList<MediaQueue.QueueItem> items = queryTracks(TRACK_SELECT + " WHERE t._id = ?" + PAGE, args(1, 0, id));
        return items.size() > 0 ? items.get(0) : null;
    }

    /**
     * File name to track id of every track.
     */
    public HashMap<String, Long> getPathToIdMap() {
        HashMap<String, Long> map = new HashMap<>();
        // Loads the whole table into memory. file_name is UNIQUE, so no key is overwritten.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT file_name, _id FROM tracks", null)) {
            while (c.moveToNext())
                map.put(c.getString(0), c.getLong(1));
        }
        return map;
    }

    public void setTrackRating(long id, int rating) {
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        getWritableDatabase().update("tracks", values, "_id = ?", new String[]{Long.toString(id)});
    }

    public void incrementPlayCount(String id) {
        // Stamps last_played in milliseconds, which feeds the recently played lists. An unknown id
        // changes nothing.
        getWritableDatabase().execSQL("UPDATE tracks SET play_count = play_count + 1, last_played = ? WHERE _id = ?", new Object[]{System.currentTimeMillis(), id});
    }

    /**
     * Reads the tags of the file again, after they were edited, into its row.
     */
    public void updateTrack(String fileName, StreamProviderCallbacks model) {
        long sourceId = -1;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT source_id FROM tracks WHERE file_name = ?", new String[]{fileName})) {
            // Only files already in the library are read again, and the row keeps its source id.
            if (!c.moveToFirst())
                return;
            sourceId = c.getLong(0);
        }
        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
        trackInfo.setFileName(fileName);
        trackInfo.setModelNr(model.getModelNr());
        SafMediaSource.fillTrackInfo(new MediaQueue.QueueItem(trackInfo, model), service, this);
        SQLiteDatabase db = getWritableDatabase();
        // fastPath is false, so the existing row is updated and its rating, counts and favourite
        // stay. The names the old tags used are then dropped if no other track uses them.
        writeTrack(db, trackInfo, false, false, false, model, null, false, sourceId);
        removeOrphans(db);
        // Freed last, after writeTrack has copied its values into the row.
        ESDTrackInfo.deleteESDTrackInfo(trackInfo);
    }

    /**
     * Removes the tracks of these files, which were deleted from storage.
     */
    public void removeDeletedFiles(ArrayList<String> fileNames) {
        SQLiteDatabase db = getWritableDatabase();
        // Each file is matched by its exact name. Names that are not in the library are ignored.
        for (String fileName : fileNames)
            db.delete("tracks", "file_name = ?", new String[]{fileName});
        removeOrphans(db);
    }

    // ---- Playback ----

    /**
     * Plays the album after the track's album (in album title order).
     */
    public void playNextAlbum(ESDTrackInfo trackInfo) {
        playAdjacentAlbum(trackInfo, 1);
    }

    /**
     * Plays the album before the track's album.
     */
    public void playPreviousAlbum(ESDTrackInfo trackInfo) {
        playAdjacentAlbum(trackInfo, -1);
    }

    private void playAdjacentAlbum(ESDTrackInfo trackInfo, final int step) {
        if (trackInfo == null || trackInfo.getAlbumID() == null)
            return;
        final String albumId = trackInfo.getAlbumID();
        // Runs on the main thread, so the queue changes happen there whatever thread calls this.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> ids = new ArrayList<>();
                // Uses the same title order as ALBUM_ORDER, with _id as the tie-breaker, so albums
                // with equal titles keep a stable position. For example, with ids [5, 2, 9] and
                // current album 2, step 1 plays album 9 and step -1 plays album 5; at either end
                // nothing happens.
                try (Cursor c = getReadableDatabase().rawQuery("SELECT al._id FROM albums al JOIN tracks t ON t.album_id = al._id GROUP BY al._id ORDER BY al.title COLLATE NOCASE, al._id", null)) {
                    while (c.moveToNext())
                        ids.add(c.getString(0));
                }
                int index = ids.indexOf(albumId);
                if (index < 0 || index + step < 0 || index + step >= ids.size())
                    return;
                ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
                // getTracksOfAlbum delivers before it returns, so tracks is filled by the next
                // step.
                getTracksOfAlbum(ids.get(index + step), new ResultCallback<MediaQueue.QueueItem>() {
                    @Override
                    public void onResult(ArrayList<MediaQueue.QueueItem> result) {
                        tracks.addAll(result);
                    }
                }, 0, 0);
                // An album with no tracks leaves the current queue untouched.
                if (tracks.size() > 0) {
                    service.queue.clearQueue(service);
                    service.playListAt(tracks, 0);
                }
            }
        });
    }

    /**
     * Clears the recently played history.
     */
    public void resetPlayingState() {
        // play_count is kept, so the most played lists are unaffected.
        getWritableDatabase().execSQL("UPDATE tracks SET last_played = 0");
    }

    /**
     * Fills the (cleared) queue with all tracks of the library, shuffled when enabled.
     */
    public void playAllTracks(boolean enabled) {
        // The task replaces the queue with every track and starts at the first item. enabled false
        // turns shuffle off, and true turns it on.
        new LibraryAutoShuffleTask(this, !enabled).execute();
    }

    /**
     * The library's tracks are played from this device's own sources.
     */
    public boolean isLocal() {
        return true;
    }

    /**
     * Streams served from the library use the current DSP path, not the legacy one.
     */
    public boolean getPlaybackSettings() {
        return false;
    }
}
