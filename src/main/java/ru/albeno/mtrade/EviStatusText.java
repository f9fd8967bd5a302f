/*
 * Text view whose requested text color is replaced by the enclosing order card's ink color
 * whenever a card is found.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class EviStatusText extends TextView {
    public EviStatusText(Context context, AttributeSet attrs) { super(context, attrs); }
    @Override public void setTextColor(int color) {
        EviOrderCard card = EviOrderCard.parent(this);
        super.setTextColor(card != null ? card.ink() : color);
    }
}
