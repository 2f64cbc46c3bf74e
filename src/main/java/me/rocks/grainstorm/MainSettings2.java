/*
 * Builds the settings screen, with a radio group of recording formats and four checkboxes, and
 * writes each change to shared preferences at once. Three of the checkboxes also update static
 * fields on MyApplication and Grainstorm, so the running app follows the change without rereading
 * preferences. Each control's starting state is set before its listener is attached.
 */
package me.rocks.grainstorm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The app's settings; each change is stored and set where the code reads it.
 */
public class MainSettings2 extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainsettings);

        final String formatKey = getString(R.string.recordingformat);
        RadioGroup formats = findViewById(R.id.recordingformat);
        for (int i = 0; i < StorageSettings.recordingFormats.length; i++)
        {
            RadioButton rb = new RadioButton(this);
            // Each button's id is its index in recordingFormats, so the checkedId stored below is
            // that index, for example 1 for wav.
            rb.setId(i);
            rb.setText(StorageSettings.recordingFormats[i]);
            formats.addView(rb);
        }
        // The selection is set before the listener is attached, so the initial check is not
        // written back. A stored value of 3 checks flac.
        formats.check(StorageSettings.getInt(formatKey, 0, this));
        formats.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                StorageSettings.putInt(formatKey, checkedId, MainSettings2.this);
            }
        });

        // askname has no static field, so its state comes from preferences. The other three mirror
        // fields that were loaded from preferences at startup.
        bind(R.id.askname, R.string.askname, StorageSettings.getBoolean(getString(R.string.askname), false, this));
        bind(R.id.keepscreenon, R.string.keepscreenon, MyApplication.keepScreenOn);
        bind(R.id.decodeviatempfile, R.string.decodeviatempfile, MyApplication.decodeViaTempFile);
        bind(R.id.quitonpause, R.string.quitonpause, Grainstorm.quitOnPause);
    }

    private void bind(final int viewId, final int keyId, boolean value)
    {
        CheckBox box = findViewById(viewId);
        // The box is checked before its listener exists, so restoring the state does not trigger a
        // store.
        box.setChecked(value);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                StorageSettings.putBoolean(getString(keyId), isChecked, MainSettings2.this);
                // The live fields are updated along with the preference, so the change applies
                // without restarting. askname is only stored.
                if (keyId == R.string.keepscreenon) MyApplication.keepScreenOn = isChecked;
                else if (keyId == R.string.decodeviatempfile) MyApplication.decodeViaTempFile = isChecked;
                else if (keyId == R.string.quitonpause) Grainstorm.quitOnPause = isChecked;
            }
        });
    }
}
