package com.talridex.usbaudioplayerprotrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's shared storage as its documents provider and folder picker show it, which
 * Robolectric leaves out: the files under Environment.getExternalStorageDirectory() are the
 * documents "primary:<path>" of the authority com.android.externalstorage.documents, and a user
 * who picks a folder in the picker hands the app that folder's tree URI. A plain ContentProvider
 * answering the documents provider's URIs: Robolectric's ContentResolver hands a query to the
 * provider's five-argument query, which DocumentsProvider refuses.
 */
public class PhoneStorage extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";

    /** Installs the provider and the user's shared storage, as the phone's system has them. */
    static void install() {
        // the user's shared storage; the app doesn't ask for access to all of it, so that app op stays at its default
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(PhoneStorage.class).create(info);
    }

    static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, documentId(folder));
    }

    /** Answers the folder picker that the app started, as a user who picks this folder. */
    static void pickFolder(Activity activity, File folder) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction()))
            throw new AssertionError("no folder picker was started");
        Intent result = new Intent().setData(treeUri(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Phone.settle();
    }

    private static String documentId(File file) {
        String root = Environment.getExternalStorageDirectory().getPath();
        String path = file.getPath();
        return "primary:" + (path.length() > root.length() ? path.substring(root.length() + 1) : "");
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:"))
            throw new FileNotFoundException(documentId);
        File file = new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
        if (!file.exists())
            throw new FileNotFoundException(documentId);
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        String name = file.getName();
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId(file));
        row.add(Document.COLUMN_DISPLAY_NAME, name);
        row.add(Document.COLUMN_MIME_TYPE, type != null ? type : "application/octet-stream");
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_FLAGS, 0);
    }

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or a folder's children ("/children"), of a tree or document URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try {
            File file = file(uri);
            if (uri.getPath().endsWith("/children")) {
                File[] children = file.listFiles();
                if (children != null)
                    for (File child : children)
                        addRow(cursor, child);
            } else
                addRow(cursor, file);
        } catch (FileNotFoundException e) {
            // no such document: no rows
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The file of a document URI, which must lie inside the URI's tree. */
    private static File file(Uri uri) throws FileNotFoundException {
        String id = uri.getPathSegments().contains("document") ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String tree = DocumentsContract.getTreeDocumentId(uri);
            if (!id.equals(tree) && !id.startsWith(tree.endsWith(":") ? tree : tree + "/"))
                throw new SecurityException(id + " is not in " + tree);
        }
        return file(id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
