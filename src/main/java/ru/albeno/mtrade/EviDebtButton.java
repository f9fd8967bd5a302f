package ru.albeno.mtrade;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Кнопка задолженности с пульсацией красного индикатора и счётчиком клиентов. */
public final class EviDebtButton extends TextView {
    private int clients;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public EviDebtButton(Context c, AttributeSet a) {
        super(c, a);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinHeight(0);
        setPadding(0, 0, 0, 0);
        setIncludeFontPadding(false);
        setGravity(Gravity.CENTER);
        setTextSize(17f);
        setBackgroundDrawable(null);
    }

    public void state(int count) {
        clients = count;
        clearAnimation();
        setText("\u20BD");
        setTextColor(count > 0 ? 0xFFFFFFFF : 0xFFC7D6E5);
        invalidate();
    }

    @Override public void setBackground(Drawable background) {
        super.setBackgroundDrawable(null);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (paint == null)
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float d = getResources().getDisplayMetrics().density;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        float base = Math.min(x, y) - d - 4f * d;
        double phase = (Math.sin(System.currentTimeMillis() * Math.PI / 650.0) + 1.0) / 2.0;
        float pulse = (float) phase;
        paint.setStyle(Paint.Style.FILL);
        if (clients > 0) {
            for (int layer = 4; layer > 0; layer--) {
                int alpha = (int) ((24f + pulse * 24f) * (5 - layer) / 4f);
                paint.setColor(Color.argb(alpha, 255, 24, 54));
                canvas.drawCircle(x, y, base + layer * d, paint);
            }
        }
        int red = clients > 0 ? (int) (215f + pulse * 40f) : 0x2A;
        int green = clients > 0 ? (int) (35f + pulse * 20f) : 0x40;
        int blue = clients > 0 ? (int) (65f + pulse * 25f) : 0x58;
        paint.setColor(Color.rgb(red, green, blue));
        canvas.drawCircle(x, y, base, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d * (clients > 0 ? 1.5f : 1f));
        paint.setColor(clients > 0 ? 0xFFFF7884 : 0xFF627D97);
        canvas.drawCircle(x, y, base - d, paint);
        paint.setStyle(Paint.Style.FILL);
        super.onDraw(canvas);

        if (clients > 0) {
            float badgeX = getWidth() - 8f * d;
            float badgeY = 8f * d;
            paint.setColor(0xFFFFD37F);
            canvas.drawCircle(badgeX, badgeY, 5.5f * d, paint);
            paint.setColor(0xFF482015);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize((clients > 99 ? 6.5f : 8f) * d);
            canvas.drawText(clients > 99 ? "99+" : String.valueOf(clients), badgeX,
                    badgeY - (paint.ascent() + paint.descent()) / 2f, paint);
            if (isShown() && getWindowVisibility() == VISIBLE)
                postInvalidateDelayed(40);
        }
    }
}
