/*
 * Shows a list whose height is capped at 180dp, or 360dp once expanded, and measures to zero
 * height when its adapter is empty. It observes its adapter, and on each change it posts a step
 * that refreshes a parent EviEquipmentPanel, which updates the header count, and then lays itself
 * out again.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import net.thepaksoft.fdtrainer.NestedListView;

/** Equipment list whose height is capped, so it scrolls internally. */
public class EviEquipmentList extends NestedListView {

  private final DataSetObserver observer =
      new DataSetObserver() {
        @Override
        public void onChanged() {
          refresh();
        }

        @Override
        public void onInvalidated() {
          refresh();
        }
      };

  private ListAdapter watched;

  private boolean expanded;

  public EviEquipmentList(Context c, AttributeSet a) {
    super(c, a);
  }

  @Override
  public void setAdapter(ListAdapter a) {
    // Unregisters from the old adapter before switching, so a replaced adapter no longer triggers
    // refreshes.
    if (watched != null) watched.unregisterDataSetObserver(observer);
    super.setAdapter(a);
    watched = a;
    if (watched != null) watched.registerDataSetObserver(observer);
    refresh();
  }

  void refresh() {
    post(
        new Runnable() {
          @Override
          public void run() {
            if (getParent() instanceof EviEquipmentPanel)
              ((EviEquipmentPanel) getParent()).refresh();
            requestLayout();
          }
        });
  }

  void expand(boolean on) {
    expanded = on;
    requestLayout();
  }

  @Override
  protected void onMeasure(int w, int h) {
    int c = getAdapter() == null ? 0 : getAdapter().getCount();
    int dp = EviModernUi.dp(getContext(), expanded ? 360 : 180), spec = dp;

    int mode = MeasureSpec.getMode(h), size = MeasureSpec.getSize(h);

    // For example, a parent limit of 250dp gives min(180, 250) = 180dp when collapsed; UNSPECIFIED
    // uses the cap alone.
    if (mode != MeasureSpec.UNSPECIFIED) spec = Math.min(dp, size);

    // AT_MOST lets a short list wrap its content below the cap.
    super.onMeasure(w, MeasureSpec.makeMeasureSpec(c == 0 ? 0 : spec, MeasureSpec.AT_MOST));
  }
}
