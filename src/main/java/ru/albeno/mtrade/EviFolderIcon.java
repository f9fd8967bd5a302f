/*
 * Draws a solid, anti-aliased rounded rectangle in one colour across the full width and most of
 * the height of its bounds. Alpha and colour filter change the shared paint, which EviMicIcon
 * reuses to draw its own shape.
 */
package ru.albeno.mtrade;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A folder mark: one solid rounded rectangle in the given colour. */
public class EviFolderIcon extends Drawable {
    /**
     * The paint is package-visible so subclasses draw with the same colour, alpha and filter.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EviFolderIcon(int color) {
        paint.setColor(color);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The corner radius is an eighth of the width. The shape starts a fifth of the height
        // below the top and ends a tenth above the bottom, so 40×40 bounds give radius 5, top 8
        // and bottom 36.
        float r = b.width() / 8f;
        canvas.drawRoundRect(new RectF(b.left, b.top + b.height() / 5f, b.right, b.bottom - b.height() / 10f), r, r, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
