package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.talridex.usbaudioplayershared.CueFormat.CueIndex;
import com.talridex.usbaudioplayershared.CueFormat.CueReader;
import com.talridex.usbaudioplayershared.CueFormat.CueSheet;
import com.talridex.usbaudioplayershared.CueFormat.CueTrack;
import com.talridex.usbaudioplayershared.NetworkShareConfig.NetworkType;
import com.talridex.usbaudioplayershared.MediaQueue.QueueItem;
import com.talridex.usbaudioplayershared.MediaQueue.ShuffleAction;
import com.talridex.usbplayernative.AvCodecDecoderUtils;
import com.talridex.usbplayernative.ESDTrackInfo;
import com.talridex.usbplayernative.ESDTrackInfoVector;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.JavaInputStreamProvider;
import com.talridex.usbplayernative.NativeProviderFactory;
import com.talridex.usbplayernative.SacdDecoderUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbRandomAccessFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Media source for tracks stored on Samba (SMB) network shares.
 */
public class SambaShareProvider extends AbstractMediaSource  implements StreamProviderCallbacks {
    /**
     * Starts true so the first loadNetworkShares call parses the preferences; invalidateShareCache
     * sets it back to true after a save. It is static, so every instance and every background task
     * shares one cache.
     */
    static boolean sharesStale = true;
    /**
     * Holds the list last built by loadNetworkShares. That same instance is handed to every caller
     * until the cache is marked stale, so all callers hold one shared list object.
     */
    static ArrayList<NetworkShareConfig> cachedShares = new ArrayList<>();

    /**
     * Only flips the flag. The old list stays in cachedShares until the next loadNetworkShares
     * call replaces it.
     */
    static void invalidateShareCache() {
        sharesStale = true;
    }

    /**
     * Walks every descendant element of the Data node (getElementsByTagName with "*") and keeps
     * those named Share, building one NetworkShareConfig each in document order. The DOM returns
     * missing attributes as empty strings, so a Share with no name or user still produces an
     * entry. An unknown type value makes Enum.valueOf throw, which aborts the whole parse inside
     * loadNetworkShares.
     */
    static ArrayList<NetworkShareConfig> parseShareElements(Element element, Context context) {
        ArrayList<NetworkShareConfig> sharesClone = new ArrayList<>();

        NodeList nList = element.getElementsByTagName("*");

        for (int i = 0; i < nList.getLength(); i++) {
            Element shareElement = (Element) nList.item(i);
            if (!shareElement.getNodeName().contentEquals("Share"))
                continue;
            String name = shareElement.getAttribute("name");
            String address = shareElement.getAttribute("address");
            String userName = shareElement.getAttribute("userName");
            String password = shareElement.getAttribute("scrambled");
            String shareName = shareElement.getAttribute("share");
            String digest = shareElement.getAttribute("digest");

            if (shareName == null)
                shareName = "";
            // Entries without a type attribute are read as Samba V1.
            String nwType = "NETWORK_TYPE_SAMBA_V1";
            if (shareElement.hasAttribute("type"))
                nwType = shareElement.getAttribute("type");
            String lastDirectory = "";
            if (shareElement.hasAttribute("lastdirectory"))
                lastDirectory = shareElement.getAttribute("lastdirectory");

            if (address.startsWith("http") &&
                    (nwType.contentEquals("NETWORK_TYPE_SAMBA_V1") ||
                            nwType.contentEquals("NETWORK_TYPE_SAMBA_V2"))) {
                address = address.replace("http://", "smb://");
            }
            if (lastDirectory.startsWith("http") &&
                    (nwType.contentEquals("NETWORK_TYPE_SAMBA_V1") ||
                            nwType.contentEquals("NETWORK_TYPE_SAMBA_V2"))) {
                lastDirectory = lastDirectory.replace("http://", "smb://");
            }

            // Trimmed after the scheme rewrite, so the stored address carries no leading or
            // trailing spaces into later prefix matching.
            address = address.trim();

            NetworkShareConfig share = new NetworkShareConfig(name, address, userName, password, lastDirectory,
                    Enum.valueOf(NetworkType.class, nwType), true, context);
            // The share attribute lands in statusText. For Samba V2 entries, findShareForAddress
            // compares it with the share name taken from a file path.
            share.statusText = shareName;
            // Only the exact value "1" sets enabled. A value of "0", an empty value or any other
            // text leaves whatever the constructor chose.
            if (digest != null && digest.length() > 0) {
                if (digest.contentEquals("1"))
                    share.enabled = true;
            }

            sharesClone.add(share);
        }

        return sharesClone;
    }

    /**
     * Returns cachedShares directly when it is not stale and holds at least one entry, so an empty
     * result is parsed again on every call. Otherwise it reads the NetworkShares string, finds the
     * first Data element under the root and passes it to parseShareElements. Being static
     * synchronized, concurrent calls of this method run one at a time.
     */
    public static synchronized ArrayList<NetworkShareConfig> loadNetworkShares(Context context) {
        if (!sharesStale && cachedShares.size() > 0)
            return cachedShares;

        ArrayList<NetworkShareConfig> shares = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Without the key no parse is tried, and the empty list below is cached.
        boolean bSettingAvailable = preferences.contains("NetworkShares");

        if (bSettingAvailable) {
            try {
                DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                // Returns an empty list without touching the cache, so sharesStale keeps its
                // current value.
                String prefNetworkShares = preferences.getString("NetworkShares", null);
                if (prefNetworkShares == null) {
                    Logger.logVerbose("No network shared found in prefs");
                    return shares;
                }

                Document doc = db
                        .parse(new InputSource(new StringReader(prefNetworkShares)));

                Element rootElement = doc.getDocumentElement();
                if (rootElement != null) {

                    Node subNode = rootElement.getFirstChild();

                    // Text and whitespace nodes between elements are skipped. Only the first
                    // element named Data is used, and any later ones are ignored.
                    while (subNode != null) {
                        if (subNode.getNodeType() != Node.ELEMENT_NODE) {
                            subNode = subNode.getNextSibling();
                            continue;
                        }

                        // get element pointed to
                        Element elTemp = (Element) subNode;
                        if (subNode.getNodeName().contentEquals("Data")) {
                            // parse data
                            shares = parseShareElements(elTemp, context);

                            break;
                        }

                        // next sibling
                        subNode = subNode.getNextSibling();
                    }
                }
            } catch (Exception e) {
                // On any failure the dialog is shown and shares is still the empty list created
                // above, because it is only reassigned after a full parse. That empty list is
                // cached, and the size check at the top makes the next call try again.
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in getNetworkShares", e, true);
            }
        }

        // Cached even when empty; the non-empty test at the top keeps an empty cache from being
        // served.
        cachedShares =  shares;
        sharesStale = false;

        return shares;
    }

