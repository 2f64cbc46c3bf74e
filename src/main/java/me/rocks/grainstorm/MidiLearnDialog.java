/*
 * Dialog for MIDI learn that shows the parameter's label, range, current value and current
 * assignment. A static weak reference to the started instance lets code that holds no reference to
 * the dialog reach it through getCurrent. The reference is set in onStart and cleared in onStop.
 * Clicking the assign view passes the stored label to the engine and closes the dialog.
 */
package me.rocks.grainstorm;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Shows the parameter being learned and waits for a MIDI event; Grainstorm.midilearningEventReceived
 * fills statusText and shows eventReceivedView, which assigns the event to the parameter.
 */
class MidiLearnDialog extends Dialog
{
    /**
     * Weak, so a dismissed dialog that is never stopped can still be collected. When that happens,
     * getCurrent answers null.
     */
    private static WeakReference<MidiLearnDialog> current = null;

    TextView statusText;
    View eventReceivedView;

    /**
     * Kept so the assign click can name the parameter after the constructor returns.
     */
    private final String label;

    MidiLearnDialog(Grainstorm activity, String currentLabel, String externalLabel, float min, float max, float value,
                    int midicc, int midicf, boolean space, boolean log, boolean numeric)
    {
        super(activity);
        label = currentLabel;
        setTitle("MIDI LEARN");
        // With label Gain, external label ext, range 0 to 1, log scale, value 0.5 and assignment
        // 1/7, paramText reads "Gain (ext)", then "0.00 - 1.00 log, now 0.50", then "Assigned to
        // Chan 1 Num 7".
        setContentView(R.layout.midilearn);

        ((TextView) findViewById(R.id.paramText)).setText(String.format(Locale.US,
                "%s (%s)\n%.2f - %.2f%s, now %.2f\nAssigned to Chan %d Num %d",
                currentLabel, externalLabel, min, max, log ? " log" : "", value, midicc, midicf));
        statusText = findViewById(R.id.statusText);
        eventReceivedView = findViewById(R.id.assign);
        eventReceivedView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MyApplication.java_midi_assign(label);
                dismiss();
            }
        });
    }

    static MidiLearnDialog getCurrent()
    {
        return (current != null) ? current.get() : null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        current = new WeakReference<>(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared only if this dialog is still the current one, so a newer dialog that started
        // first keeps its registration.
        if (getCurrent() == this) current = null;
    }
}
