/*
 * Helpers for reaching files on removable storage through the Storage Access Framework, plus a few
 * standalone utilities: hashing, XOR, Wi-Fi speed, screen size and a remote version check.
 * getSdCardPaths finds the removable roots, getStorageRoot maps a file to one of them,
 * findPermissionUri matches that root to a persisted tree grant, and getDocumentUri joins the
 * grant and the file's relative path into a document Uri. genericFileDelete and copyBackAndDelete
 * build on that chain. When it fails they fall back to plain file I/O, or ask the user for a grant
 * through requestSdCardAccess. The class has no fields, so roots and grants are looked up again on
 * every call.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StorageFileUtils {
    static Uri getTreeRootUri(Uri treeUri) {
        return new Uri.Builder().scheme(treeUri.getScheme()).authority(treeUri.getAuthority()).appendPath(treeUri.getPathSegments().get(0)).appendPath(treeUri.getPathSegments().get(1)).build();
    }

    /**
     * Receives the two numbers parsed from a matching server line, or -1 for both when no line
     * matched or the request failed; it is invoked on the background thread started by
     * checkMinimalAppVersion, not on the caller's thread.
     */
    interface VersionCheckListener {
        void onVersionReceived(int minimalVersion, int currentVersion);
    }

    /**
     * Exact, case-sensitive comparison by content; an empty list gives false.
     */
    public static boolean containsString(ArrayList<String> sl, String s) {
        for (String string : sl) {
            if (string.contentEquals(s))
                return true;
        }

        return false;
    }

    /**
     * Returns the speed WifiManager reports for the current connection, in Mbps, only while the
     * Wi-Fi network is connected; 0 when the service is null, Wi-Fi is down, a system service is
     * missing, or anything throws, in which case the exception is logged.
     */
    static int getWiFiLinkSpeed(MediaPlaybackService mediaPlaybackService) {
        int linkSpeed = 0;
        if (mediaPlaybackService != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) mediaPlaybackService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (info != null && info.isConnected()) {
                        WifiManager wm = (WifiManager) mediaPlaybackService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {
                            WifiInfo wi = wm.getConnectionInfo();
                            if (wi != null) {
                                linkSpeed = wi.getLinkSpeed();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Progress.appendErrorLog("Exception in getWiFiLinkSpeed " + e);
            }
        }
        return linkSpeed;
    }

    /**
     * Get the MD5 hash of a string
     * @param in String to MD5
     * @return MD5 hash of the input string
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            digest = null;
        }

        try {
            byte[] input = digest.digest(in.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder(32);

            // Each byte is masked to 0..255 and written as two lowercase hex digits, with single
            // digits padded: byte 0x0A gives "a", which becomes "0a", so a 16-byte digest yields a
            // 32-character string.
            for (byte b : input) {
                int value = b & 0xFF;
                String hv = Integer.toHexString(value);
                if (hv.length() == 1)
                    sb.append('0');

                sb.append(hv);
            }

            return sb.toString();
        }
        catch(UnsupportedEncodingException ex){
            return null;
        }

    }

    /**
     * Check the server for the minimal app version
     *
     * @param listener The listener to get the response
     */
    static void checkMinimalAppVersion(final VersionCheckListener listener) {
        // The request runs on a new named thread, so this method returns at once and results
        // arrive later through the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpUrlConnection = null;
                BufferedReader reader = null;
                try {
                    URL url = new URL("http://www.vendor.example/check/bug.txt");
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    // Only the connect phase is bounded, at 2 seconds; hitting it lands in the
                    // SocketTimeoutException branch, which reports -1, -1.
                    httpUrlConnection.setConnectTimeout(2000);

                    reader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                    boolean gotLine = false;
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 5) {
                            // A line longer than five characters is split on '|'; a line such as
                            // UAPP|12|15 reports 12 and 15. Every matching line calls the
                            // listener, so several matching lines mean several calls.
                            String[] elements = line.split("\\|");
                            if (elements.length >= 3) {
                                if (elements[0].contentEquals("UAPP")) {
                                    gotLine = true;
                                    int minor = Integer.parseInt(elements[1]);
                                    // A non-numeric field throws NumberFormatException, which the
                                    // general catch below turns into -1, -1, even if earlier lines
                                    // already reported values.
                                    int current = Integer.parseInt(elements[2]);

                                    if (listener != null)
                                        listener.onVersionReceived(minor, current);
                                }
                            }
                        }
                    }

                    reader.close();
                    if (listener != null) {
                        // -1, -1 is reported here only when the whole response had no matching
                        // line.
                        if (!gotLine)
                            listener.onVersionReceived(-1, -1);
                    }
                }
                catch(SocketTimeoutException ste) {
                    Progress.logE("Timeout retrieving version file",ste);
                    if (listener != null)
                        listener.onVersionReceived(-1, -1);
                }
                catch (Exception ex) {
                    Progress.logE("in parsing latest bug reporting version", ex);
                    if (listener!=null)
                        listener.onVersionReceived(-1, -1);
                }
                finally {
                    // Closing again here covers the exception paths; the connection is
                    // disconnected whichever branch ran.
                    IOUtils.closeQuietly(reader);
                    if (httpUrlConnection != null)
                        httpUrlConnection.disconnect();
                }
            }
        }, "getMinimalAppVersionForBugReporting").start();
    }

    /**
     * Get the name of the file from a sometimes used content: path
     * @param filePathName filePathName of the file
     * @return the name of the file
     */
    public static String getNameFromPath(String filePathName) {
        String archivePath1 = new String(filePathName);
        if (filePathName.startsWith("content:")) {
            // Content Uris keep their encoded slashes, so the name is whatever follows the last
            // %2F: ...primary%3AMusic%2Fsong.flac gives song.flac. When no %2F is found after
            // index 0, the whole string is returned.
            int firstPosEnd = filePathName.lastIndexOf("%2F");
            return firstPosEnd > 0 ? filePathName.substring(firstPosEnd + 3) : filePathName;
        }

        // A trailing slash is dropped for paths longer than three characters, so
        // /storage/ABCD-1234/ still yields ABCD-1234; findPermissionUri matches grants on that
        // name.
        if (archivePath1.endsWith("/") && archivePath1.length()>3)
            archivePath1 = archivePath1.substring(0, archivePath1.length()-1);

        int firstPosEnd = archivePath1.lastIndexOf("/");
        if (firstPosEnd > 0)
            return archivePath1.substring(firstPosEnd + 1);

        // With no slash after index 0, the part after the first colon is taken, so primary:Music
        // gives Music; otherwise the input comes back unchanged.
        int firstPos = archivePath1.indexOf(":");
        if (firstPos > 0)
            return archivePath1.substring(firstPos + 1);

        return filePathName;
    }

    /**
     * @param id path to get parent of
     * @return parent path (folder) of the given path
     */
    public static String getParentPath(String id)
    {
        // A slash at index 0 counts as no parent: /a/b/c gives /a/b, but /x and x both give an
        // empty string.
        int firstPosEnd = id.lastIndexOf("/");
        if (firstPosEnd > 0) {
            String folder = id.substring(0, firstPosEnd);
            return folder;
        }

        return "";
    }


    /**
     * @param selectedFile File path we would like to write to
     * @return True if we have write permission for the given path, false otherwise
     */
    static boolean hasWritePermission(String selectedFile, Context context) {
        File fileEntry = new File(selectedFile);

        String baseFolder = StorageFileUtils.getStorageRoot(fileEntry, context);
        boolean hasWritePermission = false;

        // A file outside every removable root counts as writable without any check; a file on a
        // removable root is writable only when a matching persisted tree grant exists.
        hasWritePermission = baseFolder == null || findPermissionUri(fileEntry, context) != null;

        return hasWritePermission;
    }

    /**
     * @param file File object we would like to write to. The file does not have to exist.
     * @return The Uri for the "tree" that owns this file URI
     */
    public static Uri findPermissionUri(File file, Context context) {
        String baseFolder = getStorageRoot(file, context);
        if (baseFolder == null) {
            Logger.logError("--> no sd card");
            return null;
        }

        // Grants are matched by the root's last path element, e.g. ABCD-1234 for
        // /storage/ABCD-1234.
        String baseName = StorageFileUtils.getNameFromPath(baseFolder);

        List<UriPermission> persistedPermissions = context.getContentResolver().getPersistedUriPermissions();

        for(UriPermission uriPermission: persistedPermissions) {
            if (uriPermission != null) {
                Uri uri = uriPermission.getUri();
                String uriPath = uri.getPath();
                // A whole-volume tree Uri path ends in the volume id and a colon, as in
                // /tree/ABCD-1234:, so the colon is stripped before the suffix test; a grant on a
                // subfolder such as /tree/ABCD-1234:Music does not match. The first matching grant
                // wins.
                if (uriPath.endsWith(":"))
                    uriPath = uriPath.substring(0, uriPath.length() - 1);
                if (uriPath.endsWith(baseName)) {
                    return uri;
                }
            }
        }

        Progress.appendErrorLog("Couldn't find permission Uri for " + file.getAbsolutePath());
        return null;
    }

    /**
     * @param activity1 Parent activity to be used
     */
    public static void requestSdCardAccess(final Activity activity1, int requestCode) {
        Intent storageAccessIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        storageAccessIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        storageAccessIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        storageAccessIntent.putExtra("android.content.extra.LOCAL_ONLY", true);
        try {
            // The chosen tree comes back to the activity's onActivityResult under requestCode;
            // findPermissionUri only sees it once that grant has been persisted.
            activity1.startActivityForResult(storageAccessIntent, requestCode);
        } catch (ActivityNotFoundException e) {

            // Retry with a wildcard type
            storageAccessIntent.setType("*/*");
            try {
                // resolveActivity checks for a handler first, so when none exists the second
                // attempt shows a toast instead of throwing; anything else thrown ends in an
                // exception dialog.
                if (storageAccessIntent.resolveActivity(activity1.getPackageManager()) != null) {
                    activity1.startActivityForResult(storageAccessIntent, requestCode);
                } else {
                    ErrorReporter.showShortToast(activity1, "No app was found to handle file selection!");
                }
            } catch (Exception e2) {
                ErrorReporter.showExceptionDialog(activity1, "startIntentForSDAccess", e2, true);
            }
        }
    }

    /**
     * @param treeUri the tree uri to get the document id from
     * @return the document tree id
     */
    public static String getDocumentTreeId(Uri treeUri) {
        List<String> segments = treeUri.getPathSegments();
        // For segments tree and ABCD-1234:Music this returns ABCD-1234:Music; a Uri whose first
        // segment is not tree gives null.
        if (segments.size() < 2 || !segments.get(0).contentEquals("tree"))
            return null;
        return segments.get(1);
    }

    /**
     * @param folder file object (can point to a file or folder)
     * @param context context to locate persisted uri's
     * @return the document uri for the inputted folder/file
     */
    public static Uri getDocumentUri(File folder, Context context) {
        String baseFolder = getStorageRoot(folder, context);

        if (baseFolder == null) {
            return null;
        }

        String relativePath;
        try {
            String fullPath = folder.getCanonicalPath();
            // Strips the root and its separator from the canonical path:
            // /storage/ABCD-1234/Music/a.flac under root /storage/ABCD-1234 gives Music/a.flac.
            relativePath = fullPath.substring(baseFolder.length() + 1);
        } catch (IOException e) {
            Progress.logE("getDocumentUri", e);
            return null;
        }


        Uri treeUri = findPermissionUri(folder, context);

        if (treeUri == null) {
            return null;
        }

        return buildDocumentUri(treeUri, relativePath);
    }

    /**
     * @param uri   Base Uri to use
     * @param relativePath Relative path, e.g. "DCIM/Camera"
     * @return the Document URI
     */
    public static Uri buildDocumentUri(Uri uri, String relativePath) {
        // The document id is the tree id, a slash, then the relative path, resolved within the
        // granted tree Uri.
        return DocumentsContract.buildDocumentUriUsingTree(uri, getDocumentTreeId(uri) + "/" + relativePath);
    }

    /**
     * @param f Check if the inputted file object is located on a removable storage device
     * @return the actual string of the base path for that removable storage device
     */
    public static String getStorageRoot(File f, Context context) {
        ArrayList<String> sdPaths = getSdCardPaths(context);
        try {
            for (int i = 0; i < sdPaths.size(); i++) {
                // The first root that prefixes the canonical path wins; canonicalizing resolves
                // symlinks and .. segments before comparing. Any exception yields null, the same
                // result as a file that is not on removable storage.
                if (f.getCanonicalPath().startsWith(sdPaths.get(i))) {
                    return sdPaths.get(i);
                }
            }
        } catch (Exception ex) {
            return null;
        }


        return null;
    }

    /**
     * @param context Context to use
     * @return all SD card paths from the inputted context
     */
    static ArrayList<String> getSdCardPaths(Context context) {
        ArrayList<String> toRet = new ArrayList<String>();
        try {

            // One app-specific directory per storage volume; entries can be null for volumes that
            // are not available, which the loop skips.
            File[] dirs = context.getExternalFilesDirs(null);

            if (dirs == null)
                return toRet;


            String absolutePathSD = "Android/data/"
                    + context.getPackageName() + "/files";

            for (int i = 0; i < dirs.length; i++) {
                File currFile = dirs[i];
                // Directories under emulated/0, the primary shared storage, are skipped, so only
                // other volumes are collected.
                if (currFile != null && !currFile.getAbsolutePath().contains("emulated/0")
                        && currFile.getAbsolutePath().endsWith("/files")
                        && currFile.getAbsolutePath().endsWith(absolutePathSD)) {
                    try {
                        // Cuts the app-specific suffix and the slash before it:
                        // /storage/ABCD-1234/Android/data/<package>/files becomes
                        // /storage/ABCD-1234.
                        String rootPath = currFile.getAbsolutePath().substring(0, currFile.getAbsolutePath().length()-absolutePathSD.length()-1);
                        toRet.add(rootPath);
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception when adding a directory entry for " + currFile.getAbsolutePath());
                    }
                }
            }

        } catch (Exception ex) {
            Progress.logE("getSDCardPaths", ex);
        }

        return toRet;
    }

    public static FileEntry createFileObject(Context context, String path, boolean returnCached) {

        // Paths starting with content: go through the document-provider entry; everything else is
        // treated as a plain file path.
        return path.startsWith("content:") ? new SafFileEntry(context, path, returnCached) : new LocalFile(path);
    }

    public static boolean isPhone(Activity a) {
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical size comes from pixels divided by dpi: 1080x2400 at 400 dpi gives 2.7 by 6.0
        // inches and a diagonal of about 6.58. Under 6.5 inches counts as a phone outright; above
        // that, only screens below the large size class do, as in this example.
        float widthInInches = dm.widthPixels / dm.xdpi;
        float heightInInches = dm.heightPixels / dm.ydpi;
        double diagonalInches = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
        if (diagonalInches < 6.5) {
            return true;
        }
        else
            return (a.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void copyStreamToFile(InputStream is, File destinationFile) {
        try (OutputStream outputStream = new FileOutputStream(destinationFile) ) {
            int read;
            // Copies in 128 KiB chunks until end of stream. Errors are only logged, so a caller
            // cannot tell a partial copy from a full one, and the input stream is closed either
            // way.
            byte[] buffer = new byte[128 * 1024];
            while ((read = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();

        } catch (Exception e) {
            Progress.logE("copyFile", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static boolean copyFileToUri(Context context, File srcFile, Uri destUri) {

        InputStream inputStream = null;
        OutputStream out = null;
        try {
            inputStream = new FileInputStream(srcFile);
            ContentResolver resolver = context.getContentResolver();
            // Mode wt opens for writing and truncates, so overwriting a longer file leaves no
            // stale tail.
            out = resolver.openOutputStream(destUri, "wt");

            if (out != null) {
                byte[] buf = new byte[65536];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    out.write(buf, 0, len);

                }

                out.flush();
                out.close();
            }

            inputStream.close();


            // False when the resolver returned no stream; any exception also gives false after
            // logging.
            return out != null;
        } catch (Exception e) {
            Progress.logE("copyFile " + destUri, e);
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(out);
        }

    }

    public static boolean copyFileChannel(File sourceFile, File destFile) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {

            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);

            inChannel = fis.getChannel();
            outChannel = fos.getChannel();
            long len = inChannel.size();

            // The whole size is passed to a single transferTo call. Success is judged afterwards
            // by the destination existing with the source's length, so a short transfer returns
            // false.
            inChannel.transferTo(0, len, outChannel);
            fis.close();
            fos.close();

            if (destFile.exists() && sourceFile.length() == destFile.length())
                return true;

            Logger.logError("Error copying file!");
        } catch (Exception ex) {
            Logger.logError("copyFile failed: " + ex);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }

        return false;
    }

    /**
     * @param selectedFile  Path of the file to delete
     * @param activity1 Handle to activity to use for DocumentFile processing if necessary
     * @return True if the file was deleted, false otherwise
     */
    static boolean genericFileDelete(String selectedFile, Activity activity1) {
        try {

            // The entry's own delete is tried first. Only a local path on a removable root goes on
            // to the document-provider route below; content: entries stop at false.
            FileEntry documentFile2 = StorageFileUtils.createFileObject(activity1, selectedFile, false);
            Progress.appendVerboseLog("Deleting file " + selectedFile + " in genericFileDelete");
            if (documentFile2.delete())
                return true;
            else {
                Progress.appendVerboseLog("Could not delete normally");
                // Maybe it is a Local file on one of the SD card locations
                if (!(documentFile2 instanceof LocalFile))
                    return false;
                File localFile = new File(documentFile2.getPath());

                String baseFolder = StorageFileUtils.getStorageRoot(localFile, activity1);
                if (baseFolder != null) {
                    Progress.appendVerboseLog("baseFolder = " + baseFolder);

                    Uri treeUri = findPermissionUri(localFile, activity1);
                    if (treeUri == null) {
                        Progress.appendVerboseLog("External SD and no permission to delete! Asking for permission");
                        // Without a grant, the user sees an explanation and, on confirming, the
                        // tree picker with request code 201. This call still returns false, so the
                        // delete has to be retried once access is granted.
                        ErrorReporter.showTextBlockWithCallback(activity1, activity1.getString(StringIds.stringCapE5),
                                activity1.getString(StringIds.stringCapG), new ActionListener() {
                            @Override
                            public void onAction() {
                                Progress.appendLog("OK, Asking permission");
                                requestSdCardAccess(activity1, 201);
                            }
                        });
                        return false;
                    } else {
                        Uri docUri = StorageFileUtils.getDocumentUri(localFile, activity1);
                        if (docUri != null) {
                            Progress.appendVerboseLog("Document uri = " + docUri);
                            // Deletion goes through the document provider using the document Uri
                            // built from the tree grant.
                            if (DocumentsContract.deleteDocument(activity1.getContentResolver(), docUri)) {
                                return true;
                            } else {
                                Progress.appendErrorLog("Failed to delete doc!");
                                return false;
                            }
                        } else {
                            Progress.appendErrorLog("Failed to get document uri from file!");
                            return false;
                        }
                    }
                } else {
                    Progress.appendErrorLog("No base folder found!");
                    // Logs the known removable roots, to show why the file matched none of them.
                    ArrayList<String> paths = StorageFileUtils.getSdCardPaths(activity1);
                    try {
                        for (int i = 0; i < paths.size(); i++)
                            Progress.appendErrorLog("SD card path: " + paths.get(i));
                    } catch (Exception ex) {
                        Progress.appendErrorLog("Exception while iterating SD cards " + ex);
                    }
                    return false;
                }
            }
        } catch (Exception ce) {
            // Any exception ends in a short toast and false.
            ErrorReporter.showShortToast(activity1, activity1.getString(StringIds.stringCapS0));
            return false;
        }
    }

    /**
     * @param out                   Local cache file to copy back; it is deleted afterwards
     * @param documentFile2         Destination file entry
     * @param context1 Context to use for DocumentFile processing if necessary
     * @return True if the copy was successful, false otherwise
     * @throws IOException if closing the cache file channel fails
     */
    public static boolean copyBackAndDelete(File out, FileEntry documentFile2, Context context1) throws IOException {
        FileChannel inChannel = null;
        boolean ret = false;
        try {
            FileInputStream fis = new FileInputStream(out);

            inChannel = fis.getChannel();

            // Three attempts in order, each running only if the earlier ones returned false: a
            // document write for local paths that resolve to a document Uri, then the path parsed
            // as a Uri for the content resolver, then a direct channel copy to the path.
            if (documentFile2 instanceof LocalFile) {
                File localFile = new File(documentFile2.getPath());
                if (StorageFileUtils.getDocumentUri(localFile, context1) != null)
                    ret = StorageFileUtils.copyFileToDocument(out, localFile, context1);
            }

            if (!ret) {
                Uri uri = Uri.parse(documentFile2.getPath());
                ret = StorageFileUtils.copyFileToUri(context1, out, uri);
            }

            if (!ret) {
                // Try as last resort
                File localFile = new File(documentFile2.getPath());

                ret = StorageFileUtils.copyFileChannel(out, localFile); // it is a local file
            }
        } catch (Exception ce) {
            Progress.logE("copy back", ce);
        } finally {
            if (inChannel != null)
                inChannel.close();

            // The cache file is deleted in every case, whether or not a copy succeeded.
            if (!out.delete()) {
                Logger.logError("Couldn't delete cache file " + out.getAbsolutePath());
            }
        }
        return ret;
    }

    /**
     * @param srcFile  Source file to copy from; it is deleted afterwards
     * @param destFile Destination file to write to
     * @param context1    Context to use for DocumentFile processing if necessary
     * @return True if the copy was successful, false otherwise
     */
    public static boolean copyFileToDocument(File srcFile, File destFile, Context context1) throws IOException {
        // Writes through a descriptor opened with mode "wt" on the document Uri found under a
        // persisted tree grant. Returns false when no such Uri exists.
        FileChannel inChannel = null;
        FileChannel channel = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        boolean ret = false;
        try {
            FileInputStream fis = new FileInputStream(srcFile);

            inChannel = fis.getChannel();

            Uri docUri = StorageFileUtils.getDocumentUri(destFile, context1);

            if (docUri != null) {
                parcelFileDescriptor =
                        context1.getContentResolver().openFileDescriptor(docUri, "wt");

                FileOutputStream fileOutputStream =
                        new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                channel = fileOutputStream.getChannel();

                // Missing parent folders and an empty file are created through the plain file API
                // before the bytes are written to the provider's descriptor.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }

                if (!destFile.exists()) {
                    destFile.createNewFile();
                }

                // Copies the full source size, starting at position 0, in one transferFrom call.
                channel.transferFrom(inChannel, 0, inChannel.size());
                ret = true;
            } else {
                Progress.appendErrorLog("Failed to create uri from destination file!");
            }

        } catch (Exception ce) {
            Progress.logE("copy back", ce);
        } finally {
            if (parcelFileDescriptor != null)
                parcelFileDescriptor.close();

            if (inChannel != null)
                inChannel.close();

            if (channel != null)
                channel.close();

            // As in copyBackAndDelete, the source file is removed whatever the outcome.
            if (!srcFile.delete()) {
                Logger.logError("Couldn't delete cache file " + srcFile.getAbsolutePath());
            }
        }

        return ret;
    }

    /**
     * @param s Input string to xor
     * @param r Xor value
     * @return Xor string
     */
    public static String xorString(String s, char r) {
        StringBuilder sb = new StringBuilder();
        // Each char is XORed with r, so applying the same r twice restores the input: 'A' (0x41)
        // with r 0x20 gives 'a' (0x61).
        for (int i = 0; i < s.length(); i++) sb.append((char) (s.charAt(i) ^ r));
        return sb.toString();
    }

    /**
     * @param uriString tree uri of the external storage documents provider
     * @return the file system path the tree uri points to, or null if it is not such a tree uri
     */
    static String getPathFromTreeUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        // Only tree Uris from the external storage documents provider are converted, and the first
        // path segment must be tree.
        if (uri.getPathSegments().get(0).contentEquals("tree")
                && uri.getSchemeSpecificPart().contains("com.android.externalstorage.documents")) {
            String lastPathSegment = uri.getLastPathSegment();
            // The last segment names the volume and folder: primary:Music maps to
            // /storage/emulated/0/Music, and ABCD-1234:Music maps to /storage/ABCD-1234/Music.
            return uri.getSchemeSpecificPart().contains("com.android.externalstorage.documents/tree/primary")
                    ? "/storage/emulated/0" + lastPathSegment.replace("primary:", "/")
                    : "/storage/" + lastPathSegment.replace(":", "/");
        }
        Logger.logError("FAIL!");
        return null;
    }
}
