/*
 * Single screen for four modes, chosen by the intent's int extra. The save modes show a name field
 * and an OK button. The load modes instead list the target folder's files sorted by name, and load
 * the tapped one. Presets use the preset folder and MIDI mappings use the mapping folder. Only
 * saving a preset leaves the work to the caller: it returns the name and folder as the activity
 * result, while the other three modes call the engine themselves and then finish.
 */
package me.rocks.grainstorm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

/**
 * "Preset Extra Message": 0 load preset, 1 save preset (the name and folder go back as the
 * result), 2 load MIDI mapping, 3 save MIDI mapping.
 */
public class PresetActivity extends Activity
{
    /**
     * Indexed by mode, so the order must match the mode numbers 0 to 3.
     */
    private static final String[] titles = { "LOAD PRESET", "SAVE PRESET", "LOAD MIDI MAPPING", "SAVE MIDI MAPPING" };

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no extra, mode defaults to 0 and the screen loads a preset.
        mode = getIntent().getIntExtra("Preset Extra Message", 0);
        setContentView(R.layout.preset);
        ((TextView) findViewById(R.id.title)).setText(titles[mode]);

        // Modes 0 and 1 are presets and modes 2 and 3 are MIDI mappings, so mode < 2 selects the
        // folder.
        final String dir = (mode < 2) ? Grainstorm.getStorageDirPreset() : Grainstorm.getStorageDirMidiMapping();
        final EditText name = findViewById(R.id.presetname);
        View ok = findViewById(R.id.presetok);
        ListView list = findViewById(R.id.presetlist);

        if (mode == 1 || mode == 3)
        {
            list.setVisibility(View.GONE);
            ok.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String n = name.getText().toString().trim();
                    // A name that is blank after trimming keeps the screen open. Only a toast
                    // tells the user why.
                    if (n.isEmpty())
                    {
                        Toast.makeText(PresetActivity.this, "Please enter a name.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Saving a preset returns presetname and presetpath to the caller with
                    // RESULT_OK. Saving a mapping calls the engine here, and returns no result.
                    if (mode == 1) setResult(RESULT_OK, new Intent().putExtra("presetname", n).putExtra("presetpath", dir));
                    else MyApplication.java_save_midimapping(n, dir);
                    finish();
                }
            });
        }
        else
        {
            name.setVisibility(View.GONE);
            ok.setVisibility(View.GONE);
            // A null folder, or a list call that returns null, leaves an empty list instead of
            // failing.
            String[] files = (dir != null) ? new File(dir).list() : null;
            if (files == null) files = new String[0];
            // Plain string order, so upper-case names come before lower-case ones.
            Arrays.sort(files);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // For example, dir "/x/Presets" and item "a" give "/x/Presets/a". Mode 0 loads
                    // it as a preset and mode 2 as a mapping.
                    String path = dir + File.separator + parent.getItemAtPosition(position);
                    if (mode == 0) MyApplication.java_load_preset(path);
                    else MyApplication.java_load_midimapping(path);
                    finish();
                }
            });
        }
    }
}
