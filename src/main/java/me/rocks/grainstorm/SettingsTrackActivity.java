/*
 * Track settings screen that shows the current track number. From it the user can open input
 * routing, the control-item list, or the preset and MIDI screens, or trigger MyApplication actions
 * directly. Static fields keep routing state across instances. trackSource decides which radio
 * button the routing dialog shows as checked, and onRadioButtonClicked updates it, passes it to
 * MyApplication, then dismisses the dialog and finishes the activity. onCreate records the
 * instance in instanceRef so getActiveInstance can reach it.
 */
package me.rocks.grainstorm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsTrackActivity extends Activity implements View.OnClickListener
{
    /**
     * Held weakly so this static field does not keep a finished activity alive. getActiveInstance can
     * return null.
     */
    private static final AtomicReference<WeakReference<SettingsTrackActivity>> instanceRef = new AtomicReference<>(null);
    /**
     * trackSource ranges over 1 to 4, one value per routing radio button, and starts at 1;
     * trackNumber is shown in the title.
     */
    static int trackSource=1,trackNumber=1,sessionState=0,first,trackType;

    /**
     * Assigned only when the routing dialog is opened.
     */
    private AlertDialog routingDialog;

    /**
     * Returns null when no instance has been recorded or the recorded one has been garbage
     * collected.
     */
    static SettingsTrackActivity getActiveInstance() {
        final WeakReference<SettingsTrackActivity> ref = instanceRef.get();
        return ref != null ? ref.get() : null;
    }

    /**
     * Accepts null so callers can pass getActiveInstance() without checking it first.
     */
    private static void finishActivity(SettingsTrackActivity activity)
    {
        if (activity == null)
            return;

        activity.finish();
    }

    /**
     * Dispatches on view id. Routing opens a dialog in place, presetsave and showfx call
     * MyApplication and return at once, and the other entries build an Intent that is started at
     * the end. An unknown id leaves localIntent null, so nothing is started.
     */
    public void onClick(View paramView)
    {
        int id = paramView.getId();
        Intent localIntent = null;
        switch(id)
        {
            case R.id.routing:
              LayoutInflater vi =  LayoutInflater.from(this);
              AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this,R.style.MyAlertdialogtheme);
              View v = vi.inflate(R.layout.track_routing,null);
                TextView ti = v.findViewById(R.id.title);
                ti.setText("INPUT FROM");
                RadioButton rb1 = v.findViewById(R.id.radiobuttontrack1);
                RadioButton rb2 = v.findViewById(R.id.radiobuttontrack2);
                RadioButton rb3 = v.findViewById(R.id.radiobuttontrack3);
                RadioButton rb4 = v.findViewById(R.id.radiobuttontrack4);
                // A trackSource outside 1 to 4 leaves all four buttons unchecked.
                switch(trackSource)
                {
                    case 1: rb1.setChecked(true); break;
                    case 2: rb2.setChecked(true); break;
                    case 3: rb3.setChecked(true); break;
                    case 4: rb4.setChecked(true); break;
                }

                alertdialogbuilder.setView(v);
                // Kept so that picking a source dismisses it before closing the whole activity.
                routingDialog = alertdialogbuilder.show();

                break;
            case R.id.controls_track: localIntent = new Intent(this,ControlItemActivity.class); break;
            // The extra carries 0 here and 2 or 3 for the MIDI entries; no case sends 1.
            case R.id.presetload: localIntent = new Intent(this,PresetActivity.class); localIntent.putExtra("Preset Extra Message",0);break;
            case R.id.presetsave: MyApplication.java_save_preset();return;
            case R.id.midiload: localIntent = new Intent(this,PresetActivity.class); localIntent.putExtra("Preset Extra Message",2);break;
            case R.id.midisave: localIntent = new Intent(this,PresetActivity.class); localIntent.putExtra("Preset Extra Message",3);break;
            // Passes the value 2 to java_control and stays on this screen.
            case R.id.showfx: MyApplication.java_control(2);return;
        }

        if (localIntent != null) {
            startActivity(localIntent);
        }
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // Replaces any earlier reference, so getActiveInstance returns the newest instance.
        instanceRef.set(new WeakReference<>(this));
        setContentView(R.layout.track_settings);

        findViewById(R.id.showfx).setOnClickListener(this);
        findViewById(R.id.routing).setOnClickListener(this);
        findViewById(R.id.controls_track).setOnClickListener(this);

        // When the gate is off, these four buttons get no listener and keep the visibility set in
        // the layout.
        if(FeatureGate.isEnabled())
        {
            this.findViewById(R.id.midisave).setOnClickListener(this);
            this.findViewById(R.id.midiload).setOnClickListener(this);
            this.findViewById(R.id.midisave).setVisibility(View.VISIBLE);
            this.findViewById(R.id.midiload).setVisibility(View.VISIBLE);
            this.findViewById(R.id.presetload).setOnClickListener(this);
            this.findViewById(R.id.presetsave).setOnClickListener(this);
            this.findViewById(R.id.presetload).setVisibility(View.VISIBLE);
            this.findViewById(R.id.presetsave).setVisibility(View.VISIBLE);
        }

        TextView ti = findViewById(R.id.title);
        // trackNumber is static, so the title shows whatever value was last stored before this
        // screen was created.
        ti.setText("TRACK " + trackNumber);
    }

    /**
     * Handles a source pick from the routing dialog. For each of the four buttons, a view that is
     * not activated has its source stored and sent to MyApplication, then control falls out of the
     * switch to close the dialog and the activity. An activated view, or any other id, returns
     * without closing anything.
     */
    public void onRadioButtonClicked(View view) {
        try {

        boolean checked = ((RadioButton) view).isActivated();

        switch (view.getId())
        {
            case R.id.radiobuttontrack1:
                if (!checked)
                {
                    trackSource = 1;
                    MyApplication.java_set_track_source(1);
                    break;
                } else
                    return;
            case R.id.radiobuttontrack2:
                if (!checked)
                {
                    trackSource = 2;
                    MyApplication.java_set_track_source(2);
                    break;
                } else
                    return;
            case R.id.radiobuttontrack3:
                if (!checked)
                {
                    trackSource = 3;
                    MyApplication.java_set_track_source(3);
                    break;
                } else
                    return;
            case R.id.radiobuttontrack4:
                if (!checked)
                {
                    trackSource = 4;
                    MyApplication.java_set_track_source(4);
                    break;
                } else
                    return;
            default: return;
        }

            // Any exception from here on, including one from an unset routingDialog, goes to the
            // log and leaves the activity open.
            routingDialog.dismiss();
            finishActivity(this);

        } catch (Exception e)
        {
           Log.e("Grainstorm",e.toString());
        }
    }
}
