/*
 * Checks launch-time effects, namely the active instance, the permission request, the launch
 * counter, fullscreen on focus and keep-screen-on after resume. It also checks that
 * startAudioEngine, called twice from one thread, finishes quickly and leaves the engine ready.
 */
package me.rocks.grainstorm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launchMakesTheActiveInstanceAndCountsTheLaunch()
    {
        ActivityController<Grainstorm> controller = StartApp.launch();
        Grainstorm app = controller.get();
        assertSame(app, Grainstorm.getActiveInstance());
        assertArrayEquals(new String[] { Manifest.permission.MODIFY_AUDIO_SETTINGS },
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        // The launch counter in the activity's preferences is 1 after the first launch.
        assertEquals(1, app.getPreferences(0).getInt(app.getString(R.string.usageamount), 0));
        assertNotNull(Grainstorm.getStorageDirRec());

        controller.windowFocusChanged(true);
        assertNotEquals(0, app.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The setting is applied on resume, so the flag appears after pause and resume.
        MyApplication.keepScreenOn = true;
        controller.pause().resume();
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void startAudioEngineWaitsForTheEngineOnce() throws Exception
    {
        final Grainstorm app = StartApp.launch().get();
        // The flag is reset so that this launch runs init again inside startAudioEngine.
        AudioEngine.initialized = false;
        final boolean[] ready = new boolean[2];
        long start = System.currentTimeMillis();
        // Both calls run on one non-main thread. The second call comes after init has already run.
        Thread engine = new Thread(() -> { ready[0] = app.startAudioEngine(); ready[1] = app.startAudioEngine(); });
        engine.start();
        engine.join();
        // Finishing within 4 seconds shows that neither call was left waiting for a wake-up.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertTrue(ready[0] && ready[1] && AudioEngine.isReady());
    }
}
