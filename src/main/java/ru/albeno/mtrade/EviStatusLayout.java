/*
 * Row layout whose background color goes to the enclosing order card when EviOrderCard.parent
 * finds one.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public final class EviStatusLayout extends LinearLayout {
    public EviStatusLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    @Override public void setBackgroundColor(int color) {
        EviOrderCard card = EviOrderCard.parent(this);
        // Zeroing the color leaves this layout transparent, so the card's color shows through.
        if (card != null) { card.setBackgroundColor(color); color = 0; }
        super.setBackgroundColor(color);
    }
}
