package ru.albeno.mtrade;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/** A microphone mark: one solid upright capsule in the given colour. */
public class EviMicIcon extends EviFolderIcon {
    public EviMicIcon(int color) {
        super(color);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width() / 3f;
        canvas.drawRoundRect(new RectF(b.centerX() - w / 2, b.top, b.centerX() + w / 2, b.bottom), w / 2, w / 2, paint);
    }
}
