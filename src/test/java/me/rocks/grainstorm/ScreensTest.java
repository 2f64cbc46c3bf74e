/*
 * Drives the app's settings screens end to end under Robolectric. A screen is opened through a
 * static Grainstorm entry point or a click, taken from the start requests recorded on the activity
 * held in app, and built with that same intent. Its views are then clicked as a user would. Most
 * checks read engine state back through MyApplication, often by saving a preset or MIDI mapping to
 * a file and comparing its text. Static fields carry state between screens and the engine, so a
 * test sets them before building the screen that reads them.
 */
package me.rocks.grainstorm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends HostTest
{
    /**
     * Pops the latest start request recorded on app and fails if it names another class. It then
     * creates, starts and resumes that screen with the same intent so its extras reach it; if
     * nothing was started, intent is null and the call throws.
     */
    private <T extends Activity> T next(Class<T> screen)
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens the menu for one track, so with number 3 the screen's title reads TRACK 3.
     */
    private SettingsTrackActivity trackMenu(int number)
    {
        Grainstorm.invokeMenu(1, 0, number);
        return next(SettingsTrackActivity.class);
    }

    /**
     * The returned path assumes the home folder lies directly under external storage, as the
     * Presets and MidiMappings checks below require.
     */
    private String home()
    {
        setHomeDirectory("Home");
        return Environment.getExternalStorageDirectory() + "/Home";
    }

    /**
     * Dumps the engine's current state through the preset save call into the state folder and
     * returns its text. Tests can then look for lines such as source 4 or fx2 REVERB; mkdirs makes
     * sure the folder exists first.
     */
    private static String savedState(String name) throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "state");
        dir.mkdirs();
        MyApplication.save_preset_callback(name, dir.getPath());
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void trackMenuRoutesTheTrackSource() throws Exception
    {
        // Set before the menu is built, because the routing dialog is expected to open with this
        // source already checked.
        SettingsTrackActivity.trackSource = 2;
        SettingsTrackActivity menu = trackMenu(3);
        assertEquals("TRACK 3", ((TextView) menu.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.presetsave).getVisibility());

        menu.findViewById(R.id.routing).performClick();
        Dialog routing = ShadowDialog.getLatestDialog();
        assertTrue(text(routing).contains("INPUT FROM"));
        assertTrue(((RadioButton) routing.findViewById(R.id.radiobuttontrack2)).isChecked());
        routing.findViewById(R.id.radiobuttontrack4).performClick();
        assertEquals(4, SettingsTrackActivity.trackSource);
        // The saved state comes from the engine, not from the static field, so this proves the
        // choice reached the engine.
        assertTrue(savedState("routed").contains("source 4"));
        assertTrue(menu.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(View.GONE, trackMenu(1).findViewById(R.id.midiload).getVisibility());
    }

    @Test
    public void controlsShowAndSetTheEngineItems()
    {
        trackMenu(1).findViewById(R.id.controls_track).performClick();
        ControlItemActivity controls = next(ControlItemActivity.class);
        LinearLayout items = controls.findViewById(R.id.itemroot);
        ControlItem[] engine = MyApplication.java_get_controlitems();
        assertEquals(engine.length, items.getChildCount());
        RadioButton first = (RadioButton) items.getChildAt(0);
        // Rows are labelled TRACK, the one-based track number and the item name, so trackindex 0
        // and name Cutoff give TRACK1 Cutoff.
        assertEquals("TRACK" + (engine[0].trackindex + 1) + " " + engine[0].name, first.getText().toString());
        assertEquals(engine[0].active, first.isChecked());

        first.performClick();
        assertEquals(!engine[0].active, first.isChecked());
        // A freshly built screen must show the toggled state, proving the click changed the
        // engine's item and not just the button.
        controls = Robolectric.buildActivity(ControlItemActivity.class).setup().get();
        assertEquals(!engine[0].active, ((RadioButton) ((LinearLayout) controls.findViewById(R.id.itemroot)).getChildAt(0)).isChecked());
    }

    @Test
    public void effectsDialogSwitchesTheTrackEffect() throws Exception
    {
        SettingsTrackActivity menu = trackMenu(1);
        menu.findViewById(R.id.showfx).performClick();
        Dialog fx = ShadowDialog.getLatestDialog();
        String shown = text(fx);
        assertTrue(shown.contains("GRAIN EFFECTS") && shown.contains("MONO EFFECTS") && shown.contains("STEREO EFFECTS"));

        // A java_control call arrives while the dialog is open, and the same dialog must still be
        // the latest, so the call must not open another.
        MyApplication.java_control(2);
        assertSame(fx, ShadowDialog.getLatestDialog());

        LinearLayout list = fx.findViewById(R.id.showfxroot);
        View reverb = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if ("REVERB".contentEquals(((TextView) list.getChildAt(i)).getText())) reverb = list.getChildAt(i);
        reverb.performClick();
        assertTrue(menu.isFinishing());
        assertTrue(savedState("fx").contains("fx2 REVERB"));
    }

    @Test
    public void presetsAreSavedAndLoaded() throws Exception
    {
        String presets = home() + "/Presets";
        SettingsTrackActivity menu = trackMenu(1);
        menu.findViewById(R.id.presetsave).performClick();
        Intent ask = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(1, ask.getIntExtra("Preset Extra Message", -1));

        PresetActivity save = Robolectric.buildActivity(PresetActivity.class, ask).setup().get();
        save.findViewById(R.id.presetok).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isFinishing());
        ((EditText) save.findViewById(R.id.presetname)).setText("first");
        save.findViewById(R.id.presetok).performClick();
        assertTrue(save.isFinishing());
        // Robolectric does not hand results back on its own, so the save result is delivered by
        // hand before the preset file is read.
        shadowOf(app).receiveResult(ask, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        String saved = new String(Files.readAllBytes(new File(presets, "first").toPath()));

        // A second save that is cancelled must write nothing, leaving first as the only file in
        // the folder.
        Grainstorm.savePreset();
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] { "first" }, new File(presets).list());

        // The engine is changed before loading, so saved text equal to the preset afterwards shows
        // the load restored it.
        MyApplication.java_switchfx(0, "SCATTER");
        menu.findViewById(R.id.presetload).performClick();
        PresetActivity load = next(PresetActivity.class);
        ListView list = load.findViewById(R.id.presetlist);
        assertEquals("first", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(saved, savedState("loaded"));
    }

    @Test
    public void midiMappingsAreSavedAndLoaded() throws Exception
    {
        String mappings = home() + "/MidiMappings";
        SettingsTrackActivity menu = trackMenu(1);
        MyApplication.java_midi_assign("Cutoff");
        menu.findViewById(R.id.midisave).performClick();
        PresetActivity save = next(PresetActivity.class);
        ((EditText) save.findViewById(R.id.presetname)).setText("map");
        save.findViewById(R.id.presetok).performClick();
        String saved = new String(Files.readAllBytes(new File(mappings, "map").toPath()));
        assertTrue(saved.endsWith("Cutoff\n"));

        // Assigning Pitch changes the mapping, so matching files after the load show the loaded
        // map replaced it.
        MyApplication.java_midi_assign("Pitch");
        menu.findViewById(R.id.midiload).performClick();
        ListView list = next(PresetActivity.class).findViewById(R.id.presetlist);
        list.performItemClick(null, 0, 0);
        MyApplication.java_save_midimapping("again", mappings);
        assertEquals(saved, new String(Files.readAllBytes(new File(mappings, "again").toPath())));
    }

    @Test
    public void midiLearnAssignsTheReceivedEvent() throws Exception
    {
        // The main looper is idled after each call so that work posted to the main thread, such as
        // showing the learn dialog, has run before the checks.
        app.midiAssign("Cutoff", "Filter", 0, 1, 0.5f, 1, 2, false, false, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MidiLearnDialog learn = MidiLearnDialog.getCurrent();
        assertTrue(learn.isShowing() && text(learn).contains("Cutoff"));
        app.midiAssign("Pitch", "Osc", 0, 1, 0.5f, 1, 2, false, false, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(learn, MidiLearnDialog.getCurrent());

        app.midilearningEventReceived(1, 74);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Event received. Chan 1 Num 74", learn.statusText.getText().toString());
        assertEquals(View.VISIBLE, learn.eventReceivedView.getVisibility());
        // Confirming closes the dialog and stores the pending Cutoff assignment, not the later
        // Pitch request, as the saved mapping below shows.
        learn.eventReceivedView.performClick();
        assertNull(MidiLearnDialog.getCurrent());
        File dir = new File(app.getCacheDir(), "learned");
        dir.mkdirs();
        MyApplication.java_save_midimapping("learned", dir.getPath());
        assertTrue(new String(Files.readAllBytes(new File(dir, "learned").toPath())).endsWith("Cutoff\n"));
    }

    @Test
    public void settingsAreKeptAndRead()
    {
        Grainstorm.invokeSettings();
        MainSettings2 settings = next(MainSettings2.class);
        ((RadioGroup) settings.findViewById(R.id.recordingformat)).check(3);
        for (int box : new int[] { R.id.askname, R.id.keepscreenon, R.id.decodeviatempfile, R.id.quitonpause })
            ((CheckBox) settings.findViewById(box)).setChecked(true);

        assertEquals("flac", StorageSettings.recordingFormats[app.getOutputFormat()]);
        assertTrue(StorageSettings.getBoolean(app.getString(R.string.askname), false, app));
        assertTrue(MyApplication.keepScreenOn && MyApplication.decodeViaTempFile && Grainstorm.quitOnPause);
        // quitOnPause is turned off before the pause and resume, which must then leave
        // FLAG_KEEP_SCREEN_ON set on the window.
        Grainstorm.quitOnPause = false;
        controller.pause().resume();
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The flags are cleared and Application.onCreate is run again. Finding them set
        // afterwards, quitOnPause included though it was cleared above, proves they come from
        // stored settings, not from memory.
        MyApplication.keepScreenOn = MyApplication.decodeViaTempFile = false;
        app.getApplication().onCreate();
        assertTrue(MyApplication.keepScreenOn && MyApplication.decodeViaTempFile && Grainstorm.quitOnPause);
        assertTrue(((CheckBox) Robolectric.buildActivity(MainSettings2.class).setup().get().findViewById(R.id.askname)).isChecked());
    }
}
