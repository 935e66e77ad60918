/*
 * Stand-in for the system's shared-storage document provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have. It serves the host's
 * shared storage, Environment.getExternalStorageDirectory(), under document ids "primary:" + path,
 * with only what Storage calls: the children query, open for "r" and "wt", and createDocument.
 * A plain ContentProvider, since Robolectric calls the query form DocumentsProvider refuses.
 */
package stubs.documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharedStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String VOLUME = "primary:";

    /** Registers the provider under its authority, as the system has it. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(SharedStorageProvider.class).create(info);
    }

    /** The tree URI the system's picker answers with for a folder of shared storage. */
    public static Uri treeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + path);
    }

    private static File file(String docId) throws FileNotFoundException {
        if (!docId.startsWith(VOLUME)) throw new FileNotFoundException("no document " + docId);
        return new File(Environment.getExternalStorageDirectory(), docId.substring(VOLUME.length()));
    }

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String parentId = DocumentsContract.getDocumentId(uri);
        File[] kids;
        try {
            kids = file(parentId).listFiles();
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (kids == null) return cursor;
        for (File kid : kids) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, childId(parentId, kid.getName()));
            row.add(Document.COLUMN_DISPLAY_NAME, kid.getName());
            row.add(Document.COLUMN_MIME_TYPE,
                    kid.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_SIZE, kid.isDirectory() ? null : kid.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) return null;
        Uri parent = extras.getParcelable("uri");
        String id = childId(DocumentsContract.getDocumentId(parent),
                extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            File f = file(id);
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                    ? f.mkdirs() : f.createNewFile();
            // A name that already exists makes this stub return null. The system provider instead
            // creates the document under a new unique name such as "name (1)".
            if (!made) return null;
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri",
                DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas a DocumentsProvider reports each document's MIME type from
        // getType.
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
