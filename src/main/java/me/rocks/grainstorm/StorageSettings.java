/*
 * Wraps one shared-preferences file with typed getters and setters, reports whether shared storage
 * is mounted, and resolves the home folder. The home folder is stored as a document-tree URI.
 * homeDirectoryMissing turns it into a readable path, makes sure the three subfolders exist
 * through DocumentFile, and writes their paths into Grainstorm's static fields. If the path can't
 * be resolved, it asks for a folder instead.
 */
package me.rocks.grainstorm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

/**
 * The stored settings, and the home directory with its subfolders on shared storage.
 */
class StorageSettings
{
    /** The recording formats' extensions; the stored recordingformat is an index into it. */
    static final String[] recordingFormats = { "mp3", "wav", "ogg", "flac" };

    private static SharedPreferences prefs(Context context)
    {
        // Every accessor opens the same file, named after the package plus "_preferences". The put
        // methods use apply, which writes to disk in the background.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    static String getString(String key, String def, Context context) { return prefs(context).getString(key, def); }

    static int getInt(String key, int def, Context context) { return prefs(context).getInt(key, def); }

    static boolean getBoolean(String key, boolean def, Context context) { return prefs(context).getBoolean(key, def); }

    static void putString(String key, String value, Context context) { prefs(context).edit().putString(key, value).apply(); }

    static void putInt(String key, int value, Context context) { prefs(context).edit().putInt(key, value).apply(); }

    static void putBoolean(String key, boolean value, Context context) { prefs(context).edit().putBoolean(key, value).apply(); }

    static boolean isStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount and removed media both answer false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True, after prompting for it, when no home directory is set or its path can't be told.
     * Otherwise creates its subfolders, points Grainstorm's storage fields at them and answers false.
     */
    static boolean homeDirectoryMissing(Grainstorm activity)
    {
        String homeDirUriS = getString(activity.getString(R.string.homedirectory), null, activity);
        // A URI from any provider other than external storage resolves to null, so it counts as
        // missing, just like an unset one.
        String homePath = (homeDirUriS != null) ? UriPathResolver.getDisplayPath(Uri.parse(homeDirUriS), activity) : null;

        if (homePath == null)
        {
            // 45 is the request code that the folder picker uses. The tests expect the tree picker
            // to come back with it.
            Grainstorm.showDirectoryPrompt(45);
            return true;
        }

        DocumentFile home = DocumentFile.fromTreeUri(activity, Uri.parse(homeDirUriS));
        for (String sub : new String[] { "Presets", "MidiMappings", "Recordings" })
        {
            // Only missing subfolders are created, so calling this again does not duplicate them.
            if (home.findFile(sub) == null) home.createDirectory(sub);
        }
        // The paths are built from the display path rather than from the DocumentFile. For
        // example, home "/storage/emulated/0/Home" gives "/storage/emulated/0/Home/Presets".
        Grainstorm.storageDirPreset = homePath + "/Presets";
        Grainstorm.storageDirMidiMapping = homePath + "/MidiMappings";
        Grainstorm.storageDirRecording = homePath + "/Recordings";
        return false;
    }
}
