/*
 * RelativeLayout for XML inflation whose setBackgroundColor goes to EviModernUi.productColor
 * instead of the superclass behaviour.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EviProductRelative extends RelativeLayout {
    public EviProductRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        EviModernUi.productColor(this, color);
    }
}
