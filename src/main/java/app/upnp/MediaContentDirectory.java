/*
 * Serves a UPnP ContentDirectory over the app's music library and shared storage folders, turning
 * each Browse or Search request into DIDL-Lite XML. browse routes by object ID: the fixed IDs
 * 0/ROOT, ALBUMS, ARTISTS, SONGS and FOLDERS list top-level views, while IDs prefixed ALBUM|,
 * ARTIST| and FOLDER| carry an album ID, an artist ID or a folder path after the bar. search
 * matches five fixed criteria patterns, pulls out the quoted term and reuses the same list
 * builders. Library queries go through callbacks that store their lists in the albums, artists and
 * tracks fields, which the builders then read to add containers or items. Each resource URL points
 * at the app's file server on the Wi-Fi address captured at construction.
 */
package app.upnp;

import android.net.Uri;
import android.preference.PreferenceManager;

import com.talridex.usbaudioplayershared.AppUtils;
import com.talridex.usbaudioplayershared.FileBrowserFragment;
import com.talridex.usbaudioplayershared.FileEntry;
import com.talridex.usbaudioplayershared.Predicate;
import com.talridex.usbaudioplayershared.Logger;
import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.MediaQueue;
import com.talridex.usbaudioplayershared.Progress;
import com.talridex.usbaudioplayershared.ResultCallback;
import com.talridex.usbaudioplayershared.StorageFileUtils;
import com.talridex.usbaudioplayershared.AudioFileFilter;
import com.talridex.usbaudioplayershared.TrackItem;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDAlbum;
import com.talridex.usbplayernative.ESDArtist;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.PersonContainer;
import org.jupnp.support.model.item.MusicTrack;

public class MediaContentDirectory extends AbstractContentDirectoryService {
    /**
     * Owning playback service; it supplies the library, the UPnP file server port and the context
     * for storage and preferences lookups.
     */
    private MediaPlaybackService service;
    /**
     * Scratch lists that library callbacks fill and that the list builders read right after each
     * query; they are shared instance state, so each request replaces what the previous one left.
     */
    ArrayList<ESDAlbum> albums = new ArrayList<>();
    ArrayList<ESDArtist> artists = new ArrayList<>();
    ArrayList<MediaQueue.QueueItem> tracks = new ArrayList<>();
    /**
     * Wi-Fi IP address read once in the constructor and used as the host of every album art and
     * track URL; nothing in this class refreshes it afterwards.
     */
    String hostAddress = "";

    /**
     * Declares upnp:class, dc:title and upnp:artist as search capabilities and no sort
     * capabilities. When the service has a UPnP service, it then starts the file server that the
     * generated URLs point to.
     */
    public MediaContentDirectory(MediaPlaybackService service) {
        super(Arrays.asList(new String[]{
                "upnp:class",
                "dc:title",
                "upnp:artist"
        }), new ArrayList<String>());

        this.service = service;
        if (service.getUPnPService() != null)
            service.getUPnPService().startFileServer();
        hostAddress = AppUtils.getWifiIpAddress(service);
    }

    /**
     * Strips the ARTIST| prefix to get the artist key, so ARTIST|42 gives 42. It asks the library
     * for that artist's albums, which land in the albums field, and builds album containers from
     * them. With no service it returns an empty DIDL document with zero counts.
     */
    private BrowseResult browseArtistAlbums(String containerId, String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            String key = "";
            if (filter.contentEquals("*"))
                filter = "";

            key = containerId.substring("ARTIST|".length());

            // Cleared first, so if the callback never runs the result is an empty album list
            // rather than the previous request's albums.
            albums.clear();
            service.library.getAlbumsOfArtist(key, new ResultCallback<ESDAlbum>() {
                @Override
                public void onResult(ArrayList<ESDAlbum> theAlbums) {
                    albums = theAlbums;
                }
            }, -1, false, "", 0);

            return addAlbumContainers(didl);
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
    }

