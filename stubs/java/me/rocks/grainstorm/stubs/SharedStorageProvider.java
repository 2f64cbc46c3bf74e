package me.rocks.grainstorm.stubs;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the device's shared-storage documents provider: serves the shared storage folder
 * (Environment.getExternalStorageDirectory()) under document ids "primary:<relative path>".
 */
public class SharedStorageProvider extends DocumentsProvider
{
    private static final String[] ROOT_COLUMNS = { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE };
    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        // DocumentsProvider.attachInfo throws SecurityException unless the provider is exported,
        // grants URI permissions and requires MANAGE_DOCUMENTS for reading and writing; here these
        // are forced rather than read from a manifest.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() { return true; }

    private static File root() { return Environment.getExternalStorageDirectory(); }

    private static File file(String documentId) throws FileNotFoundException
    {
        String relative = documentId.substring(documentId.indexOf(':') + 1);
        File f = relative.isEmpty() ? root() : new File(root(), relative);
        if (!f.exists()) throw new FileNotFoundException(documentId);
        return f;
    }

    private static String documentId(File f)
    {
        String relative = f.getAbsolutePath().substring(root().getAbsolutePath().length());
        return "primary:" + (relative.startsWith("/") ? relative.substring(1) : relative);
    }

    private static void addRow(MatrixCursor cursor, File f)
    {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId(f))
                .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, "Shared storage");
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException
    {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) for (File child : children) addRow(cursor, child);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException
    {
        File f = new File(file(parentDocumentId), displayName);
        try
        {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) throw new FileNotFoundException("exists: " + f);
        }
        catch (IOException e) { throw new FileNotFoundException(e.toString()); }
        return documentId(f);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException
    {
        File from = file(documentId);
        File to = new File(from.getParentFile(), displayName);
        if (!from.renameTo(to)) throw new FileNotFoundException("can't rename " + from);
        return documentId(to);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException
    {
        // File.delete fails on a folder that is not empty, so such a folder cannot be deleted
        // here; the device's provider empties folders first.
        if (!file(documentId).delete()) throw new FileNotFoundException("can't delete " + documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId)
    {
        String parent = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
        return documentId.startsWith(parent);
    }
}
