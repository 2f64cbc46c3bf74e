/*
 * Turns an external-storage document URI into a filesystem-style path. It takes the document id,
 * splits it at the first colon into a volume and a relative path, and maps the volume to a base
 * directory. Any URI it cannot read this way answers null.
 */
package me.rocks.grainstorm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * The readable path of a document tree or document of shared storage, whose document ids are
 * "<volume>:<relative path>".
 */
class UriPathResolver
{
    static String getDisplayPath(Uri uri, Context context)
    {
        // Only the external-storage provider's ids follow the volume:path form relied on below.
        if (uri == null || !"com.android.externalstorage.documents".equals(uri.getAuthority())) return null;

        String docId;
        try
        {
            // A tree alone, or a document (of a tree or not)
            docId = (uri.getPathSegments().size() == 2 && DocumentsContract.isTreeUri(uri))
                    ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        }
        catch (IllegalArgumentException e) { return null; }

        // An id without a colon has no volume, so it yields null.
        int colon = docId.indexOf(':');
        if (colon < 0) return null;

        String volume = docId.substring(0, colon);
        String relative = docId.substring(colon + 1);
        // "primary:Music/a.wav" gives the external storage directory plus "/Music/a.wav". Any
        // other volume V with relative path p gives "/storage/V/p".
        String base = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;

        // An empty relative part, as in "primary:", returns the volume's root with no trailing
        // slash.
        return relative.isEmpty() ? base : base + "/" + relative;
    }
}
