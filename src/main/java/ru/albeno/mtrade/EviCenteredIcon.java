/*
 * Wraps another Drawable and draws it as a square of a fixed pixel size, centred in whatever
 * bounds this drawable is given. Alpha and colour filter pass straight through to the wrapped
 * icon.
 */
package ru.albeno.mtrade;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws an icon of the given size in pixels at the centre of its bounds. */
public class EviCenteredIcon extends Drawable {
    private final Drawable icon;
    private final int size;

    public EviCenteredIcon(Drawable icon, int px) {
        this.icon = icon;
        this.size = px;
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // With bounds 0..100 by 0..60 and a size of 24, left is 38 and top is 18, so the icon
        // fills 38..62 by 18..42. Integer halving rounds an odd size down.
        int left = b.centerX() - size / 2, top = b.centerY() - size / 2;
        // The inner bounds are reset on every draw, so a change of outer bounds needs no extra
        // handling.
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(canvas);
    }

    @Override public void setAlpha(int alpha) { icon.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { icon.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
