/*
 * Starts the background and left compound drawable animations when the view is attached or its
 * window becomes visible, and stops them on detach or when the window is hidden. Drawables that
 * are not Animatable are left alone.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/** Button whose animated background and left icon run only while the button is shown. */
public final class EviAiButton extends TextView {

  public EviAiButton(Context context, AttributeSet attrs) { super(context, attrs); }

  private void animate(boolean on) {
    Drawable background = getBackground();
    if (background instanceof Animatable) {
      if (on) ((Animatable) background).start(); else ((Animatable) background).stop();
    }
    // Index 0 is the left drawable; the other three sides are not animated.
    Drawable icon = getCompoundDrawables()[0];
    if (icon instanceof Animatable) {
      if (on) ((Animatable) icon).start(); else ((Animatable) icon).stop();
    }
  }

  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); animate(true); }
  /**
   * Animations stop before the superclass detaches the view.
   */
  @Override protected void onDetachedFromWindow() { animate(false); super.onDetachedFromWindow(); }
  /**
   * Any value other than VISIBLE, whether INVISIBLE or GONE, stops both animations.
   */
  @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); animate(visibility == VISIBLE); }
}
