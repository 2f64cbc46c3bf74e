/*
 * Drives the activity's engine-facing static calls as the engine would make them, from worker
 * threads, while the main looper is run until the visible result appears. The covered behaviour
 * includes value entry, file picking, URI hand-off, home and recording folders, naming recordings,
 * the out-of-memory wait, the rating prompt, toasts and logging, and device queries. Each test
 * starts from the fresh launch in HostTest. Blocking calls are started with worker and polled with
 * idleUntil, because a direct call would block the test thread that has to run the main looper.
 */
package me.rocks.grainstorm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class EngineCallsTest extends HostTest
{
    /**
     * Sets the text and then sends an Enter key-down to the field, which the entry dialog treats
     * as submitting.
     */
    private static void enter(EditText field, String value)
    {
        field.setText(value);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enterValueReturnsOnlyAValueInRange() throws Exception
    {
        // enterValue blocks until an accepted value arrives, so it runs on a worker thread. Its
        // arguments give value 0.5, range 0 to 1, 2 decimals, label Gain and unit dB.
        FutureTask<Double> result = worker(() -> Grainstorm.enterValue(0.5, 0, 1, 2, "Gain", "dB"));
        Dialog dialog = nextDialog(null);
        // The range is shown with two decimals, as set by the decimals argument.
        assertTrue(text(dialog).contains("Gain 0.00 - 1.00 dB"));
        EditText field = dialog.findViewById(R.id.enterValue);
        assertEquals("0.50", field.getText().toString());

        // 2 is above the maximum, -1 below the minimum and abc not a number. Each one only toasts
        // and the dialog stays open.
        enter(field, "2");
        idleUntil(() -> "Value too big.".equals(ShadowToast.getTextOfLatestToast()));
        enter(field, "-1");
        idleUntil(() -> "Value too small.".equals(ShadowToast.getTextOfLatestToast()));
        enter(field, "abc");
        idleUntil(() -> "Invalid input.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // A value inside the range ends the wait and comes back unchanged as the result.
        enter(field, "0.25");
        idleUntil(result::isDone);
        assertEquals(0.25, result.get(), 0);
    }

    @Test
    public void aPickedAudioFileReachesTheEngine() throws Exception
    {
        // The bytes need not be valid audio. The test checks only that they pass unchanged from
        // the picked file to the recording.
        byte[] audio = "RIFF picked audio".getBytes();
        File picked = new File(Environment.getExternalStorageDirectory(), "Music/a.wav");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), audio);

        // Opens the system document picker for audio, which shadowOf then intercepts below.
        Grainstorm.filebrowser(1);
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        Uri uri = DocumentsContract.buildDocumentUri(STORAGE, "primary:Music/a.wav");
        // Hands the picked document back to the activity as if the picker had returned it with
        // read permission.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

        // The engine plays what it read, so a recording holds those bytes.
        File out = new File(app.getCacheDir(), "out");
        // detachFd gives the raw descriptor to the engine. A return of 0 means the recording
        // succeeded.
        assertEquals(0, MyApplication.java_record_live(ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY).detachFd()));
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void getPathfromUriHandsOnTheFileOrItsCopy() throws Exception
    {
        byte[] audio = "some audio".getBytes();
        File file = new File(Environment.getExternalStorageDirectory(), "b.wav");
        Files.write(file.toPath(), audio);
        String uri = DocumentsContract.buildDocumentUri(STORAGE, "primary:b.wav").toString();

        // By default a document is passed as "pipe:" followed by a descriptor number, which can be
        // read back through /proc/self/fd.
        String pipe = Grainstorm.getPathfromUri(uri);
        assertTrue(pipe.startsWith("pipe:"));
        assertArrayEquals(audio, Files.readAllBytes(new File("/proc/self/fd/" + pipe.substring(5)).toPath()));

        // With temp-file decoding on, the document is copied into the cache directory and passed
        // as "file:" followed by the copy's path.
        MyApplication.decodeViaTempFile = true;
        String copy = Grainstorm.getPathfromUri(uri);
        assertTrue(copy.startsWith("file:" + app.getCacheDir()));
        assertArrayEquals(audio, Files.readAllBytes(new File(copy.substring(5)).toPath()));

        // A document that does not exist yields null and an error toast instead of a path.
        assertNull(Grainstorm.getPathfromUri(DocumentsContract.buildDocumentUri(STORAGE, "primary:none.wav").toString()));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }

    @Test
    public void storageFoldersComeFromThePickedHomeDirectory() throws Exception
    {
        // No home directory is stored yet, so the getter answers null and shows the folder prompt.
        assertNull(Grainstorm.getStorageDirPreset());
        Dialog prompt = nextDialog(null);
        assertTrue(text(prompt).contains("No home directory set."));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // 45 is the request code that homeDirectoryMissing passes to the prompt.
        assertEquals(45, picker.requestCode);

        // The picked tree resolves to a path under external storage, and the subfolders are
        // created there on disk.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, pickedTree("Grainstorm/Home"));
        String home = Environment.getExternalStorageDirectory() + "/Grainstorm/Home";
        idleUntil(() -> ("Home directory set to: " + home).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(home + "/Presets", Grainstorm.getStorageDirPreset());
        assertEquals(home + "/MidiMappings", Grainstorm.getStorageDirMidiMapping());
        assertEquals(home + "/Recordings", Grainstorm.getStorageDirRecording());
        assertTrue(new File(home, "Presets").isDirectory() && new File(home, "MidiMappings").isDirectory()
                && new File(home, "Recordings").isDirectory());

        // Once storage is not mounted, the getters answer null even though the fields were already
        // set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(Grainstorm.getStorageDirPreset());
        assertNull(Grainstorm.getStorageDirRecording());
    }

    @Test
    public void aPickedRecordingFolderIsStored() throws Exception
    {
        Intent tree = pickedTree("Recs");
        // 44 is the recording-folder request code. The result is delivered directly instead of
        // through a picker.
        app.onActivityResult(44, Activity.RESULT_OK, tree);
        assertEquals(tree.getData().toString(), StorageSettings.getString(app.getString(R.string.recordingdirectory), null, app));
        idleUntil(() -> ("Output Folder set to: " + Environment.getExternalStorageDirectory() + "/Recs")
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    private static File[] recordings(File dir)
    {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void recordingsLandInTheRecordingFolder() throws Exception
    {
        // recFile waits on the prompt, so this worker is left running and never awaited.
        worker(() -> { Grainstorm.recFile(0, 0); return null; });
        Dialog prompt = nextDialog(null);
        assertTrue(text(prompt).contains("No recording directory set."));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt opens the tree picker with request code 44.
        assertEquals(44, shadowOf(app).getNextStartedActivityForResult().requestCode);

        Intent tree = pickedTree("Recs");
        // The folder is stored straight into preferences instead of going through the picker.
        StorageSettings.putString(app.getString(R.string.recordingdirectory), tree.getData().toString(), app);
        File dir = new File(Environment.getExternalStorageDirectory(), "Recs");
        // recFile(1, 1000) records a loop of 1000 bytes. The default format index 0 gives an mp3
        // name.
        idleUntil(worker(() -> { Grainstorm.recFile(1, 1000); return null; })::isDone);
        File[] files = recordings(dir);
        assertEquals(1, files.length);
        // The name is "grainstorm-loop-" followed by four digits and five underscore-separated
        // two-digit groups.
        assertTrue(files[0].getName().matches("grainstorm-loop-\\d{4}(_\\d\\d){5}\\.mp3"));
        assertEquals(1000, files[0].length());
        idleUntil(() -> ("Saved as: " + dir + "/" + files[0].getName()).equals(ShadowToast.getTextOfLatestToast()));

        // A loop of no length fails, and its document goes.
        idleUntil(worker(() -> { Grainstorm.recFile(1, 0); return null; })::isDone);
        // The failed loop leaves no extra document, so the count stays at 1.
        assertEquals(1, recordings(dir).length);
    }

    @Test
    public void askNameRenamesOrDeletesTheRecording() throws Exception
    {
        StorageSettings.putString(app.getString(R.string.recordingdirectory), pickedTree("Recs").getData().toString(), app);
        StorageSettings.putBoolean(app.getString(R.string.askname), true, app);
        // Resetting the flag makes startAudioEngine run init again in this launch.
        AudioEngine.initialized = false;
        idleUntil(worker(() -> app.startAudioEngine())::isDone);
        // Index 3 in recordingFormats is flac, so the suggested name ends in .flac.
        StorageSettings.putInt(app.getString(R.string.recordingformat), 3, app);
        File dir = new File(Environment.getExternalStorageDirectory(), "Recs");

        FutureTask<Void> live = worker(() -> { Grainstorm.recFile(0, 0); return null; });
        Dialog saveAs = nextDialog(null);
        assertTrue(text(saveAs).contains("Save as"));
        EditText name = saveAs.findViewById(R.id.askName);
        assertTrue(name.getText().toString().matches("grainstorm-[\\d_]+\\.flac"));
        // The selection ends just before ".flac", so typing replaces the base name but keeps the
        // extension.
        assertEquals(name.length() - 5, name.getSelectionEnd());
        name.setText("take1.flac");
        click(saveAs, DialogInterface.BUTTON_POSITIVE);
        idleUntil(live::isDone);
        assertEquals("take1.flac", recordings(dir)[0].getName());
        idleUntil(() -> ("Saved as: " + dir + "/take1.flac").equals(ShadowToast.getTextOfLatestToast()));

        FutureTask<Void> loop = worker(() -> { Grainstorm.recFile(1, 10); return null; });
        Dialog second = nextDialog(saveAs);
        // Declining the name deletes the new document, so only take1.flac remains.
        click(second, DialogInterface.BUTTON_NEGATIVE);
        idleUntil(loop::isDone);
        assertEquals(1, recordings(dir).length);
        idleUntil(() -> "File Deleted.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void outOfMemoryWaitsForTryAgain() throws Exception
    {
        // outOfMemory blocks its caller until Try Again is pressed, so the worker stays unfinished
        // until the click.
        FutureTask<Void> wait = worker(() -> { Grainstorm.outOfMemory(); return null; });
        Dialog dialog = nextDialog(null);
        assertTrue(text(dialog).contains("Out Of Memory"));
        assertFalse(wait.isDone());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        idleUntil(wait::isDone);
    }

    /**
     * Presets the launch counter to 20 in the activity's own preferences, which is a different
     * file from StorageSettings'. It then quits, answers the prompt with the given button and
     * returns the stored counter.
     */
    private int answerRatingPrompt(int button) throws Exception
    {
        String key = app.getString(R.string.usageamount);
        app.getPreferences(0).edit().putInt(key, 20).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        Grainstorm.reallyQuit();
        click(nextDialog(before), button);
        return app.getPreferences(0).getInt(key, -1);
    }

    @Test
    public void ratingPromptStoresEachAnswer() throws Exception
    {
        // After a single launch, quitting shows no rating prompt.
        Grainstorm.reallyQuit();
        assertNull(ShadowDialog.getLatestDialog());
        // Both Positive and Negative store 100, and Neutral stores 0. Only Neutral goes on to
        // finish the activity, which is why the test relaunches afterwards.
        assertEquals(100, answerRatingPrompt(DialogInterface.BUTTON_POSITIVE));
        assertFalse(app.isFinishing());
        assertEquals(0, answerRatingPrompt(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(app.isFinishing());
        app = StartApp.launch().get();
        assertEquals(100, answerRatingPrompt(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void toastsFromAnyThreadAndLogInChunks() throws Exception
    {
        worker(() -> { Grainstorm.showToast("from the engine"); return null; });
        idleUntil(() -> "from the engine".equals(ShadowToast.getTextOfLatestToast()));

        // 2500 characters are logged as chunks of at most 1000, giving 1000, 1000 and 500.
        char[] message = new char[2500];
        Arrays.fill(message, 'x');
        ShadowLog.clear();
        Grainstorm.logString(new String(message));
        assertArrayEquals(new Object[] { 1000, 1000, 500 },
                ShadowLog.getLogsForTag("Grainstorm").stream().map(l -> l.msg.length()).toArray());
    }

    @Test
    public void deviceAndSettingsQueries()
    {
        // The stored format index is answered both for microphone recording and for output.
        StorageSettings.putInt(app.getString(R.string.recordingformat), 2, app);
        assertEquals(2, app.getMicRecFormat());
        assertEquals(2, app.getOutputFormat());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        assertFalse(app.hasMic());
        shadowOf(app.getApplication()).grantPermissions(app.requiredPermissions);
        assertTrue(app.hasPermissions(app.requiredPermissions));
        // The flag is set and cleared on the window itself, and checked on both changes.
        app.setKeepScreenOn(true);
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app.setKeepScreenOn(false);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertSame(app, Grainstorm.getInstance2());
    }
}
