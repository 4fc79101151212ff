/*
 * Represents one document reached through the Android Storage Access Framework as a FileEntry,
 * identified by its content URI string. Navigation mostly works on the string itself: neighbours
 * and parents are found by cutting at the last encoded slash %2F. When that fails, it falls back
 * to lookups built from the document ID with DocumentsContract and DocumentFile. Two static maps
 * are shared by all instances. listChildren stores each directory listing under its children-query
 * URI and registers subdirectories in instanceCache, which getParent consults. Both maps persist
 * until clearCaches. Existence and modification time come from DocumentFile queries unless a
 * listing already supplied them, while length is always queried.
 */
package com.talridex.usbaudioplayershared;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.talridex.usbplayernative.IStreamProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SafFileEntry implements FileEntry {
    /**
     * Keys are directory URIs without the trailing /children, as written in listChildren. This
     * lets getParent match a file URI cut at its last %2F.
     */
    static HashMap<String, SafFileEntry> instanceCache = new HashMap<>();
    /**
     * Values are the very lists handed to callers, so a cached listing and an earlier result are
     * the same object.
     */
    static HashMap<String, ArrayList<FileEntry> > listingCache = new HashMap<>();
    String m_uriString;
    boolean m_isDirectory;
    Uri m_uri;
    Context m_context;
    /**
     * -1 means not known; lastModified relies on the field only when it is positive.
     */
    long m_modifiedTime = -1L;
    int m_cachedType = -1;  // -1 = unknown, 1 = file

    @Override
    public int getKind() {
        return 10;
    }

    static void clearCaches() {
        instanceCache.clear();
        listingCache.clear();
    }

    /**
     * Leaves type and time unknown, so isFile and lastModified must ask the provider.
     */
    public SafFileEntry(Context context, String uriString, boolean isDirectory) {
        this.m_context = context;
        this.m_uriString = uriString;
        this.m_isDirectory = isDirectory;
        this.m_uri = Uri.parse(uriString);

    }

    /**
     * Used for files found in a listing. It keeps the time read from the cursor and fixes the type
     * as file, which saves later queries.
     */
    public SafFileEntry(Context context, String uriString, boolean isDirectory, long modifiedTime) {
        this.m_context = context;
        this.m_uriString = uriString;
        this.m_isDirectory = isDirectory;
        this.m_uri = Uri.parse(uriString);
        this.m_modifiedTime = modifiedTime;
        this.m_cachedType = 1; // File
    }

    /**
     * Only a MediaPlaybackService context can supply a provider, taken from its browse service 10,
     * the same number getKind reports. Any other context gets null.
     */
    @Override
    public IStreamProvider createStreamProvider(Context context) {
        if (context instanceof  MediaPlaybackService) {
            MediaPlaybackService service = (MediaPlaybackService)context;
            return service.getBrowseService(10).createStreamProvider(context, m_uriString, "");
        }
        return null;
    }



    @Override
    public boolean isDirectory() { return m_isDirectory; }




    /**
     * DocumentsContract.getDocumentId throws IllegalArgumentException when the URI carries no
     * document ID.
     */
    @Override
    public String getDocumentPath() {
        return DocumentsContract.getDocumentId(m_uri);
    }

    /**
     * Resolves name in the same directory as this document. The fast path swaps the part after the
     * last %2F for the encoded name. Otherwise the parent is derived from the document ID and
     * searched with DocumentFile. Any failure is logged and yields null.
     */
    @Override
    public FileEntry getChild(String name) {
        try {
            String uriString = m_uriString;
            {
                // Build the child's URI directly from the encoded path
                int slashPos = uriString.lastIndexOf("%2F");
                // For .../document/vol%3AMusic%2Fa.flac and name b.cue the result is
                // .../document/vol%3AMusic%2Fb.cue. The entry is made without checking that the
                // document exists and is always marked as a file.
                if (slashPos > 0) {
                    String openUriString = uriString.substring(0, slashPos + 3) + Uri.encode(name);
                    Uri openUri = Uri.parse(openUriString);
                    return new SafFileEntry(m_context, openUri.toString(), false);
                }
            }

            // Get the last item in the document URI
            String docUri = DocumentsContract.getDocumentId(m_uri);
            Uri openUri = null;

            // The document ID is cut at its last / or, when it has none, at its last : to name the
            // directory that holds this document.
            if (docUri.contains("/") || docUri.contains(":")) {
                if (docUri.contains("/")) { // Path delimiters
                    // Cut off the last item from the doc Uri
                    int lastSlash = docUri.lastIndexOf("/");
                    if (lastSlash > 0)
                        docUri = docUri.substring(0, lastSlash);
                    openUri = DocumentsContract.buildDocumentUriUsingTree(m_uri, docUri);
                } else { // Colon delimiters
                    // Cut off the last item from the doc Uri
                    int lastSlash = docUri.lastIndexOf(":");
                    if (lastSlash > 0)
                        docUri = docUri.substring(0, lastSlash);
                    // Create tree URI
                    Uri treeUri = DocumentsContract.buildTreeDocumentUri(m_uri.getAuthority(), docUri);
                    // Remove "/document/" and suffix to get a tree URI
                    String ending = "/document/" + docUri + "/children";
                    // Build final tree uri
                    openUri = Uri.parse(treeUri.toString().substring(0, treeUri.toString().length() - ending.length()));
                }
            }

            if (openUri != null) {
                androidx.documentfile.provider.DocumentFile document = androidx.documentfile.provider.DocumentFile.fromTreeUri(m_context, openUri);
                if (document != null) {
                    // findFile returns null when nothing matches. The exception that follows is
                    // caught below, and the method returns null.
                    androidx.documentfile.provider.DocumentFile childDoc = document.findFile(name);
                    return new SafFileEntry(m_context, childDoc.getUri().toString(), false);
                }
            }
        } catch (Exception e) {
            Progress.logE("getFileInSameDirectory "+name+", uri = "+m_uri.toString(),e);
        }
        return null;
    }

    @Override
    public String getParentPath() {
        // Keeps the encoded form: .../document/vol%3AMusic%2Fa.flac gives
        // .../document/vol%3AMusic. Without a %2F after the first character the result is the
        // empty string.
        int slashPos = m_uriString.lastIndexOf("%2F");
        if (slashPos > 0)
            return m_uriString.substring(0, slashPos);
        else
            return "";
    }


    /**
     * Without a cached type, the answer is whether the document exists. This is asked through a
     * tree-based DocumentFile for directories and a single-document one for files.
     */
    @Override
    public boolean isFile() {
        if (m_cachedType >= 0)
            return m_cachedType == 1;
        androidx.documentfile.provider.DocumentFile file = null;
        if (m_isDirectory)
            file = androidx.documentfile.provider.DocumentFile.fromTreeUri(m_context, m_uri);
        else
            file = androidx.documentfile.provider.DocumentFile.fromSingleUri(m_context, m_uri);

        return file.exists();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The stream belongs to the caller, who must close it.
        return m_context.getContentResolver().openInputStream(m_uri);
    }

    @Override
    public long lastModified() {
        // A time from the listing is returned without a query; zero or -1 falls through to
        // DocumentFile.
        if (m_modifiedTime > 0) {
            return m_modifiedTime;
        }

        androidx.documentfile.provider.DocumentFile file = null;
        if (m_isDirectory)
            file = androidx.documentfile.provider.DocumentFile.fromTreeUri(m_context, m_uri);
        else
            file = androidx.documentfile.provider.DocumentFile.fromSingleUri(m_context, m_uri);

        long time = file.lastModified();
        return time;
    }

    /**
     * Length is never cached; each call queries the provider.
     */
    @Override
    public long length() {
        androidx.documentfile.provider.DocumentFile file = null;
        if (m_isDirectory)
            file = androidx.documentfile.provider.DocumentFile.fromTreeUri(m_context, m_uri);
        else
            file = androidx.documentfile.provider.DocumentFile.fromSingleUri(m_context, m_uri);

        long size = file.length();
        return size;
    }

    @Override
    public String getName() {
        // A children-query URI names its directory in the segment before /children, so the name is
        // taken from the parent path. Otherwise getLastPathSegment returns the decoded document
        // ID, which can still hold / separators, and getNameFromPath reduces it.
        if (m_uri.getPath().endsWith("/children"))
            return  StorageFileUtils.getNameFromPath(StorageFileUtils.getParentPath(m_uri.getPath()));
        else
            return  StorageFileUtils.getNameFromPath(m_uri.getLastPathSegment());
    }

    /**
     * Files try instanceCache first. Cutting .../document/vol%3AMusic%2FJazz%2Fa.flac at its last
     * %2F gives .../document/vol%3AMusic%2FJazz, the key stored when the Jazz directory entry was
     * listed. On a miss, the parent is rebuilt from the document ID as in getChild and returned as
     * a directory entry, or null on failure.
     */
    @Override
    public FileEntry getParent() {
        try {
            String uriString = null;
            if (!m_isDirectory && (uriString = m_uri.toString()) != null) {
                // Look up the parent directory in the cache filled by listChildren
                int slashPos = uriString.lastIndexOf("%2F");
                if (slashPos > 0) {
                    uriString = uriString.substring(0, slashPos);
                    if (instanceCache.containsKey(uriString))
                        return instanceCache.get(uriString);
                }
            }

            // Get the last item in the document URI
            String docUri = DocumentsContract.getDocumentId(m_uri);
            Uri openUri = null;

            if (docUri.contains("/") || docUri.contains(":")) {
                if (docUri.contains("/")) { // Path delimiters
                    // Cut off the last item from the doc Uri
                    int lastSlash = docUri.lastIndexOf("/");
                    if (lastSlash > 0)
                        docUri = docUri.substring(0, lastSlash);
                    openUri = DocumentsContract.buildDocumentUriUsingTree(m_uri, docUri);
                } else { // Colon delimiters
                    // Cut off the last item from the doc Uri
                    int lastSlash = docUri.lastIndexOf(":");
                    if (lastSlash > 0)
                        docUri = docUri.substring(0, lastSlash);
                    // Create tree URI
                    Uri treeUri = DocumentsContract.buildTreeDocumentUri(m_uri.getAuthority(), docUri);
                    // Remove "/document/" and suffix to get a tree URI
                    String ending = "/document/" + docUri + "/children";
                    // Build final tree uri
                    openUri = Uri.parse(treeUri.toString().substring(0, treeUri.toString().length() - ending.length()));
                }
            }

            if (openUri != null) {
                androidx.documentfile.provider.DocumentFile document = androidx.documentfile.provider.DocumentFile.fromTreeUri(m_context, openUri);
                if (document != null) {
                    return new SafFileEntry(m_context, document.getUri().toString(), true);
                }
            }
        } catch (Exception e) {
            Progress.logE("getParent", e);
        }
        return null;
    }

    /**
     * Returns false when the stream cannot be opened or the copy throws IOException; other
     * exceptions propagate.
     */
    @Override
    public boolean copyTo(File file) {
        try {
            StorageFileUtils.copyStreamToFile(getInputStream(), file);
            return true;
        } catch (IOException e) {
            Progress.logE("SAFESDFile copyTo failed", e);
        }
        return false;
    }

    /**
     * The path is the content URI string, not a file-system path.
     */
    @Override
    public String getPath() {
        return m_uriString;
    }

    /**
     * Directories pass regardless of filter, and a null filter keeps every child. Failures are
     * absorbed, and the list returned holds whatever was gathered: it is empty when listChildren
     * throws. IllegalArgumentException is logged only when its message contains Failed to
     * determine. SecurityException also shows a toast, NullPointerException is logged, and
     * anything else opens an error dialog.
     */
    @Override
    public ArrayList<FileEntry> listFiltered(Predicate<FileEntry> filter) {
        final ArrayList<FileEntry> files = new ArrayList<>();

        try {
            ArrayList<FileEntry> children = listChildren();
            if (children != null)
                for (FileEntry child : children) {
                    if (child.isDirectory() || filter == null || filter.accept(child)) {
                        files.add(child);
                    }
                }
        } catch (IllegalArgumentException f) {
            if (f.getMessage() != null && f.getMessage().contains("Failed to determine")) {
                Progress.logE("Failed to determine in listFiles SAF", f);
            }
        } catch (SecurityException f) {
            Progress.logE("SecurityException in listFiles SAF: m_uriString = " + m_uriString + ", m_isDirectory = " + m_isDirectory + ", m_uri = " + m_uri, f);
            ErrorReporter.showShortToast(ScreenSlidePagerActivity.m_activity, "Unable to perform a directory listing. If you can reproduce the issue, please contact support. "+f);

        } catch (Exception e) {
            if (e instanceof NullPointerException)
                Progress.logE("NullPointerException in listFiles SAF", e);
            else
                ErrorReporter.showExceptionDialog(ScreenSlidePagerActivity.m_activity, "listFiles SAF", e, true);
        }
        return files;
    }

    /**
     * Finds the children-query URI in one of three ways. A URI already ending in /children is used
     * as is. A tree URI with exactly two path segments becomes its child-documents URI. Any other
     * URI gets /children appended. trace records which branch ran, for the error log. A cached
     * listing for that URI is returned directly; otherwise the provider is queried once and the
     * result cached.
     */
    @Override
    public ArrayList<FileEntry> listChildren() {
        final ArrayList<FileEntry> files = new ArrayList<>();
        if (m_isDirectory) {
            int trace = 0;
            Uri docUriTree = null;
            ContentResolver resolver = null;
            Cursor cursor = null;

            String docId = null;
            if (m_uri.toString().endsWith("/children")) {
                docUriTree = m_uri;
            } else {
                try {
                    if (m_uri.getPathSegments() == null || m_uri.getPathSegments().size() != 2) {
                        trace = 2;
                        String ending = "/children";
                        docUriTree = Uri.parse(m_uriString+ending);
                    } else {
                        trace = 1;
                        docId = DocumentsContract.getTreeDocumentId(m_uri);
                        docUriTree = DocumentsContract.buildChildDocumentsUriUsingTree(m_uri,
                                docId);
                    }
                } catch (Exception e) {
                    Progress.logE("SAF listFiles", e);
                }
            }

            if ((docUriTree != null) && listingCache.containsKey(docUriTree.toString()))
                return listingCache.get(docUriTree.toString());

            resolver = m_context.getContentResolver();

            try {
                if (docUriTree != null) {
                    final Uri docUriToStack = docUriTree;
                    cursor = resolver.query(docUriToStack, new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED, }, null,
                            null, null);
                    if (cursor != null) {
                        try {
                            // Columns are read by position, matching the projection order: ID,
                            // MIME type, last modified.
                            while (cursor.moveToNext()) {
                                String docId2 = cursor.getString(0);
                                String mime = cursor.getString(1);
                                long lastModified = cursor.getLong(2);

                                // Directories become child-documents URIs so they can be listed
                                // directly. Files become document URIs that carry their
                                // modification time.
                                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                                    Uri child2DocumentUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                                            docUriToStack, docId2);
                                    SafFileEntry subDirFile = new SafFileEntry(m_context, child2DocumentUri.toString(), true);

                                    // Cache the directory under its URI without the "/children" suffix
                                    String instanceCacheString = child2DocumentUri.toString();
                                    if (instanceCacheString.endsWith("/children")) {
                                        instanceCacheString = instanceCacheString.substring(0, instanceCacheString.length() - "/children".length());
                                    }
                                    // So .../document/vol%3AMusic%2FJazz/children is stored as
                                    // .../document/vol%3AMusic%2FJazz. That is the same string
                                    // getParent derives from any file listed inside that
                                    // directory.
                                    instanceCache.put(instanceCacheString, subDirFile);
                                    files.add(subDirFile);
                                } else {
                                    Uri child2DocumentUri = DocumentsContract.buildDocumentUriUsingTree(
                                            docUriToStack, docId2);
                                    FileEntry newFile = new SafFileEntry(m_context, child2DocumentUri.toString(), false, lastModified);
                                    files.add(newFile);
                                }
                            }
                        }catch (Exception f) {
                            // A failure while reading rows ends the loop and is logged at verbose
                            // level. The rows read so far are kept and later cached.
                            Logger.logVerbose("Nou ja! "+f);
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                // Query failures are logged together with the branch trace and rethrown, so
                // nothing is cached for them.
                Progress.logE("SAF listFiles2", ex);
                Progress.appendErrorLog("m_uriString = " + m_uriString + ", isDir = " + m_isDirectory + ", m_uri = " + m_uri+", trace = "+trace+", docUriTree = "+docUriTree);
                throw ex;
            }

            // Empty listings are cached too, so later calls skip the query until clearCaches.
            if (docUriTree != null)
                listingCache.put(docUriTree.toString(), files);
        } else {
            // Listing a file logs an error and returns an empty list that is not cached.
            Logger.logError("Called listFiles on a file! "+m_uri);
        }

        return files;
    }

    /**
     * Directories are never deleted: the attempt is logged and false returned. Files are deleted
     * through DocumentFile, which supplies the result.
     */
    @Override
    public boolean delete() {
        boolean success = false;
        if (m_isDirectory) {
            Progress.appendErrorLog("Trying to delete directory "+m_uriString);
        } else {
            androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(m_context, m_uri);
            success = file.delete();
        }
        return success;
    }
}
