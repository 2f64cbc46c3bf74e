/*
 * Builds a screen of radio buttons, one per ControlItem, and lets the user toggle each entry.
 * initActivity, which onCreate calls, fetches every item at once from
 * MyApplication.java_get_controlitems. initActivity2 instead asks for items one index at a time
 * until java_get_controlitems2 returns false. In both, each button's view id equals its item's
 * position in mList, and the click handler uses that position to look the item up, pass it to
 * java_set_controlitem and show the returned state. Any failure during setup shows a toast and
 * closes the activity.
 */
package me.rocks.grainstorm;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ControlItemActivity extends Activity
{
    /**
     * Every RadioButton is constructed with this wrapper so it picks up radioButtonStyle; it must
     * exist before the loop runs.
     */
    ContextThemeWrapper newContext;

    /**
     * Pixel values converted from dp and used as the margins of every button.
     */
    int paddingLeft,paddingRight,paddingTop,paddingBotton;

    /**
     * Holds items in the same order as the buttons, so the button with id i belongs to
     * mList.get(i).
     */
    private List<ControlItem> mList;

    void initActivity()
    {
        try
        {
            mList = new ArrayList<ControlItem>();
            newContext = new ContextThemeWrapper(this, R.style.radioButtonStyle);
            // The chained assignment sets all four sides to 16dp; the next line then overrides top
            // with 8dp and bottom with 12dp.
            paddingBotton=paddingTop=paddingLeft=paddingRight= DensityUtil.dpToPx(this,16);
            paddingTop = DensityUtil.dpToPx(this,8);paddingBotton = DensityUtil.dpToPx(this,12);
            int count=0;
            // One LayoutParams object is shared by all buttons: full width, height wrapped to the
            // content.
            RadioGroup.LayoutParams rprms = new  RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
            rprms.setMargins(paddingLeft,paddingTop,paddingRight,paddingBotton);


            // The layout must be set before findViewById can find the title and the item
            // container.
            setContentView(R.layout.controlitem);

            TextView ti = findViewById(R.id.title);
            ti.setText("SYNCING");

            LinearLayout itemRoot = findViewById(R.id.itemroot);

            // If this returns null, the for-each throws a NullPointerException, and the catch
            // below shows it and finishes the activity.
            ControlItem[] items = MyApplication.java_get_controlitems();
            mList.clear();
            RadioButton rb;

            for (ControlItem item : items)
            {
                // The item is added before the id is set, so its index in mList equals count.
                mList.add(item);
                rb = new RadioButton(this.newContext);
                rb.setChecked(item.active);
                rb.setLayoutParams(rprms);
                // trackindex is zero-based and is shown one-based; for example, trackindex 2 with
                // name "Pan" gives "TRACK3 Pan".
                rb.setText("TRACK" + (item.trackindex+ 1) + " " + item.name);
                rb.setId(count);
                rb.setClickable(true);
                rb.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        try
                        {
                            // The id is the item's index, assigned from count when the button was
                            // built.
                            int id = v.getId();

                            // An id outside mList throws IndexOutOfBoundsException, which the
                            // catch below reports as a toast.
                            ControlItem itm = mList.get(id);

                            if (itm != null)
                            {
                                RadioButton b = (RadioButton) v;
                                // The button shows whatever state java_set_controlitem returns,
                                // which can differ from the state the click produced.
                                b.setChecked(MyApplication.java_set_controlitem(itm));
                            }
                        } catch (Exception e)
                        {
                            Toast.makeText(ControlItemActivity.this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                itemRoot.addView(rb);
                count++;
            }

        } catch (Exception e)
        {
            String msg = "Error: " + e.toString();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    void initActivity2()
    {
        try
        {
            mList = new ArrayList<ControlItem>();
            newContext = new ContextThemeWrapper(this, R.style.radioButtonStyle);
            paddingBotton=paddingTop=paddingLeft=paddingRight= DensityUtil.dpToPx(this,16);
            paddingTop = DensityUtil.dpToPx(this,8);paddingBotton = DensityUtil.dpToPx(this,12);
            int count=0;
            RadioGroup.LayoutParams rprms = new  RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT);
            rprms.setMargins(paddingLeft,paddingTop,paddingRight,paddingBotton);


            setContentView(R.layout.controlitem);

            TextView ti = findViewById(R.id.title);
            ti.setText("SYNCING");

            LinearLayout itemRoot = findViewById(R.id.itemroot);

            mList.clear();
            RadioButton rb;

            while (true)
            {
                // A fresh item is used on each pass; count tells the callee which index to fill
                // in.
                ControlItem item = new ControlItem();
                item.count =count;
                // The first false return ends the loop, so items are read from index 0 up to the
                // first one that is refused.
                if (!MyApplication.java_get_controlitems2(item))
                    break;

                rb = new RadioButton(this.newContext);
                rb.setChecked(item.active);
                rb.setLayoutParams(rprms);
                // Here the label is only the name, with no track prefix.
                rb.setText(item.name);
                rb.setId(count);
                rb.setClickable(true);
                rb.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        try
                        {
                            int id = v.getId();

                            ControlItem itm = mList.get(id);

                            if (itm != null)
                            {
                                RadioButton b = (RadioButton) v;
                                b.setChecked(MyApplication.java_set_controlitem(itm));
                            }
                        } catch (Exception e)
                        {
                            Toast.makeText(ControlItemActivity.this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Added after the listener but before count++, so the index in mList still matches
                // the button id.
                mList.add(item);

                itemRoot.addView(rb);
                count++;
            }

        } catch (Exception e)
        {
            String msg = "Error: " + e.toString();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        initActivity();
    }

}