    /**
     * Maps a file extension to an audio MIME type after lowercasing it. Known extensions get fixed
     * subtypes: FLAC becomes audio/flac and opus becomes audio/ogg. Any other extension falls
     * through to audio/<extension>, so ogg gives audio/ogg.
     */
    static org.jupnp.util.MimeType toMimeType(String extension) {
        extension = extension.toLowerCase();

        if (extension.contentEquals("wav"))
            return new org.jupnp.util.MimeType("audio", "wav");
        else if (extension.contentEquals("mp3"))
            return new org.jupnp.util.MimeType("audio", "mpeg3");
        else if (extension.contentEquals("mp4"))
            return new org.jupnp.util.MimeType("audio", "mp4");
        else if (extension.contentEquals("tta"))
            return new org.jupnp.util.MimeType("audio", "x-tta");
        else if (extension.contentEquals("flac"))
            return new org.jupnp.util.MimeType("audio", "flac");
        else if (extension.contentEquals("wma"))
            return new org.jupnp.util.MimeType("audio", "x-ms-wma");
        else if (extension.contentEquals("aiff"))
            return new org.jupnp.util.MimeType("audio", "aiff");
        else if (extension.contentEquals("dsd"))
            return new org.jupnp.util.MimeType("audio", "dsd");
        else if (extension.contentEquals("dff"))
            return new org.jupnp.util.MimeType("audio", "dff");
        else if (extension.contentEquals("iso"))
            return new org.jupnp.util.MimeType("audio", "iso");
        else if (extension.contentEquals("wv"))
            return new org.jupnp.util.MimeType("audio", "x-wavpack");
        else if (extension.contentEquals("opus"))
            return new org.jupnp.util.MimeType("audio", "ogg");
        else if (extension.contentEquals("wv"))
            return new org.jupnp.util.MimeType("audio", "x-wavpack");
        else
            return new org.jupnp.util.MimeType("audio", extension);
    }

