/*
 * LinearLayout drawn as a rounded card that restyles itself whenever setBackgroundColor is called.
 * It keeps the text color (ink) chosen for the resulting fill, so descendants can find the card
 * through parent() and read ink().
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

public final class EviOrderCard extends LinearLayout {
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final float d;
	private int ink = 0xfff4f8fc;
	public EviOrderCard(Context c, AttributeSet a) {
		super(c, a);
		d = c.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		try {
			// Invoked reflectively, so it is silently skipped where the method is unavailable.
			getClass().getMethod("setClipToOutline", boolean.class).invoke(this, Boolean.valueOf(true));
		} catch (Exception e) {
		}
		setPadding((int) (8 * d), (int) (5 * d), (int) (8 * d), (int) (5 * d));
	}
	public int ink() {
		return ink;
	}

	public static EviOrderCard parent(View v) {
		// Walks the ancestors until it finds a card; returns null if there is none.
		for (ViewParent p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (p instanceof EviOrderCard)
				return (EviOrderCard) p;
		return null;
	}

	@Override
	public void setBackgroundColor(int color) {
		// The color is a status color: EviStatusPalette derives the fill from it and the themed
		// surface, and then the ink from that fill.
		int bg = EviStatusPalette.fill(color, EviModernUi.themed(getContext(), "mtSurface", 0xff293e55));
		ink = EviStatusPalette.ink(bg);
		GradientDrawable d = new GradientDrawable();
		d.setColor(bg);
		d.setCornerRadius(EviModernUi.dp(getContext(), 14));
		// A zero color uses the themed stroke; any other color outlines the card in the raw status
		// color.
		d.setStroke(EviModernUi.dp(getContext(), 1), color == 0 ? EviModernUi.themed(getContext(), "mtStroke", 0xff627a92) : color);
		setBackground(d);
	}

}
