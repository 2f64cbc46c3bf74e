/*
 * Scales dp by the display density and rounds, so 10 dp at density 1.5 gives 15 px.
 */
package me.rocks.grainstorm;

import android.content.Context;

class DensityUtil
{
    static int dpToPx(Context context, int dp)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
