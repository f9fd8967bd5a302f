/*
 * LinearLayout, usable from code or XML, whose setBackgroundColor calls are sent to
 * EviListStyle.rowColor instead of the superclass.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EviRowLayout extends LinearLayout {
    public EviRowLayout(Context context) {
        super(context);
    }

    public EviRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        EviListStyle.rowColor(this, color);
    }
}
