/*
 * RelativeLayout, usable from code or XML, whose setBackgroundColor calls are sent to
 * EviListStyle.rowColor instead of the superclass method.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EviRowRelative extends RelativeLayout {
    public EviRowRelative(Context context) {
        super(context);
    }

    public EviRowRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        EviListStyle.rowColor(this, color);
    }
}