    /**
     * Turns each album in the albums field into a MusicAlbum container, fetching the album's
     * tracks to count them and to find cover art beside the first track's file. Albums with no
     * tracks, or whose first track's file cannot be resolved, are left out, yet the returned
     * counts are albums.size(), so they can exceed the number of containers written.
     */
    BrowseResult addAlbumContainers(DIDLContent didl) throws Exception{
        for (ESDAlbum esdAlbum : albums) {
            service.library.getTracksOfAlbum(esdAlbum.getID(), new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> theTracks) {
                    try {
                        // A null or empty track list skips the album, since both the child count
                        // and the cover lookup need at least one track.
                        if (theTracks != null && theTracks.size() > 0) {
                            MusicAlbum item = new MusicAlbum("ALBUM|" + esdAlbum.getID()
                                    , "ALBUMS" // parentID
                                    , esdAlbum.getTitle()
                                    , esdAlbum.getArtist()
                                    , theTracks.size()
                            );
                            item.setWriteStatus(WriteStatus.NOT_WRITABLE);

                            // The first track's file locates the album folder; its parent folder
                            // is searched for a cover image.
                            FileEntry firstEntry = theTracks.get(0).model.getFileEntry(theTracks.get(0).trackInfo.getFileName(), false);
                            if (firstEntry != null) {
                                FileEntry coverFile = AppUtils.findCoverFile(firstEntry.getParent());
                                if (coverFile != null) {
                                    // URLEncoder encodes the whole path, slashes included, so
                                    // /music/a b/cover.jpg becomes %2Fmusic%2Fa+b%2Fcover.jpg and
                                    // the URL carries the path as one encoded segment after the
                                    // port.
                                    String coverFileURL = "http://" + hostAddress + ":" + service.getUPnPService().getPort() + "/" + URLEncoder.encode(coverFile.getPath(), "utf-8");

                                    item.setAlbumArtURIs(new URI[]{new URI(coverFileURL)});
                                }
                                // The container is added only after the cover lookup, so an
                                // exception while building the art URL drops this album instead of
                                // emitting it without art.
                                didl.addContainer(item);
                            }
                        }
                    } catch (Exception ex) {
                        // Errors are logged per album and the loop goes on with the next album.
                        Progress.appendErrorLog("Exception in getTracksOfAlbum ContentDirectoryService to obtain image " + ex);
                    }
                }
            }, 0, 0);
        }

        return new BrowseResult(new DIDLParser().generate(didl), albums.size(), albums.size());
    }

    /**
     * Dispatches on objectID. Fixed IDs are handled only for DIRECT_CHILDREN requests, while
     * prefixed IDs are routed whatever the flag, and every handler gets an empty filter. Any other
     * ID, such as the SONG| IDs given to tracks, yields an empty document with zero counts.
     */
    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        try {
            DIDLContent didl = new DIDLContent();

            // Both 0, the standard root ID, and ROOT, the parent ID given to the top-level
            // containers, list the root.
            if (objectID.contentEquals("0") && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN))
                return browseRoot(didl);
            else if (objectID.contentEquals("ROOT") && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN))
                return browseRoot(didl);
            else if (objectID.contentEquals("ALBUMS") && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN))
                return browseAlbums("", didl);
            else if (objectID.contentEquals("ARTISTS") && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN))
                return browseArtists("", didl);
            else if (objectID.contentEquals("SONGS") && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN))
                return browseSongs("", didl);
            else if (objectID.contentEquals("FOLDERS") && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN))
                return browseRootFolders("", didl);
            else if (objectID.startsWith("ALBUM|")) {
                return browseAlbumTracks(objectID, "", didl);
            } else if (objectID.startsWith("ARTIST|"))
                return browseArtistAlbums(objectID, "", didl);
            else if (objectID.startsWith("FOLDER|"))
                return browseFolder(objectID, "", didl);
            else {
                return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Every handler failure, including a malformed ID or an I/O error, reaches the client
            // as CANNOT_PROCESS with the exception text.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }

    }

    /**
     * Lists one folder as DIDL: subfolders first as FOLDER| containers, then supported audio files
     * as MusicTrack items, each group sorted case-insensitively. The folder is opened through
     * StorageFileUtils from the path or URI in parentFolderID.
     */
    void addFolderContents(String parentFolderID, String filter, DIDLContent didl) throws Exception {
        FileEntry directory = StorageFileUtils.createFileObject(service, parentFolderID, true);

        if (directory.isFile()) {
            ArrayList<FileEntry> filesAndDirs = directory.listFiltered(new Predicate<FileEntry>() {
                // Only directories and supported audio files are listed
                @Override
                public boolean accept(FileEntry file) {
                    // The name is lowercased before the support check, so letter case in a file
                    // name does not affect whether it is listed.
                    return (file.isDirectory() || AudioFileFilter.isSupportedAudioFile(file.getName().toLowerCase()));
                }
            });

            List<TrackItem> folderList = new ArrayList<>();
            for (FileEntry entry : filesAndDirs) {
                // Folders whose names start with a dot are hidden from clients.
                if (entry.isDirectory() && !entry.getName().startsWith(".")) {
                    Date lastModified = new Date(entry.lastModified());
                    folderList.add(new TrackItem(entry.getName(), "", lastModified, true, entry.getPath(), null, 0));
                }
            }

            // Sort folders
            Collections.sort(folderList, new Comparator<TrackItem>() {
                @Override
                public int compare(TrackItem lhs, TrackItem rhs) {
                    return (lhs.title.compareToIgnoreCase(rhs.title));
                }
            });

            // Cycle through the dirs and show them
            for (TrackItem entry : folderList) {
                Container folder = new Container();
                // The ID embeds the item's mimeType field. browseFolder strips the FOLDER| prefix
                // and lists the rest, which is how a client steps one level down.
                folder.setId("FOLDER|" + entry.mimeType);
                folder.setTitle(entry.title);
                // Every folder and track here uses the bare FOLDER| as parent ID, not the ID of
                // the folder being listed.
                folder.setParentID("FOLDER|");
                folder.setClazz(new DIDLObject.Class("object.container"));
                folder.setWriteStatus(WriteStatus.NOT_WRITABLE);
                didl.addContainer(folder);
            }

            List<TrackItem> allTracks = new ArrayList<>();
            for (FileEntry entry : filesAndDirs) {
                if (!entry.isDirectory()) {
                    ESDTrackInfo fileTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                    fileTrackInfo.setTitle(entry.getName());
                    fileTrackInfo.setFileName(entry.getPath());
                    // Tags are decoded only when the listing has fewer than 250 entries,
                    // directories included. In larger folders each track keeps only the file name
                    // as title and the path set above, so a browse does not open every file.
                    if (filesAndDirs.size() < 250) {
                        IStreamProvider streamProvider = entry.createStreamProvider(service);
                        AvCodecDecoderUtils.fillTrackInfoWithOptions(fileTrackInfo, streamProvider, false, false, 0, 0);
                        // The native stream provider is released once decoding is done; the null
                        // check covers createStreamProvider returning nothing.
                        if (streamProvider != null) NativeProviderFactory.deleteIStreamProvider(streamProvider);
                    }
                    // The TrackItem title is the file name, so the sort below orders tracks by
                    // file name, not by the tag title the client sees.
                    allTracks.add(new TrackItem(entry.getName(), "", new Date(), false, (entry.getPath()), fileTrackInfo, entry.length()));
                }
            }

            // Sort tracks and files
            Collections.sort(allTracks, new Comparator<TrackItem>() {
                public int compare(TrackItem lhs, TrackItem rhs) {
                    return (lhs.title.compareToIgnoreCase(rhs.title));
                }
            });

            // Cycle through the files and show them
            for (TrackItem item : allTracks) {
                // The extension and the URL below both come from the item's mimeType field, the
                // same value embedded in the track ID.
                org.jupnp.util.MimeType mimeType = toMimeType(AppUtils.getFileExtension(item.mimeType));

                String itemURL = "http://" + hostAddress + ":" + service.getUPnPService().getPort() + "/" + URLEncoder.encode(item.mimeType, "utf-8");
                // Resource size is parsed from filePath as a long, with a zero-length value giving
                // 0, and the duration is formatted as HH:MM:SS by formatDuration.
                MusicTrack musicTrack = new MusicTrack("FOLDER|" + item.mimeType, "FOLDER|", item.trackInfo.getTitle(), item.trackInfo.getArtist(), item.trackInfo.getAlbum(), item.trackInfo.getArtist(),
                        new Res(mimeType, Long.valueOf(item.filePath.length() > 0 ? Long.parseLong(item.filePath) : 0), formatDuration(item.trackInfo.getDuration()), 0L, itemURL));
                didl.addItem(musicTrack);
            }
        }
    }


    /**
     * Strips ALBUM| to get the album ID, loads its tracks into the tracks field and emits them
     * through addTracks. The counts are tracks.size(), which can exceed the items emitted, because
     * addTracks skips tracks whose file cannot be resolved.
     */
    BrowseResult browseAlbumTracks(String containerId, String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            String key = "";

            key = containerId.substring("ALBUM|".length());

            tracks.clear();
            service.library.getTracksOfAlbum(key, new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> theTracks) {
                    tracks = theTracks;
                }
            }, 0, 0);

            addTracks(didl);

            return new BrowseResult(new DIDLParser().generate(didl), tracks.size(), tracks.size());
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0);
    }

    /**
     * Lists albums matching filter, with * treated as no filter, and builds containers through
     * addAlbumContainers. From browse the filter is empty; from search it is the quoted title
     * term.
     */
    BrowseResult browseAlbums(String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            if (filter.contentEquals("*"))
                filter = "";


            albums.clear();
            service.library.searchAlbums(filter, new ResultCallback<ESDAlbum>() {
                @Override
                public void onResult(ArrayList<ESDAlbum> theAlbums) {
                    albums = theAlbums;
                }
            }, -1, 100000, 0);

            return addAlbumContainers(didl);
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0);
    }

    /**
     * Used only by search: finds albums by an artist term and builds containers the same way
     * browseAlbums does.
     */
    BrowseResult browseAlbumsByArtist(String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            if (filter.contentEquals("*"))
                filter = "";


            albums.clear();
            service.library.searchAlbumsByArtist(filter, new ResultCallback<ESDAlbum>() {
                @Override
                public void onResult(ArrayList<ESDAlbum> theAlbums) {
                    albums = theAlbums;
                }
            });

            return addAlbumContainers(didl);
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
    }

    /**
     * Lists artists matching filter as PersonContainer entries with ID ARTIST|<id>, which browse
     * later routes to browseArtistAlbums. childCount is given as 0 because album counts are not
     * looked up here.
     */
    BrowseResult browseArtists(String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            if (filter.contentEquals("*"))
                filter = "";

            artists.clear();
            service.library.searchArtists(filter, new ResultCallback<ESDArtist>() {
                @Override
                public void onResult(ArrayList<ESDArtist> theArtists) {
                    artists = theArtists;
                }
            }, 100000, 0, false);

            for (ESDArtist artist : artists) {
                PersonContainer item = new PersonContainer("ARTIST|" + artist.getID()
                        , "ARTISTS" // parentID
                        , artist.getName() // title
                        , artist.getName() // creator
                        , 0 // childCount
                );
                item.setWriteStatus(WriteStatus.NOT_WRITABLE);

                didl.addContainer(item);
            }

            return new BrowseResult(new DIDLParser().generate(didl), artists.size(), artists.size());
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0);
    }


    /**
     * Strips FOLDER| to get a file path or content URI and lists it only if isInSharedFolders
     * accepts it. Otherwise it returns an empty result, so IDs naming paths outside the storage
     * roots and granted SAF trees list nothing.
     */
    BrowseResult browseFolder(String containerId, String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            String key = containerId.substring("FOLDER|".length());
            Logger.logVerbose("Folder selected is " + key);

            if (!isInSharedFolders(key))
                return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);

            addFolderContents(key, filter, didl);
            // Counts are read from didl after filling, so they match the containers and items
            // actually added.
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
        } else return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
    }

    /**
     * A path without a URI scheme is treated as a file path. It and each storage root are
     * canonicalized, which resolves . and .. segments and symbolic links. The path passes if it
     * equals a root or starts with that root plus a separator: with root /storage/emulated/0,
     * /storage/emulated/0/Music passes but /storage/emulated/01 does not.
     */
    private boolean isInSharedFolders(String path) throws Exception {
        if (Uri.parse(path).getScheme() == null) {
            List<String> allDirectories = new ArrayList<>();
            List<String> allDirectoryTitles = new ArrayList<>();
            FileBrowserFragment.collectStorageRoots(service, allDirectoryTitles, allDirectories);

            String canonicalPath = new File(path).getCanonicalPath();
            for (String root : allDirectories) {
                // Null or empty roots are skipped; an empty root would otherwise canonicalize to
                // the working directory.
                if (root == null || root.isEmpty())
                    continue;
                String rootPath = new File(root).getCanonicalPath();
                // A root that already ends with a separator, such as /, is not given a second one.
                String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
                if (canonicalPath.equals(rootPath) || canonicalPath.startsWith(rootPrefix))
                    return true;
            }
            return false;
        }

        // A path with a scheme, such as a content URI, is matched as a string against the SAF tree
        // URIs stored in preferences, either exactly or as that URI followed by a slash and more.
        Set<String> topFolderSet = PreferenceManager.getDefaultSharedPreferences(service).getStringSet("SAFtopfolders", new HashSet<String>());
        for (String folderName : topFolderSet) {
            if (path.equals(folderName) || path.startsWith(folderName + "/"))
                return true;
        }
        return false;
    }

    /**
     * Lists the storage roots and granted SAF trees as folders. The counts come from didl, so they
     * are 0 when addRootFolders adds nothing.
     */
    BrowseResult browseRootFolders(String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            addRootFolders(didl);

            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), didl.getCount());
        } else return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
    }

    /**
     * Emits the four fixed top-level containers. Their IDs are the exact strings browse routes on,
     * so renaming one here needs the matching change there.
     */
    BrowseResult browseRoot(DIDLContent didl) throws Exception {
        Container folder = new Container();
        folder.setId("ALBUMS");
        folder.setTitle("Albums");
        folder.setParentID("ROOT");
        folder.setClazz(new DIDLObject.Class("object.container"));
        folder.setWriteStatus(WriteStatus.NOT_WRITABLE);
        didl.addContainer(folder);

        Container folder2 = new Container();
        folder2.setId("ARTISTS");
        folder2.setTitle("Artists");
        folder2.setParentID("ROOT");
        folder2.setClazz(new DIDLObject.Class("object.container"));
        folder2.setWriteStatus(WriteStatus.NOT_WRITABLE);
        didl.addContainer(folder2);

        Container folder3 = new Container();
        folder3.setId("SONGS");
        folder3.setTitle("Songs");
        folder3.setParentID("ROOT");
        folder3.setClazz(new DIDLObject.Class("object.container"));
        folder3.setWriteStatus(WriteStatus.NOT_WRITABLE);
        didl.addContainer(folder3);

        Container folder4 = new Container();
        folder4.setId("FOLDERS");
        folder4.setTitle("Folders");
        folder4.setParentID("ROOT");
        folder4.setClazz(new DIDLObject.Class("object.container"));
        folder4.setWriteStatus(WriteStatus.NOT_WRITABLE);
        didl.addContainer(folder4);

        return new BrowseResult(new DIDLParser().generate(didl), 4L, 4L);
    }

    /**
     * Searches tracks by a title term and emits them through addTracks. From browse the filter is
     * empty; from search it is the quoted term.
     */
    BrowseResult browseSongs(String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            if (filter.contentEquals("*"))
                filter = "";

            service.library.searchTracks(filter, new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> theTracks) {
                    tracks = theTracks;
                }
            }, 100000, 0, 0, false);

            addTracks(didl);

            return new BrowseResult(new DIDLParser().generate(didl), tracks.size(), tracks.size());
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
    }

    /**
     * Used only by search for the dc:creator pattern; the flow is the same as browseSongs, but the
     * term goes to the library's creator search.
     */
    BrowseResult browseSongsByCreator(String filter, DIDLContent didl) throws Exception {
        if (service != null) {
            if (filter.contentEquals("*"))
                filter = "";

            service.library.searchTracksByCreator(filter, new ResultCallback<MediaQueue.QueueItem>() {
                @Override
                public void onResult(ArrayList<MediaQueue.QueueItem> theTracks) {
                    tracks = theTracks;
                }
            });

            addTracks(didl);

            return new BrowseResult(new DIDLParser().generate(didl), tracks.size(), tracks.size());
        } else
            return new BrowseResult(new DIDLParser().generate(didl), 0L, 0L);
    }

    /**
     * Adds one FOLDER| container per storage root and one per granted SAF tree. Titles and paths
     * from collectStorageRoots are paired by index, so both lists must have the same length.
     */
    void addRootFolders(DIDLContent didl) {
        try {
            ArrayList<TrackItem> folderList = new ArrayList();
            List<String> allDirectories = new ArrayList<>();
            List<String> allDirectoryTitles = new ArrayList<>();

            FileBrowserFragment.collectStorageRoots(service, allDirectoryTitles, allDirectories);
            // A length mismatch throws before any container is added, and the catch below logs it,
            // so the folder list comes out empty.
            if (allDirectoryTitles.size() != allDirectories.size())
                throw new RuntimeException("Directory sizes were not equal!");

            for (int i = 0; i < allDirectoryTitles.size(); i++) {
                TrackItem ti = new TrackItem(allDirectoryTitles.get(i), "", new Date(), true, allDirectories.get(i), null, 0);
                ti.isSelected = true;
                ti.isQueued = true;
                folderList.add(ti);
            }

            Set<String> topFolderSet = PreferenceManager.getDefaultSharedPreferences(service).getStringSet("SAFtopfolders", new HashSet<String>());
            for (String folderName : topFolderSet) {
                // Each stored SAF tree URI is opened as a DocumentFile to get a display name;
                // trees that cannot be opened or have no name are skipped.
                DocumentFile doc = DocumentFile.fromTreeUri(service, Uri.parse(folderName));
                if (doc == null || doc.getName() == null)
                    continue;

                TrackItem ti = new TrackItem(doc.getName(), "", new Date(), true, folderName, null, 0);
                ti.isPlaying = true;
                ti.isQueued = true;
                ti.artworkUri = Uri.parse(folderName);
                folderList.add(ti);
            }

            // Cycle through the dirs and show them
            for (TrackItem entry : folderList) {
                Container folder = new Container();
                // The ID carries the root's path or tree URI, and browseFolder checks it against
                // the same two sources through isInSharedFolders.
                folder.setId("FOLDER|" + entry.mimeType);
                folder.setTitle(entry.title);
                folder.setParentID("FOLDER|");
                folder.setClazz(new DIDLObject.Class("object.container"));
                folder.setWriteStatus(WriteStatus.NOT_WRITABLE);

                didl.addContainer(folder);
            }
        } catch (Exception ex) {
            // Failures are logged rather than thrown, so the folders browse still returns a valid,
            // possibly empty, document.
            Progress.logE("in fillRootFolders()", ex);
        }
    }

    /**
     * Builds one MusicTrack per entry in tracks, with ID SONG|<track id> and parent SONGS. Its
     * resource URL is made from the host, the file server port and the URL-encoded file name.
     */
    void addTracks(DIDLContent didl) throws UnsupportedEncodingException {
        // Cycle through the tracks and show them
        for (MediaQueue.QueueItem queueItem : tracks) {

            org.jupnp.util.MimeType mimeType = toMimeType(AppUtils.getFileExtension(queueItem.trackInfo.getFileName()));

            String itemURL = "http://" + hostAddress + ":" + service.getUPnPService().getPort() + "/" + URLEncoder.encode(queueItem.trackInfo.getFileName(), "utf-8");
            FileEntry entry = queueItem.model.getFileEntry(queueItem.trackInfo.getFileName(), false);
            // Tracks whose file cannot be resolved are skipped, since the resource size comes from
            // the file entry's length.
            if (entry != null) {
                MusicTrack musicTrack = new MusicTrack(
                        "SONG|" + queueItem.trackInfo.getID()
                        , "SONGS"
                        , queueItem.trackInfo.getTitle()
                        , queueItem.trackInfo.getArtist()
                        , queueItem.trackInfo.getAlbum()
                        , queueItem.trackInfo.getArtist()
                        , new Res(mimeType, entry.length(), formatDuration(queueItem.trackInfo.getDuration()), 0L, itemURL)
                );
                didl.addItem(musicTrack);
            }
        }
    }

    /**
     * Splits a duration in seconds into hours, minutes and seconds. For 3725.9: minutes is 62.098,
     * min is 62 % 60 = 2, seconds is 3725 % 60 = 5 and hours is 1, giving 01:02:05.
     */
    String formatDuration(double duration) {
        double minutes = duration / 60d;
        // The cast binds before %, so minutes are truncated and then wrapped to 0 to 59. Hours are
        // not wrapped, so 90000 seconds gives 25:00:00.
        int min = (int) minutes % 60;
        int seconds = (int) duration % 60;
        int hours = (int) (minutes / 60d);

        return String.format("%02d:%02d:%02d", hours, min, seconds);
    }

    /**
     * Recognises five fixed criteria patterns, checked in order, and takes the text between the
     * pattern's opening quote and the next quote as the term. For example, upnp:class =
     * "object.container.person.musicArtist" and dc:title contains "Bach" passes Bach to
     * browseArtists. Criteria that match none of the patterns go to the base class search.
     */
    @Override
    public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults, SortCriterion[] orderBy) {
        DIDLContent result = new DIDLContent();

        if (service != null) service.logState("Search: containerId = " + containerId + ", searchCriteria = " + searchCriteria + ", filter = " + filter);

        try {
            String cmd = "upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"";
            int index;
            if (searchCriteria.contains(cmd)) {
                index = searchCriteria.indexOf(cmd);
                // If the closing quote is missing, indexOf returns -1 and substring throws, which
                // ends in the catch below.
                return browseArtists(searchCriteria.substring(index + cmd.length(), searchCriteria.indexOf("\"", index + cmd.length())), result);
            }
            cmd ="upnp:class = \"object.container.album.musicAlbum\" and dc:title contains \"";
            if (searchCriteria.contains(cmd)) {
                index = searchCriteria.indexOf(cmd);
                return browseAlbums(searchCriteria.substring(index + cmd.length(), searchCriteria.indexOf("\"", index + cmd.length())), result);
            }
            cmd = "upnp:class = \"object.container.album.musicAlbum\" and upnp:artist contains \"";
            if (searchCriteria.contains(cmd)) {
                index = searchCriteria.indexOf(cmd);
                return browseAlbumsByArtist(searchCriteria.substring(index + cmd.length(), searchCriteria.indexOf("\"", index + cmd.length())), result);
            }
            cmd = "upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"";
            if (searchCriteria.contains(cmd)) {
                index = searchCriteria.indexOf(cmd);
                return browseSongs(searchCriteria.substring(index + cmd.length(), searchCriteria.indexOf("\"", index + cmd.length())), result);
            }
            // This pattern includes an opening parenthesis, so it matches only criteria that put
            // dc:creator in a parenthesised group; the term still stops at the next quote.
            cmd = "upnp:class derivedfrom \"object.item.audioItem\" and (dc:creator contains \"";
            if (searchCriteria.contains(cmd)) {
                index = searchCriteria.indexOf(cmd);
                return browseSongsByCreator(searchCriteria.substring(index + cmd.length(), searchCriteria.indexOf("\"", index + cmd.length())), result);
            }

            // Reached only when no pattern matched; containerId, filter, paging and sort order are
            // passed through unchanged.
            return super.search(containerId, searchCriteria, filter, firstResult, maxResults, orderBy);
        } catch (Exception ex) {
            // Any failure is logged and reported to the client as an error.
            Progress.appendErrorLog("Exception in search " + ex);
            throw new RuntimeException(ex);
        }
    }
}