    /**
     * Serialises the list as a NetworkShares root with Version 1, holding one Data element full of
     * Share elements, which is the layout loadNetworkShares reads back. The result is stored under
     * the same NetworkShares key. apply() updates the in-memory preferences at once and writes to
     * disk later, so a load made right after the cache is invalidated already sees the new string.
     */
    public static void saveNetworkShares(ArrayList<NetworkShareConfig> shares, Activity activity) {
        try {
            // Get document creator
            Document document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();

            String rootName = "NetworkShares";

            Element root = document.createElement(rootName);

            // Add version as attribute
            root.setAttribute("Version", "1");

            document.appendChild(root);


            // Add shares node
            root.appendChild(buildSharesXmlNode(document, shares));

            // Create TransFormer
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();

            // Create properties to make output pretty
            Properties outFormat = new Properties();
            // Indenting adds whitespace text nodes to the stored string. loadNetworkShares skips
            // non-element nodes and parseShareElements matches by tag name, so they are ignored
            // when read back.
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "ISO-8859-1");
            // Set properties to transformer
            transformer.setOutputProperties(outFormat);

            // Setup document
            DOMSource domSource = new DOMSource(document.getDocumentElement());

            // A transform error gets its own dialog. Nothing is written to preferences in that
            // case, and the cache stays as it was.
            try {
                StringWriter stringWriter = new StringWriter();

                // Create stream result
                StreamResult sr = new StreamResult(stringWriter);

                // Transform document to stream with correct settings
                transformer.transform(domSource, sr);

                String value = stringWriter.toString();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("NetworkShares", value);

                editor.apply();

                // The cache is marked stale only after the new string is in preferences, so the
                // next load parses the saved list instead of returning the old one.
                invalidateShareCache();
            } catch (TransformerException exc) {
                ErrorReporter.showExceptionDialog(activity, "in transform", exc, true);
            }
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(activity, "in storeNetworkShares", ex, true);
        }
    }


    /**
     * Builds one Share element per entry with this mapping: host to name, username to address,
     * domain to userName, password to scrambled, sharePath to lastdirectory, type to type,
     * statusText to share, and enabled to a digest of "1" or "0". The type is written with
     * toString and read back with Enum.valueOf, so toString must produce the constant's name.
     */
    static Node buildSharesXmlNode(Document document, ArrayList<NetworkShareConfig> shares) {
        Node sharesNode = document.createElement("Data");

        // Add nodes
        for (int i = 0; i < shares.size(); i++) {

            Element share = document.createElement("Share");

            // Set attributes
            String name = shares.get(i).host;
            String address = shares.get(i).username;
            String userName = shares.get(i).domain;
            String password = shares.get(i).password;
            String lastDir = shares.get(i).sharePath;
            String nwType = shares.get(i).type.toString();
            String shareDescription = shares.get(i).statusText;

            // An entry with a null host, username, domain or password is left out of the XML, so
            // it is gone after the next load.
            if (name == null || address == null || userName == null || password == null)
                continue;

            share.setAttribute("name", name);
            share.setAttribute("address", address);
            share.setAttribute("userName", userName);
            share.setAttribute("scrambled", password);
            share.setAttribute("lastdirectory", lastDir);
            share.setAttribute("type", nwType);
            share.setAttribute("share", shareDescription);
            String digest = "";
            if (shares.get(i).enabled)
                digest = "1";
            else
                digest = "0";
            share.setAttribute("digest", digest);

            sharesNode.appendChild(share);
        }
        return sharesNode;
    }

    /**
     * Reads the IncludeFiles preference (default false) on every call, so a settings change takes
     * effect on the next listing.
     */
    public static SmbFileFilter createFileFilter(MediaPlaybackService service) {
        SmbFileFilter fileFilter;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        if (preferences.getBoolean("IncludeFiles", false))
            fileFilter = new MediaFileFilter();
        else
            fileFilter = new NonMediaFileFilter();
        return fileFilter;
    }

    /**
     * Returns a network share configuration object matching the network address
     * @param shares list of configured shares
     * @param networkFileAddress full network path of a file
     * @return the matching share, or null if none matches
     */
    public static NetworkShareConfig findShareForAddress(ArrayList<NetworkShareConfig> shares, String networkFileAddress, NetworkType type) {
        NetworkShareConfig shareData = null;

        if (shares != null) {
            for (int i = 0; i < shares.size(); i++) {
                if (networkFileAddress.startsWith(shares.get(i).username)) {
                    if (type == shares.get(i).type) {
                        if (type != NetworkType.NETWORK_TYPE_SAMBA_V2) {
                            return shares.get(i);
                        } else if (shares.get(i).statusText.contentEquals(SambaTrack.getShareName(networkFileAddress))) {
                            return shares.get(i);
                        }
                    }
                }
            }
        }

        // Reached only when nothing matched, including when the list is null; the miss is logged
        // before null is returned.
        Progress.appendErrorLog("getNetworkShareFromAddress returns null for " + networkFileAddress);

        return shareData;
    }

    /**
     * Returns a network share configuration index matching the network address
     * @param shares list of configured shares
     * @param networkFileAddress full network path of a file
     * @return the index of the matching share, or -1 if none matches
     */
    public static int findShareIndex(ArrayList<NetworkShareConfig> shares, String networkFileAddress, NetworkType type) {

        // Uses the same prefix and type test as findShareForAddress but without the Samba V2
        // share-name check, so for V2 it returns the first entry with a matching prefix whatever
        // its share name. It returns a position so callers can index the same cached list.
        if (shares != null) {
            for (int i = 0; i < shares.size(); i++) {
                if (networkFileAddress.startsWith(shares.get(i).username)) {
                    if (type == shares.get(i).type) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Finds the V1 share for the track's full path, opens the file read-only with that share's
     * credentials, and attaches a JavaInputStreamProvider as the track's meta stream provider.
     * With fillTrackData, the track info is filled from that same provider, passing doAlbumArt.
     * Returns true only once the provider is attached. A missing share, SMB error, malformed URL
     * or unknown host logs and returns false; only the SMB and URL cases can show a dialog, and
     * only when bShowFailureDialog is set.
     */
    public static boolean attachSambaStreamProvider(final ESDTrackInfo trackInfo, final boolean bShowFailureDialog, boolean fillTrackData, boolean doAlbumArt, MediaPlaybackService service) {
        try {
            // Determine network share parameters
            ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
            // An empty share list cannot match any path, so the lookup is skipped.
            if (shares.size() == 0) {
                Progress.appendErrorLog("preAddToQueue: no shares found!");
                return false;
            }

            NetworkShareConfig shareData = SambaShareProvider.findShareForAddress(shares, trackInfo.getFileName(), NetworkType.NETWORK_TYPE_SAMBA_V1);

            if (shareData == null) {
                Progress.appendErrorLog("preAddToQueue: shareData == null!");
                // Logs each configured address next to the file name, so a prefix mismatch shows
                // up in the error log.
                for(int i=0; i<shares.size(); i++)
                    Progress.appendErrorLog("Share " + i + " = " + shares.get(i).username);
                Progress.appendErrorLog("filename = " + trackInfo.getFileName());
                return  false;
            }

            // Credentials are built with an empty first argument, the share's domain field second
            // and its password third. Every NtlmPasswordAuthentication in this class uses this
            // same layout.
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", shareData.domain, shareData.getPassword());
            StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            // Network access is permitted on this thread while the file is opened and probed, so
            // StrictMode does not flag it. The old policy is put back afterwards, also on failure.
            StrictMode.setThreadPolicy(newPolicy);
            try {

            // Open the file from the complete network path
            SmbFile smbFile = new SmbFile(trackInfo.getFileName(), auth);

            // Attach a stream provider for this file
            JavaInputStreamProvider streamProvider =  NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(smbFile, "r"));

            trackInfo.setMetaStreamProvider(streamProvider);

            if (fillTrackData)
                AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, doAlbumArt, false, 0, 0);

            return true;
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (jcifs.smb.SmbException e) {
            Progress.appendErrorLog("SmbException = " + e.getMessage());
            if (bShowFailureDialog)
                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowY2), e.getMessage());
        } catch (MalformedURLException e) {
            Progress.appendErrorLog("MalformedURLException in preAddToQueue! " + e.getMessage());
            if (bShowFailureDialog)
                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "MalformedURLException", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowP2));
        } catch (UnknownHostException e) {
            // An unknown host only logs; no dialog is offered even when bShowFailureDialog is set.
            e.printStackTrace();
            Progress.appendErrorLog("Exception in preAddToQueue! " + e.getMessage());
        }
        // Shared tail of the three catches above. Exception types not caught there propagate to
        // the caller instead.
        Progress.appendErrorLog("Failure in preAddToQueue!");

        return false;
    }


    /**
     * Instance entry point used by the queue code. It delegates with this provider's service, so
     * the share lookup reads the same preferences.
     */
    public boolean prepareForQueue(final ESDTrackInfo trackInfo, final boolean bShowFailureDialog, boolean fillTrackData, boolean doAlbumArt) {
        return SambaShareProvider.attachSambaStreamProvider(trackInfo, bShowFailureDialog, fillTrackData, doAlbumArt, this.service);
    }

    /**
     * {@link AsyncTask} to fetch the folder contents from Samba. Notifies
     * the {@link ResultCallback} when done.
     */
    public static class SambaFetchFolderContentsTask extends AsyncTask<Void, Integer, ArrayList<QueueItem>> {
        ArrayList<String> filePaths;
        /**
         * Receives the collected items on the main thread. It gets null when the path list was
         * empty, no share matched, or the background work failed.
         */
        ResultCallback<QueueItem> resultCallback;
        MediaPlaybackService service;

        public SambaFetchFolderContentsTask(
                ArrayList<String> filePaths,
                ResultCallback<QueueItem> resultCallback,
                MediaPlaybackService service) {
            this.filePaths = filePaths;
            this.resultCallback = resultCallback;
            this.service = service;
        }

        @Override
        protected ArrayList<QueueItem> doInBackground(Void... playlist) {
            try {
                ArrayList<NetworkShareConfig> shares = loadNetworkShares(service);

                // An empty path list, or a first path that matches no V1 share, falls through to
                // return null.
                if (shares != null && filePaths.size() > 0) {
                    int shareIndex = findShareIndex(shares, filePaths.get(0) , NetworkType.NETWORK_TYPE_SAMBA_V1);
                    if (shareIndex >= 0) {
                        // Create authentication object
                        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                                "", shares.get(shareIndex).domain,
                                shares.get(shareIndex).getPassword());

                        ArrayList<QueueItem> list = new ArrayList<>();

                        for(String filePath : filePaths) {
                            // Solve the path (we need to get the canonical path as firstpath can be 'server'
                            String baseFolder = new SmbFile(filePath, auth).getCanonicalPath();
                            SmbFile baseFolderFile = new SmbFile(filePath, auth);

                            ArrayList<String> fileNames = new ArrayList<>();

                            fillPartyShuffleList(baseFolderFile, false, fileNames, baseFolder, service);

                            // The window is reopened for each path with a maximum equal to that
                            // path's file count, so the published indexes restart at 0 for each
                            // path.
                            Progress.closeProgressWindow();
                            Progress.openProgressWindow("Adding to queue");
                            Progress.setProgressMax(fileNames.size());

                            for (int i = 0; i < fileNames.size(); i++) {
                                ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                trackInfo.setFileName(fileNames.get(i));
                                boolean bSuccess = attachSambaStreamProvider(trackInfo, false,true, false, service);
                                if (bSuccess) {
                                    list.add(new QueueItem(trackInfo, service.getBrowseService(3)));
                                }
                                // Published after every file, opened or not, so the bar keeps
                                // moving even when some files fail.
                                publishProgress(i);
                            }
                        }

                        return list;
                    }
                }
            } catch (OutOfMemoryError e) {
                // Ignored
            } catch (Exception e) {
                // Other exceptions show a dialog, while an OutOfMemoryError above is swallowed.
                // Either way the task returns null to the callback.
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in background SambaFetchFolderContentsTask", e, true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<QueueItem> result) {
            try {
                // Closed before the callback runs, so the window is gone even if the callback
                // throws.
                Progress.closeProgressWindow();

                resultCallback.onResult(result);
            } catch (Exception e) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post SambaFetchFolderContentsTask", e, true);
            }
        }

        @Override
        protected void onPreExecute() {
            // make sure previously garbage collected items are removed now in order to get max amount of memory available
            System.gc();

            Progress.openProgressWindow("Adding songs");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each publishProgress call carries one index, so values[0] is that index.
            Progress.updateProgressValue(values[0]);
        }
    }

    /**
     * {@link Comparator} that sorts SmbFile objects by name in natural order (numbers compared by value).
     */
    public static final class NaturalOrderComparator implements Comparator<SmbFile> {
        /**
         * Splits a name at every point where a non-digit meets a digit, in either order. The
         * lookarounds are zero-width, so no characters are lost: "Track10.flac" gives ["Track",
         * "10", ".flac"].
         */
        private static final Pattern digitBoundaryPattern = Pattern.compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        /**
         * Static and shared by every comparator instance. A value below 1 compares whole names
         * ignoring case, 2 compares up to three number runs, and any other value from 1 up
         * compares only the first number run.
         */
        static int compareMode = 1; // 1 = first number only, 2 = up to three numbers

        @Override
        public final int compare(final SmbFile _a, final SmbFile _b) {
            // A null file sorts before any real file, and two nulls compare equal.
            if (_a == null || _b == null)
                return _a == null ? (_b == null ? 0 : -1) : 1;

            try {
                if (compareMode < 1) {
                    return _a.getName().compareToIgnoreCase(_b.getName());
                } else {
                    int maxNumbers = 1;
                    if (compareMode == 2)
                        maxNumbers = 3;

                    String str0 = _a.getName();
                    String str1 = _b.getName();

                    String[] parts0 = digitBoundaryPattern.split(str0);
                    String[] parts1 = digitBoundaryPattern.split(str1);

                    // Walks the parts pairwise up to the shorter list and stops once maxNumbers
                    // number pairs have been seen. Number pairs are compared by value with
                    // BigInteger, so long digit runs cannot overflow. A tie falls back to the raw
                    // text, so "007" sorts before "7". Example: in "Track9.flac" vs
                    // "Track10.flac", "Track" ties, then 9 < 10 gives a negative result.
                    for (int i = 0, numbersFound = 0, end = Math.min(parts0.length, parts1.length); i < end && numbersFound < maxNumbers; i++) {
                        int rlt = 0;
                        // An empty name splits into one empty part, so charAt(0) throws and the
                        // catch below falls back to a plain comparison that ignores case.
                        Character firstCharacter0 = parts0[i].charAt(0);
                        Character firstCharacter1 = parts1[i].charAt(0);
                        if (firstCharacter0 >= '0' && firstCharacter0 <= '9' && firstCharacter1 >= '0' && firstCharacter1 <= '9') {
                            BigInteger bi0 = new BigInteger(parts0[i]);
                            BigInteger bi1 = new BigInteger(parts1[i]);
                            rlt = bi0.compareTo(bi1);

                            numbersFound++;
                        }

                        // Text parts and tied numbers use case-sensitive compareTo, so "B1" sorts
                        // before "a1" here, although the fallback comparisons ignore case.
                        if (rlt == 0)
                            rlt = parts0[i].compareTo(parts1[i]);

                        if (rlt != 0)
                            return rlt;
                    }
                    // When every compared part tied, the name with fewer parts sorts first. In
                    // mode 1, "1-2" and "1-10" stop after the first number; both have three parts,
                    // so they compare equal. Mode 2 goes on and puts 2 before 10.
                    return parts0.length - parts1.length;
                }
            } catch (Exception e) {
                return _a.getName().compareToIgnoreCase(_b.getName());
            }
        }
    }

    static void collectAudioFilesRecursive(SmbFile baseFolder, SmbFileFilter fileNameFilter, ArrayList<String> fileNames, boolean reduceFileNames, String s_partyShuffleBaseDirectory) {
        try {
            List<SmbFile> files = Arrays.asList(baseFolder.listFiles(fileNameFilter));
            Collections.sort(files, new NaturalOrderComparator());

            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).isFile() && files.get(i).canRead()) {
                    String fullFileName = files.get(i).getCanonicalPath();
                    if(reduceFileNames) {
                        if (!fullFileName.startsWith(s_partyShuffleBaseDirectory)) {
                            Progress.appendErrorLog("Strange! fullFileName = " + fullFileName +
                                    ", s_partyShuffleBaseDirectory = " + s_partyShuffleBaseDirectory);
                        } else {
                            String shortFileName = fullFileName.substring(s_partyShuffleBaseDirectory.length());
                            fileNames.add(shortFileName);
                        }
                    } else
                        fileNames.add(fullFileName);
                } else if (files.get(i).isDirectory() && files.get(i).canRead()) {
                    // Recursion depth equals folder depth; refreshAutoShuffleList catches the
                    // StackOverflowError that a very deep tree can cause.
                    collectAudioFilesRecursive(files.get(i), fileNameFilter, fileNames, reduceFileNames, s_partyShuffleBaseDirectory);
                }
            }
        } catch (jcifs.smb.SmbException e) {
            Progress.appendErrorLog("SmbException " + e);
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in addAudioFiles1" + e.getMessage());
        }
    }

    /**
     * Top level of the folder walk. It lists baseFolder with the filter from createFileFilter and
     * sorts it naturally, then handles files itself and passes each readable subfolder to
     * collectAudioFilesRecursive with the same filter. A null listing returns with fileNames
     * unchanged. Exceptions are logged, not thrown, so callers see the result only through
     * fileNames.
     */
    static void fillPartyShuffleList(SmbFile baseFolder, boolean reduceFileNames, ArrayList<String> fileNames, String s_partyShuffleBaseDirectory, MediaPlaybackService service) {
        try {
            SmbFileFilter fileNameFilter = createFileFilter(service);
            SmbFile[] folderListing = baseFolder.listFiles(fileNameFilter);
            if(folderListing == null)
                return;


            List<SmbFile> files = Arrays.asList(folderListing);
            Collections.sort(files, new NaturalOrderComparator());

            long startTime = System.currentTimeMillis();

            for (int i = 0; i < files.size(); i++) {
                // Reports the fraction of top-level entries done: with 4 entries it reports 0,
                // 0.25, 0.5 and 0.75. A large subfolder holds the bar at one value while it is
                // walked.
                double progress = (double)i/(double)files.size();
                Progress.updateProgress(progress);
                if (files.get(i).isDirectory() && files.get(i).canRead()) {
                    collectAudioFilesRecursive(files.get(i), fileNameFilter, fileNames, reduceFileNames, s_partyShuffleBaseDirectory);
                }  else if (files.get(i).isFile() && files.get(i).canRead()) {
                    String fullFileName = files.get(i).getCanonicalPath();

                    if(reduceFileNames) {
                        if (!fullFileName.startsWith(s_partyShuffleBaseDirectory)) {
                            Progress.appendErrorLog("Strange! fullFileName = " + fullFileName +
                                    ", s_partyShuffleBaseDirectory = " + s_partyShuffleBaseDirectory);
                        } else {
                            String shortFileName = fullFileName.substring(s_partyShuffleBaseDirectory.length());
                            fileNames.add(shortFileName);
                        }
                    } else
                        fileNames.add(fullFileName);
                }
            }

            Progress.appendErrorLog("fillPartyShuffleList done in " + (System.currentTimeMillis()-startTime) + " millis, list size = " + fileNames.size());

        } catch (Exception e) {
            Progress.appendErrorLog("Exception in fillPartyShuffleList" + e.getMessage());
        }
    }

    static String trimToShareRoot(String folderName) {
        // Trim everything from the first '/' found after "smb://"
        if (folderName.startsWith("smb://")) {
            int shareSlash = folderName.substring(6).indexOf("/");
            if (shareSlash < 1) {
                return folderName;
            }

            folderName = folderName.substring(0, 6 + shareSlash);
        }
        return folderName;
    }
    static String stripSmbScheme(String folderName) {
        // Trim smb://
        if (folderName.startsWith("smb://")) {
            int shareSlash = folderName.substring(6).indexOf("/");
            if (shareSlash < 1) {
                return folderName.substring(6);
            }

            folderName = folderName.substring(6, 6 + shareSlash);
        }
        return folderName;
    }
    /**
     * Probes the image through one read-only provider to learn whether the SACD decoder accepts it
     * and to get its track list. Each track then gets its own fresh SmbRandomAccessFile provider,
     * so tracks do not share a read position. With clearQueue false the tracks are appended; with
     * true they replace the queue. The probe file is closed in the finally block after the
     * per-track providers exist; those are not closed here.
     */
    public static boolean handleIsoFile(MediaPlaybackService service, SmbFile smbFile,
                                        StreamProviderCallbacks streamProviderCallback,
                                        boolean clearQueue, boolean notifyChange) {
        try {
            // Open iso file via SmbRandomAccessFile
            SmbRandomAccessFile probeFile = new SmbRandomAccessFile(smbFile, "r");
            JavaInputStreamProvider streamProvider = NativeProviderFactory.newJavaInputStreamProvider(probeFile);
            try {

            // Check if iso file can be decoded
            if (SacdDecoderUtils.canDecodeStatic(smbFile.getCanonicalPath(), streamProvider)) {
                ESDTrackInfoVector list = SacdDecoderUtils.getTrackList(smbFile.getCanonicalPath(), streamProvider);

                // Both branches build the same list and differ only in appending to the queue
                // versus replacing it.
                if (!clearQueue) {
                    ArrayList<QueueItem> trackList = new ArrayList<>();
                    for(int i=0; i<list.size(); i++) {
                        JavaInputStreamProvider mp = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(smbFile, "r"));
                        ESDTrackInfo esdTrackInfo = list.get(i);
                        esdTrackInfo.setMetaStreamProvider(mp);
                        trackList.add(new QueueItem(list.get(i), service.getBrowseService(3)));
                    }
                    service.queue.addTracksToQueue(service, trackList, false, false);
                } else {
                    ArrayList<QueueItem> trackList = new ArrayList<>();
                    for(int i=0; i<list.size(); i++) {
                        JavaInputStreamProvider mp = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(smbFile, "r"));
                        ESDTrackInfo esdTrackInfo = list.get(i);
                        esdTrackInfo.setMetaStreamProvider(mp);
                        trackList.add(new QueueItem(list.get(i), service.getBrowseService(3)));
                    }
                    service.setQueue(trackList, false);
                }
                // Returns true only for a decodable image with at least one track. An accepted
                // image with no tracks still hands an empty list to the queue and returns false.
                return list.size() > 0;
            }
            } finally {
                probeFile.close();
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleISOFile " + e);
        }
        return false;
    }

    /**
     * Holds the instance lock only while clearing the queue, checking input and starting the task;
     * the listing runs later on the AsyncTask. sourceName must already name the folder to list,
     * while folderName is the entry that was clicked. A .iso or .cue entry is expanded and played
     * directly; any other entry picks which file in the folder starts. The return value is false
     * on every path.
     */
    private boolean enqueueSambaFolder(final int shareIndex, final String folderName) {
        synchronized (this) {
            try {
                // The queue is emptied first, so every early exit below leaves an empty queue and
                // sends queuechanged to report it.
                service.queue.clearQueue(service);

                if (this.sourceName == null) {
                    Logger.logError("No playlist folder selected!");
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                    return false;
                } else if (this.sourceName.length() == 0) {
                    // Selected the root node of the Samba server, but not a share ...
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                    return false;
                }

                final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);
                // An index past the end of the current share list shows an error and stops before
                // any network work is done.
                if (shareIndex >= shares.size()) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "Error", "Share index was out of bounds!");
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                    return false;
                }

                new AsyncTask<Void, Integer, ArrayList<QueueItem>>() {
                    SmbFile[] files =  null;
                    // Written in doInBackground and read in onPostExecute, which AsyncTask runs
                    // after the background work has finished. It stays 0 when the clicked file is
                    // not found, so playback then starts at the first item.
                    int selectedIndex = 0;

                    @Override
                    @SuppressLint("StaticFieldLeak")
                    protected ArrayList<QueueItem> doInBackground(Void... params) {
                        try {
                            // Create authentication object
                            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                                    "", shares.get(shareIndex).domain,
                                    shares.get(shareIndex).getPassword());

                            // Create the remote folder
                            SmbFile remoteFolder = new SmbFile(sourceName, auth);

                            // An ISO or CUE entry replaces the folder listing. Its tracks are
                            // appended to the queue emptied above, playback starts at position 0
                            // from this background thread, and null is returned so onPostExecute
                            // only closes the progress window.
                            if (folderName.toLowerCase().endsWith(".iso")) {
                                SmbFile smbFile = new SmbFile(folderName, auth);
                                boolean queueChanged = handleIsoFile(service, smbFile, SambaShareProvider.this, false, false);
                                if (queueChanged) {
                                    service.queue.setCurrentPlayPosition(0);

                                    if (service.queue.getCurrentPosition() >= 0)
                                        service.playAtPosition(service.queue.getCurrentPosition(), true);
                                }
                                return null;
                            } else if (folderName.toLowerCase().endsWith(".cue" ) ) {
                                boolean queueChanged = handleCueFile(new SmbFile(folderName, auth), auth);
                                if (queueChanged) {
                                    service.queue.setCurrentPlayPosition(0);

                                    if (service.queue.getCurrentPosition() >= 0)
                                        service.playAtPosition(service.queue.getCurrentPosition(), true);
                                }
                                return null;
                            } else {
                                // Obtain list of contents
                                files = remoteFolder.listFiles(createFileFilter(service));

                                // A failed listing returns null, and the queue stays empty after
                                // the clear above.
                                if (files == null) {
                                    Logger.logError("Samba: files is null!");
                                    return null;
                                }

                                // Sort fileNames before storing, and save it
                                Arrays.sort(files, new NaturalOrderComparator());

                                // Position -1 marks that there is no current track while the list
                                // is being rebuilt.
                                service.queue.setCurrentPlayPosition(-1);

                                ArrayList<QueueItem> list = new ArrayList<>();

                                // Chooses which files are opened right away. With more than two
                                // entries, only the clicked file and the one after it are opened
                                // now: 10 entries with the click at index 4 give the range [4, 6).
                                // With two or fewer entries all of them are opened now. If the
                                // click is not found, the range is [0, 2). These indexes count raw
                                // listing entries, including skipped playlists, images and
                                // folders.
                                int exclusiveEnd = files.length;
                                int exclusiveStart = 0;
                                // Always cue around clicked track
                                if (files.length > 2) {
                                    exclusiveStart = 0;
                                    for (int i = 0; i < files.length; i++) {
                                        if (files[i].getPath().contentEquals(folderName)) {
                                            exclusiveStart = i;
                                            break;
                                        }
                                    }
                                    exclusiveEnd = exclusiveStart + 2;
                                }

                                Logger.logVerbose("files.length = " + files.length);

                                long startTime = System.currentTimeMillis();

                                // Items outside the range get only a file name and title here; the
                                // list is later handed to TrackInfoFillThread to be completed.
                                ArrayList<QueueItem> m_tracksForBackgroundProcessing = new ArrayList<>();
                                // After the first failure, later failures in this listing open no
                                // further dialog.
                                boolean failureReported = false;
                                SambaShareProvider refToThis = SambaShareProvider.this;

                                int counter = 0;
                                QueueItem selectedItem = null;

                                for (int i = 0; i < files.length; i++) {
                                    // Cue sheets, ISO images and m3u playlists in a folder are not
                                    // queued as tracks; they are handled only when selected
                                    // directly, as above.
                                    if (files[i].getCanonicalPath().toLowerCase().endsWith(".cue")
                                            || files[i].getCanonicalPath().toLowerCase().endsWith(".iso")
                                            || files[i].getCanonicalPath().toLowerCase().endsWith(".m3u")
                                            || files[i].getCanonicalPath().toLowerCase().endsWith(".m3u8"))
                                        continue;


                                    // Folders in the listing are skipped too, so nothing below
                                    // them is queued.
                                    if (files[i].isFile()) {
                                        ESDTrackInfo trackInfo = ESDTrackInfo.getNewESDTrackInfo();
                                        trackInfo.setFileName(files[i].getCanonicalPath());
                                        trackInfo.setTitle(files[i].getName());

                                        list.add(new QueueItem(trackInfo, refToThis));

                                        // counter counts queued files only, so it gives the
                                        // clicked file's position in list even when skipped
                                        // entries come before it.
                                        if (i >= exclusiveStart && i < exclusiveEnd) {
                                            // Show the failure dialog only for the first failure
                                            boolean bSuccess = refToThis.prepareForQueue(trackInfo, !failureReported, true, false);
                                            if (!bSuccess) {
                                                failureReported = true;
                                            }

                                            // Remember index to play directly
                                            if (files[i].getPath().contentEquals(folderName)) {
                                                selectedIndex = counter;
                                                selectedItem = list.get(list.size() - 1);
                                            }
                                        } else
                                            m_tracksForBackgroundProcessing.add(list.get(list.size() - 1));

                                        counter++;

                                        // Progress is published at listing indexes 0, 50, 100 and
                                        // so on, and only when the entry at that index is a queued
                                        // file.
                                        if (i % 50 == 0)
                                            publishProgress(i);
                                    }
                                }

                                // Sorting by track number happens only when every file was opened
                                // now, because only then is all track info filled. The selected
                                // item is then found again by identity, since sorting may have
                                // moved it.
                                if (m_tracksForBackgroundProcessing.size() == 0) {
                                    FileQueueLoader.sortByTrackNumber(list);
                                    for (int i = 0; i < list.size(); i++)
                                        if (list.get(i) == selectedItem)
                                            selectedIndex = i;
                                }

                                Logger.logVerbose("Done in " + (System.currentTimeMillis() - startTime) + " millis, m_tracksForBackgroundProcessing.size() = " + m_tracksForBackgroundProcessing.size());

                                // The fill request is offered to the transport handler's message
                                // queue and not waited for, so the returned list still holds
                                // partly filled items.
                                if (m_tracksForBackgroundProcessing.size() > 0) {
                                    // Ask info fill thread to fill the rest in the background
                                    TrackInfoFillThread.FillMessage msg = new TrackInfoFillThread.FillMessage();
                                    msg.type = TrackInfoFillThread.MessageType.MESSAGE_TYPE_FILL;
                                    msg.tracks = m_tracksForBackgroundProcessing;

                                    service.getTransportHandler().messageQueue.offer(msg);
                                }

                                // The list goes to onPostExecute, which passes it with
                                // selectedIndex to service.playListAt; the queue is not set here.
                                return list;
                            }
                        } catch (MalformedURLException e) {
                            // Each error path shows its own message, then falls through to log and
                            // return null, so onPostExecute only closes the progress window.
                            if (ScreenSlidePagerActivity.m_activity != null)
                                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "MalformedURLException", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowP2));
                        } catch (jcifs.smb.SmbException e) {
                            Progress.appendErrorLog("smb exception = " + e.getMessage());
                            if (ScreenSlidePagerActivity.m_activity != null)
                                ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowY2), e.getMessage());
                        } catch (OutOfMemoryError t) {
                            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!",
                                    ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread setupSongs", e, true);
                        }

                        Logger.logError("Network bg NOT ok");

                        return null;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<QueueItem> positions) {
                        try {
                            Progress.closeProgressWindow();

                            // A null or empty result, as from the .iso and .cue branches or any
                            // failure, only closes the window and sends no queuechanged.
                            if (positions != null && positions.size() > 0) {
                                // Start playing the selected one
                                if (selectedIndex >= 0)
                                    service.playListAt(positions,selectedIndex);

                                service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");
                            }
                        } catch (OutOfMemoryError t) {
                            ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!",
                                    ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post setupSongs", e, true);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        Progress.openProgressWindow("Adding tracks");
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        Progress.updateProgressValue(values[0]);
                    }
                }.execute();

                return false;
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in samba setupSongs", ex, true);
            }

            return false;
        }
    }

    /**
     * Parses the sheet in the service's metadata encoding, or UTF8 when none is set. It opens the
     * first AUDIO track's media file for its tags and total duration, then builds one ESDTrackInfo
     * per track, starting at that track's first index. Lengths come from the gaps between start
     * frames at 75 per second. The last track of each media file gets the file duration minus the
     * lengths already assigned. Tracks are appended to the queue; returns true only if at least
     * one was added.
     */
    protected boolean handleCueFile(SmbFile smbFile, NtlmPasswordAuthentication auth) {
        try {
            String enc = service.getMetaDataEncoding();
            if (enc == null || enc.length() == 0)
                enc = "UTF8";
            CueSheet m_lastCueSheet = CueReader.parse(smbFile.getInputStream(), enc);

            String artist = null;
            String album = null;

            album = m_lastCueSheet.getTitle();
            artist = m_lastCueSheet.getPerformer();

            List<CueTrack> trackList = m_lastCueSheet.getTracks();

            if (trackList == null)
                return false;

            JavaInputStreamProvider streamProvider;
            SmbFile m_MediaFile = null;
            // metaInfo holds the current media file's tags and duration. Each cue track starts as
            // a copy of it, and it is replaced whenever a track names a different file.
            ESDTrackInfo metaInfo = ESDTrackInfo.getNewESDTrackInfo();

            double m_totalPlayableAudioLength = 0;
            boolean m_additionalAudioRead = false;
            // Opens only the first track whose type is exactly AUDIO. Tracks with a null type are
            // skipped here but accepted by the main loop below.
            if (trackList.size() > 0) {
                for (int trackIdx=0; trackIdx<trackList.size(); trackIdx ++) {
                    if (trackList.get(trackIdx) == null)
                        continue;

                    String cueTrackTypeString = trackList.get(trackIdx).getDataType();

                    // Only open audio tracks
                    if (cueTrackTypeString == null || !cueTrackTypeString.contentEquals("AUDIO"))
                        continue;

                    String cueFileOnly = trackList.get(trackIdx).getFile().getFileName();
                    // Media file names in the sheet are resolved against the folder that holds the
                    // cue file.
                    m_MediaFile = new SmbFile(smbFile.getParent(), cueFileOnly, auth);

                    metaInfo.setFileName(m_MediaFile.getCanonicalPath());

                    streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(m_MediaFile, "r"));
                    metaInfo.setMetaStreamProvider(streamProvider);

                    // Album art is requested here, so the copies made from metaInfo can carry its
                    // embedded-art flag.
                    AvCodecDecoderUtils.fillTrackInfoWithOptions(metaInfo, streamProvider, true, false, 0, 0);

                    // Duration of the whole audio file
                    m_totalPlayableAudioLength = metaInfo.getDuration();

                    // maximal 1 audio track per cue
                    m_additionalAudioRead = true;
                    break;
                }

                // If we did not succeed in reading any audiofiles, we cannot do anything
                if (!m_additionalAudioRead) {
                    Progress.appendErrorLog("Error in cue file, couldn't find audio track");
                    return false;
                }
            }

            ArrayList<ESDTrackInfo> cueTrackList = new ArrayList<>();

            // Start positions are counted in CD frames of 1/75 second, taken from each track's
            // first index.
            int lastTrackStartPosition = 0;
            // Counts tracks added for the current media file. It resets to 0 when the file
            // changes, so the first track of a new file takes no length from the previous file's
            // positions.
            int trackNr = 0;

            // Sum of the durations of the tracks of the current audio file
            double accumulatedDuration = 0.0;
            for (CueTrack track : trackList) {
                String trackTypeString = track.getDataType();

                // Only open audio tracks
                if (track.getFile() == null ||
                        track.getFile().getFileName() == null ||
                        (trackTypeString != null && !trackTypeString.contentEquals("AUDIO")))
                    continue;

                SmbFile mediaFile = new SmbFile(smbFile.getParent(), track.getFile().getFileName(), auth);
                List<CueIndex> cueIndexList = track.getIndices();

                // A track without index starts where the previous one started
                int currentTrackStartPosition = lastTrackStartPosition;
                int offsetInFile = 0;

                if (cueIndexList != null && cueIndexList.size() > 0) {
                    // The start is also the offset into the file: a first index at 03:00:00 gives
                    // 3 × 60 × 75 = 13500 frames, 180 seconds in. A track without indices gets
                    // offset 0.
                    currentTrackStartPosition = cueIndexList.get(0).getPosition().getTotalFrames();
                    offsetInFile = currentTrackStartPosition;
                }

                ESDTrackInfo currentTrack = ESDTrackInfo.getNewESDTrackInfo();
                // A null here ends the whole import with false and discards the tracks gathered so
                // far.
                if (currentTrack == null)
                    return false;

                // The file-level info is copied first, so the cue fields set below override only
                // what the sheet provides.
                ESDTrackInfo.copyTo(metaInfo, currentTrack);
                currentTrack.setFileName(mediaFile.getCanonicalPath());
                currentTrack.setDetailsFilled(true);

                // Only re-instantiate the av codec decoder if we have opened a new playable element
                if (!metaInfo.getFileName().contentEquals(mediaFile.getCanonicalPath())) {
                    if (cueTrackList.size() > 0) {
                        cueTrackList.get(cueTrackList.size() - 1).setDurationCDFrames(-1);
                        double d = m_totalPlayableAudioLength;
                        if (d > 0) {
                            if (cueTrackList.size() == 1) {
                                cueTrackList.get(cueTrackList.size() - 1).setDuration(m_totalPlayableAudioLength);
                            } else
                                cueTrackList.get(cueTrackList.size() - 1).setDuration(m_totalPlayableAudioLength - accumulatedDuration);
                        }
                    }

                    metaInfo = ESDTrackInfo.getNewESDTrackInfo();

                    metaInfo.setFileName(mediaFile.getCanonicalPath());

                    streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(mediaFile, "r"));
                    metaInfo.setMetaStreamProvider(streamProvider);

                    AvCodecDecoderUtils.fillTrackInfoWithOptions(metaInfo, streamProvider, true, false, 0, 0);
                    // Duration of the whole audio file
                    m_totalPlayableAudioLength = metaInfo.getDuration();
                    accumulatedDuration = 0.0;

                    trackNr = 0;
                }

                // Frames between the previous start and this one: starts at 0 and 15000 give 15000
                // frames, which is 200 seconds for the previous track.
                int framesSincePreviousTrack = currentTrackStartPosition - lastTrackStartPosition;

                // Use the title found in the cue file
                String songTitle = track.getTitle();
                // A track performer overrides the sheet performer, and a per-track ALBUMTITLE tag
                // overrides the sheet title. Otherwise the values copied from the file's tags
                // stay.
                if (track.getPerformer() != null)
                    currentTrack.setArtist(track.getPerformer());
                else if (artist != null)
                    currentTrack.setArtist(artist);

                if (track.getTag(CueSheet.CueTag.ALBUMTITLE) != null)
                    currentTrack.setAlbum(track.getTag(CueSheet.CueTag.ALBUMTITLE));
                else if (album != null)
                    currentTrack.setAlbum(album);

                currentTrack.setOffsetCDFramesInFile(offsetInFile);

                // Add to list here
                currentTrack.setContainsEmbeddedAlbumArt(metaInfo.getContainsEmbeddedAlbumArt());
                // Each track gets a provider separate from the one metaInfo used for probing, so
                // each queued track reads the file through its own SmbRandomAccessFile.
                streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(mediaFile, "r"));
                currentTrack.setMetaStreamProvider(streamProvider);


                // Checks the cue file itself on every pass. If it has gone, a dialog is shown and
                // the loop stops, keeping the tracks gathered so far.
                if (!smbFile.exists()) {
                    Progress.appendLog(smbFile.getCanonicalPath() + " does not exist!");
                    if (ScreenSlidePagerActivity.m_activity != null)
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, service.getString(StringResources.stringCapQ0), service.getString(StringResources.stringLowQ0));
                    break;
                }

                // Only set title if we read it, otherwise file name is fine
                if (songTitle != null)
                    currentTrack.setTitle(songTitle);

                // Now that this track's start is known, the previous track on the same file gets
                // its length from the frame gap. A zero gap, meaning two tracks start at the same
                // frame, counts as a parse error: the previous track is removed and the import
                // stops with what remains.
                if (trackNr > 0 && cueTrackList.size() > 0) {
                    if (framesSincePreviousTrack == 0) {
                        Progress.appendErrorLog("Error parsing cue file!");
                        cueTrackList.remove(cueTrackList.size() - 1);
                        break;
                    }

                    cueTrackList.get(cueTrackList.size() - 1).setDurationCDFrames(framesSincePreviousTrack);
                    // 75 CD frames per second
                    double d = framesSincePreviousTrack / 75.0;
                    cueTrackList.get(cueTrackList.size() - 1).setDuration(d);
                    accumulatedDuration += d;
                }

                // When the sheet gives no positive number, the track takes its position in the
                // list, so the third added track becomes 3.
                if (track.getNumber() > 0)
                    currentTrack.setTrackNr(track.getNumber());
                else
                    currentTrack.setTrackNr(cueTrackList.size()+1);

                cueTrackList.add(currentTrack);

                trackNr++;

                // Kept even across a file change; the trackNr reset stops the old value from
                // producing a length.
                lastTrackStartPosition = currentTrackStartPosition;
            }

            // Closes off the last track the same way as on a file change. A 600-second file with
            // tracks starting at 0 and 15000 frames gives 200 seconds to the first and 600 − 200 =
            // 400 seconds to the second. When the duration is not positive, the last track keeps
            // whatever duration it already had.
            if (cueTrackList.size() > 0) {
                cueTrackList.get(cueTrackList.size() - 1).setDurationCDFrames(-1);
                double d = m_totalPlayableAudioLength;
                if (d > 0) {
                    if (cueTrackList.size() == 1) {
                        cueTrackList.get(cueTrackList.size() - 1).setDuration(m_totalPlayableAudioLength);
                    } else
                        cueTrackList.get(cueTrackList.size() - 1).setDuration(m_totalPlayableAudioLength - accumulatedDuration);
                }

                ArrayList<QueueItem> list = new ArrayList<>();
                for (ESDTrackInfo track : cueTrackList) {
                    // openTrackAsync skips fillTrackInfoWithOptions for filled tracks, so the cue
                    // titles and lengths are kept when a track is opened.
                    track.setDetailsFilled(true);
                    list.add(new QueueItem(track, this));
                }

                // Appended rather than set, so in enqueueSambaFolder the tracks follow the clear
                // made there.
                service.queue.addTracksToQueue(service, list, false, false);
                return true;
            }
        } catch (Exception e) {
            Progress.appendErrorLog("Exception in handleCueFile Samba, " + e);
        }
        return false;
    }

    public SambaShareProvider(MediaPlaybackService service) {
        // The service supplies the preferences, queue and playback used by every instance method.
        this.service = service;
    }

    void setCurrentFolderAndEnqueue(int favoriteIndex, final String networkAddress, final String networkShortAddress) {
        // Set before enqueueing because enqueueSambaFolder reads sourceName as the folder to list;
        // networkShortAddress is the clicked entry inside it.
        sourceName = networkAddress;

        enqueueSambaFolder(favoriteIndex, networkShortAddress);
    }

    @Override
    public void onStart() {

    }

    @Override
    public int getModelNr() {
        return 3;
    }

    @Override
    public boolean isConnected() {
        // Reports connected without checking the network; failures surface only when a file is
        // opened.
        return true;
    }

    /**
     * Creates an IStreamProvider that reads the given file from its network share.
     *
     * @param context Android context
     * @param trackInfo full network path of the requested file
     * @param configName not used
     * @return the stream provider, or null on failure
     */
    @Override
    public IStreamProvider createStreamProvider(Context context, String trackInfo, String configName) {
        // Finds the share by V1 prefix and opens the path read-only with its credentials. With no
        // matching share it returns null at once; an open failure is logged and also yields null.
        IStreamProvider streamProvider = null;

        ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(context);
        int networkIndex = SambaShareProvider.findShareIndex(shares, trackInfo, NetworkType.NETWORK_TYPE_SAMBA_V1);
        if (networkIndex >= 0 && networkIndex < shares.size()) {
            // Create authentication object
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                    "", shares.get(networkIndex).domain,
                    shares.get(networkIndex).getPassword());

            try {
                SmbFile file = new SmbFile(trackInfo, auth);
                streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(file, "r"));
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in SMB getMetaStreamProvider " + e);
            }
        } else {
            Progress.appendErrorLog("shareIndex " + networkIndex + " out of range " + shares.size());
            return null;
        }

        return streamProvider;
    }

    /**
     * Makes the folder of the given track the current source and queues its contents.
     *
     * @param iTrackInfo ESDtrackInfo object representing the file that has been started
     */

    @Override
    public void playContainingFolder(ESDTrackInfo iTrackInfo) {
        if(iTrackInfo != null) {
            String fileName = iTrackInfo.getFileName();

            sourceName = StorageFileUtils.getParentPath(fileName);
            if (!sourceName.endsWith("/"))
                sourceName = sourceName + "/";

            ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);

            int shareIndex = SambaShareProvider.findShareIndex(shares, iTrackInfo.getFileName(), NetworkType.NETWORK_TYPE_SAMBA_V1);
            // Nothing is enqueued when no V1 share matches, although sourceName has already been
            // changed.
            if (shareIndex >= 0 && shareIndex < shares.size())
                enqueueSambaFolder(shareIndex, fileName);
        }
    }

    /**
     * Opens an input stream to the given file on a background thread and hands it to the callback.
     *
     * @param folderName full network path of the file
     * @param callback callback that receives the stream, or null on failure
     */
    @Override
    public void openFileStream(String folderName, StreamCallback callback) {
        // Resolves the share on the calling thread, then opens the stream on a new thread so the
        // network access stays off the caller. Callbacks from that thread run there, not on the
        // caller's thread.
        try {
            // Determine network share parameters
            ArrayList<NetworkShareConfig> shares = loadNetworkShares(service);
            if (shares.size() == 0) {
                // With no configured shares it answers null at once on the calling thread.
                callback.onStreamReady(null);
                return;
            }

            NetworkShareConfig shareData = findShareForAddress(shares, folderName, NetworkType.NETWORK_TYPE_SAMBA_V1);

            if (shareData != null) {
                final NetworkShareConfig share = shareData;
                Thread streamThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("",
                                    share.domain, share.getPassword());

                            // Get download stream for file
                            SmbFile file = new SmbFile(folderName, auth);
                            // The stream is handed over only when the file exists.
                            if (file.exists())
                                callback.onStreamReady(file.getInputStream());
                        } catch(Exception ex) {
                            Progress.logE("", ex);
                            // Any failure while opening reaches the callback as null on the worker
                            // thread.
                            callback.onStreamReady(null);
                        }
                    }
                });
                streamThread.start();
            }
        } catch (Exception ex) {
            Progress.logE("getInputStream FTP", ex);
            callback.onStreamReady(null);
        }
    }

    /**
     * Opens the given track in the background, fills its details if needed and passes
     * its stream provider to the callback.
     *
     * @param trackInfo ESDTrackInfo object representing the track to open
     * @param callback callback to be called once the file has been opened
     */
    @Override
    public void openTrackAsync(final ESDTrackInfo trackInfo, final StreamCallback2 callback) {
        // Finds the share and opens the file on an AsyncTask, making two providers on the same
        // file. The first fills any missing details and is handed to the callback; the second is
        // attached to the track as its meta stream provider, so the two readers do not share a
        // position.
        try {

            final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);

            // With no shares, onComplete runs at once on the calling thread and no task is
            // started.
            if (shares.size() == 0) {
                Progress.appendErrorLog("openAsync: no shares found!");
                callback.onComplete();
                return;
            }

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // With no matching share or after an exception, onComplete is called.
                        NetworkShareConfig shareData = SambaShareProvider.findShareForAddress(shares, trackInfo.getFileName(), NetworkType.NETWORK_TYPE_SAMBA_V1);
                        if (shareData != null) {
                            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", shareData.domain, shareData.getPassword());
                            SmbFile file = new SmbFile(trackInfo.getFileName(), auth);

                            JavaInputStreamProvider streamProvider = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(file, "r"));
                            JavaInputStreamProvider streamProvider2 = NativeProviderFactory.newJavaInputStreamProvider(new SmbRandomAccessFile(file, "r"));
                            trackInfo.setMetaStreamProvider(streamProvider2);

                            if (callback != null) {
                                // Details already filled, such as cue tracks, are not probed
                                // again.
                                if (!trackInfo.getDetailsFilled())
                                    AvCodecDecoderUtils.fillTrackInfoWithOptions(trackInfo, streamProvider, true, false, 0, 0);
                                callback.onStreamReady(trackInfo.getFileName(), streamProvider);
                            }
                            return true;
                        } else
                            if (callback != null)
                                callback.onComplete();
                    } catch (jcifs.smb.SmbException e) {
                        Progress.appendErrorLog("SmbException = " + e.getMessage());
                        if (callback != null)
                            callback.onComplete();
                    } catch (MalformedURLException e) {
                        Progress.appendErrorLog("MalformedURLException in openAsync! " + e.getMessage());
                        if (callback != null)
                            callback.onComplete();
                    } catch (UnknownHostException e) {
                        Progress.appendErrorLog("UnknownHostException in openAsync! " + e.getMessage());
                        if (callback != null)
                            callback.onComplete();
                    } catch (OutOfMemoryError t) {
                        ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!",
                                ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                        if (callback != null)
                            callback.onComplete();
                    } catch (Exception e) {
                        ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread openAsync Samba", e, true);
                        if (callback != null)
                            callback.onComplete();
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                }

                @Override
                protected void onPreExecute() {
                }
            }.execute();
        }
        catch(Exception ex) {
            // Covers only failures before the task starts, such as while loading shares.
            Progress.appendErrorLog("Exception in openAsync! " + ex.getMessage());
        }
    }

    /**
     * Reports whether the given track can be played; always true for Samba shares.
     *
     * @param trackInfo ESDTrackInfo object representing the track to be played
     * @return true
     */
    @Override
    public boolean canPlay(ESDTrackInfo trackInfo) {
        return true;
    }

    /**
     * Replaces the queue with every file below networkaddress, shuffled unless noShuffle is set,
     * then plays it from position 0. shareIndex is used as given, with no bounds
     * check; an invalid index ends in the exception dialog.
     */
    public void refreshAutoShuffleList(final String networkaddress, final int shareIndex, final boolean noShuffle) {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Walks the folder with reduceFileNames true, so names are collected relative to
                // the canonical base, then rebuilds each full path from the base plus the name.
                // Tracks get only a file name and title here; no file is opened before the queue
                // is set.
                try {
                    ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);

                    // Create authentication object
                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                            "", shares.get(shareIndex).domain,
                            shares.get(shareIndex).getPassword());

                    ArrayList<String> fileNames = new ArrayList<>();

                        // Solve the path (we need to get the canonical path as firstpath can be 'server'
                        String baseFolder = new SmbFile(networkaddress, auth).getCanonicalPath();
                        SmbFile baseFolderFile = new SmbFile(networkaddress, auth);

                        // With reduceFileNames true, a file whose canonical path does not start
                        // with baseFolder is dropped, which is why baseFolder must be the
                        // canonical form and not the raw address.
                        SambaShareProvider.fillPartyShuffleList(baseFolderFile, true, fileNames, baseFolder, service);

                    if (fileNames.size() > 0) {

                        ArrayList<QueueItem> list = new ArrayList<>();

                        for (String fileName : fileNames) {
                            SmbFile smbFile = new SmbFile(baseFolder, fileName);

                            final ESDTrackInfo iTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                            iTrackInfo.setFileName(smbFile.getCanonicalPath());
                            iTrackInfo.setTitle(smbFile.getName());

                            list.add(new QueueItem(iTrackInfo, SambaShareProvider.this));
                        }

                        // noShuffle keeps the walk's natural order; otherwise the queue is
                        // shuffled as it is set.
                        if (list.size() > 0)
                            service.queue.setQueueAndShuffle(service, list, false, noShuffle ? ShuffleAction.SHUFFLE_ACTION_OFF : ShuffleAction.SHUFFLE_ACTION_ON);

                        return true;
                    } else {
                        // An empty walk returns false, which onPostExecute reports with a short
                        // toast.
                        return false;
                    }
                } catch (MalformedURLException e) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "MalformedURLException", ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowP2));
                } catch (StackOverflowError t) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, "StackOverflowError!", "Out of stack!\n.");
                } catch (OutOfMemoryError t) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!",
                            ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in thread updateAutoShuffleList", e, true);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    Progress.closeProgressWindow();

                    // On success, playback starts from queue position 0; the gc call runs first,
                    // on the main thread.
                    if (result) {
                        System.gc();

                        service.queue.setCurrentPlayPosition(0);

                        service.playCurrentTrack();
                    } else {
                        ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowG5));
                    }
                } catch (OutOfMemoryError t) {
                    ErrorReporter.showTextBlock(ScreenSlidePagerActivity.m_activity, ScreenSlidePagerActivity.m_activity.getString(StringResources.stringCapQ0) + "!",
                            ScreenSlidePagerActivity.m_activity.getString(StringResources.stringLowF3));
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post updateAutoShuffleList", e, true);
                }
            }

            @Override
            protected void onPreExecute() {
                // make sure previously garbage collected items are removed now in order to get max amount of memory available
                System.gc();

                Progress.openProgressWindow("Filling play queue");
            }
        }.execute();
    }

    /**
     * Walks networkaddress recursively and opens every file found to fill its track info. It then
     * appends the items to the queue, replaces the queue with them, or with toPlaylist keeps them
     * for PlayListStorage in onPostExecute. It runs on the thread pool executor, so it can run
     * alongside tasks started with execute().
     */
    public void addFolderToQueue(String networkaddress, final boolean toPlaylist, final String playlistName, final boolean replaceQueue) {
        new AsyncTask<Void, Integer, Boolean>() {
            // Filled on the background thread only when replaceQueue is false, and read in
            // onPostExecute for the playlist. With replaceQueue it stays empty.
            ArrayList<QueueItem> collectedQueueItems = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ArrayList<String> fileNames = new ArrayList<>();

                    // Create authentication object
                    final ArrayList<NetworkShareConfig> shares = SambaShareProvider.loadNetworkShares(service);

                    if (shares == null)
                        return false;

                    int shareIndex = findShareIndex(shares, networkaddress, NetworkType.NETWORK_TYPE_SAMBA_V1);

                    // No share whose address prefixes networkaddress returns false; onPostExecute
                    // then only closes the window.
                    if (shareIndex < 0)
                        return false;

                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                            "", shares.get(shareIndex).domain,
                            shares.get(shareIndex).getPassword());

                        // Solve the path
                        String baseFolder = new SmbFile(networkaddress, auth).getCanonicalPath();
                        SmbFile baseFolderFile = new SmbFile(networkaddress, auth);

                        // reduceFileNames is false here, so fileNames holds full canonical paths
                        // that prepareForQueue can open directly.
                        fillPartyShuffleList(baseFolderFile, false, fileNames, baseFolder, service);

                        // Swaps the gathering window for a second one, whose maximum is set to the
                        // file count.
                        Progress.closeProgressWindow();
                        Progress.openProgressWindow("Adding to queue");

                    Progress.setProgressMax(fileNames.size());

                        ArrayList<QueueItem> list = new ArrayList<>();

                    for(int i=0; i<fileNames.size(); i++) {
                        final ESDTrackInfo iTrackInfo = ESDTrackInfo.getNewESDTrackInfo();
                        iTrackInfo.setFileName(fileNames.get(i));

                        // Each file is opened to fill its info before queuing; a file that fails
                        // to open is dropped without a dialog.
                        boolean bSuccess = prepareForQueue(iTrackInfo, false, true, false);
                        if (bSuccess)
                            list.add(new QueueItem(iTrackInfo, SambaShareProvider.this));
                        publishProgress(i);
                    }

                        if (!replaceQueue) {
                            for (int i = 0; i < list.size(); i++) {
                                // New QueueItems wrap the same track info objects, bound to this
                                // provider.
                                collectedQueueItems.add(new QueueItem(list.get(i).trackInfo, SambaShareProvider.this));
                            }

                            // With toPlaylist the items are not queued; onPostExecute appends them
                            // to the named playlist instead.
                            if (!toPlaylist)
                                service.queue.addTracksToQueue(service, collectedQueueItems, false, false);
                        } else
                            service.setQueue(list, false);

                    // Sent from the background thread after every completed walk, even when only a
                    // playlist will change.
                    service.notifyChange("com.talridex.usbaudioplayershared.queuechanged");

                        return true;
                } catch (OutOfMemoryError t) {
                    // Ignored
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in addFolderToQueue", e, true);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                try {
                    Progress.closeProgressWindow();

                    if (!toPlaylist)
                        return;

                    // Runs on the main thread after doInBackground has returned, so
                    // collectedQueueItems is complete.
                    PlayListStorage.appendToPlayList(playlistName, collectedQueueItems, service);
                } catch (Exception e) {
                    ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "in post addFolderToQueue Samba", e, true);
                }
            }

            @Override
            protected void onPreExecute() {
                // make sure previously garbage collected items are removed now in order to get max amount of memory available
                System.gc();

                Progress.openProgressWindow("Gathering songs");
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                Progress.updateProgressValue(values[0]);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
