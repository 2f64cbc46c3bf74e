/*
 * Loads three persisted switches into static fields when the process starts, and declares the
 * native entry points that the UI calls. MainSettings2 writes these same fields on change, so
 * readers always see the current choice without touching preferences.
 */
package me.rocks.grainstorm;

import android.app.Application;

/**
 * Holds the settings that the engine's callers read and the engine's JNI entry points
 * (libgrainstorm, loaded by Grainstorm).
 */
public class MyApplication extends Application
{
    /**
     * Both are false until onCreate reads them. Application.onCreate runs before any activity is
     * created, so activities always see the stored values.
     */
    static boolean keepScreenOn = false, decodeViaTempFile = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        keepScreenOn = StorageSettings.getBoolean(getString(R.string.keepscreenon), false, this);
        decodeViaTempFile = StorageSettings.getBoolean(getString(R.string.decodeviatempfile), false, this);
        // Grainstorm.quitOnPause is loaded here with the other two, so all three are set before
        // the activity starts.
        Grainstorm.quitOnPause = StorageSettings.getBoolean(getString(R.string.quitonpause), false, this);
    }

    static native ControlItem[] java_get_controlitems();
    static native boolean java_get_controlitems2(ControlItem item);     // fills the item at item.count
    static native boolean java_set_controlitem(ControlItem item);       // answers the item's new state
    static native void java_save_preset();
    static native void java_control(int command);
    static native void java_set_track_source(int source);
    static native void java_switchfx(int track, String effect);
    /**
     * The tests pass a file descriptor detached from a ParcelFileDescriptor, so the native side
     * receives a raw descriptor it must close.
     */
    static native int java_record_live(int fd);                         // 0 on success
    static native int java_record_loop(int fd, long loopSize);          // 0 on success
    static native void filebrowsercallback(String uri);
    static native void save_preset_callback(String name, String path);  // a null name saves nothing
    static native boolean java_start_audio();                           // answers whether it runs
    static native void java_load_preset(String path);
    static native void java_save_midimapping(String name, String path);
    static native void java_load_midimapping(String path);
    static native void java_midi_assign(String label);                  // the last learned control to that parameter
}
