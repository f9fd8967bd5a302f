/*
 * Text view that sets its own icon when built and again on attach, taking the name from its tag
 * first and its text second; settings gets 28dp, others 22dp.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class EviTileView extends TextView {
    public EviTileView(Context context, AttributeSet attrs) { super(context, attrs); apply(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); apply(); }
    private void apply() {
        String name = EviTiles.tagName(getTag());
        if (name.length() == 0) name = EviTiles.name(getText());
        if (name.length() > 0) EviTiles.icon(this, name, name.equals("settings") ? 28 : 22);
    }
}
