/*
 * Base for the activity tests: it launches the app before each test and provides helpers for the
 * asynchronous flow. worker runs engine-side calls on their own thread. idleUntil runs the main
 * looper until a condition holds. nextDialog and click drive dialogs, text gathers what a view
 * shows, and pickedTree builds a tree URI for a folder it creates.
 */
package me.rocks.grainstorm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launches the app for each test; engine-side calls run on worker threads, as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest
{
    static final String STORAGE = StartApp.STORAGE;

    ActivityController<Grainstorm> controller;
    Grainstorm app;

    @Before
    public void launchApp()
    {
        // These static fields outlive each test in the same process, so they are reset before
        // every launch.
        Grainstorm.storageDirPreset = Grainstorm.storageDirMidiMapping = Grainstorm.storageDirRecording = "";
        // MODIFY_AUDIO_SETTINGS is the permission the launch requests, so it is granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        controller = StartApp.launch();
        app = controller.get();
    }

    /**
     * Each job gets a new thread. The returned FutureTask is polled with isDone, or read with get
     * once it is done.
     */
    static <T> FutureTask<T> worker(Callable<T> job)
    {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        return task;
    }

    /** Runs the main looper until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is 5 seconds, with a check every 5 ms. Each round idles the main looper, so
        // work posted from workers runs.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5))
        {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next dialog shown after the one showing now. */
    static Dialog nextDialog(Dialog before) throws InterruptedException
    {
        // Comparing identity with before keeps a dialog that is still showing from being returned
        // again. null asks for any showing dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button; the dialog runs its listener from the main looper. */
    static void click(Dialog dialog, int button)
    {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling afterwards runs whatever the click listener posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All texts that a view shows. */
    static String text(View view)
    {
        // Walks the tree depth first and appends each TextView's text followed by a newline, so
        // contains checks can span views.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static String text(Dialog dialog) { return text(dialog.getWindow().getDecorView()); }

    /** A folder on shared storage, as the tree picker hands it back. */
    static Intent pickedTree(String relativePath)
    {
        // The folder is created on disk, so lookups through the tree URI find a real directory.
        new File(Environment.getExternalStorageDirectory(), relativePath).mkdirs();
        Uri tree = DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:" + relativePath);
        return new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    void setHomeDirectory(String relativePath)
    {
        // Stores the tree URI under the home-directory key, as a picker result would.
        StorageSettings.putString(app.getString(R.string.homedirectory), pickedTree(relativePath).getData().toString(), app);
    }
}
