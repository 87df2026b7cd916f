/*
 * Gives a RecyclerView item decoration a solid-colour divider. The colour takes effect only after
 * setColor is called, which replaces the decoration's drawable.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A one-pixel divider between list rows in a given colour.
 */
public class ColorDividerDecoration extends DividerItemDecoration {
    public ColorDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    public void setColor(int color) {
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(color);
        // The 1×1 size gives the shape its intrinsic size, which the decoration uses as the
        // divider's thickness.
        divider.setSize(1, 1);
        setDrawable(divider);
    }
}
