/*
 * Launches the real Grainstorm activity under Robolectric, then starts the audio engine off the
 * main thread and prints the outcome. Nothing is asserted, so the test fails only if an exception
 * escapes.
 */
package me.rocks.grainstorm;

import android.os.Environment;

import me.rocks.grainstorm.stubs.SharedStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on the host: does the device's part (shared storage mounted, its documents
 * provider), launches Grainstorm and starts the audio from a worker thread, as the engine does.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /**
     * Authority the stub provider is registered under, so document URIs using it resolve to
     * SharedStorageProvider.
     */
    static final String STORAGE = "com.android.externalstorage.documents";

    static ActivityController<Grainstorm> launch()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SharedStorageProvider.class, STORAGE);
        return Robolectric.buildActivity(Grainstorm.class).setup();
    }

    @Test
    public void start() throws Exception
    {
        final Grainstorm app = launch().get();
        final boolean[] ready = new boolean[1];
        // A one-element array is used because the lambda may only capture effectively final
        // locals; join() then makes the worker's write visible to the print.
        Thread engine = new Thread(() -> ready[0] = app.startAudioEngine());
        engine.start();
        engine.join();
        System.out.println("Grainstorm started: active instance " + (Grainstorm.getActiveInstance() == app)
                + ", audio ready " + ready[0]);
    }
}
