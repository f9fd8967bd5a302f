/*
 * LinearLayout for XML inflation whose setBackgroundColor is handed to EviModernUi.productColor
 * rather than the superclass.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EviProductRow extends LinearLayout {
    public EviProductRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        EviModernUi.productColor(this, color);
    }
}
