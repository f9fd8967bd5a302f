/*
 * Reorders a document list's cursor by a sort mode that the user picks in a bottom-sheet dialog
 * and that is kept in the "evi_documents_ui" shared preferences. The fragment passes its cursor to
 * wrap, which records that fragment for its activity, reads each row's id, date, client and sum,
 * and returns an EviMappedCursor over the original in the order given by
 * EviDocumentRules.positions. Mode 0 returns the cursor unchanged. Picking a mode in show saves
 * it, then refresh reflectively calls the stored fragment's "M1" and updates the sort button's
 * accessibility text.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public final class EviDocumentSort {

  /**
   * Holds each activity's most recent fragment seen by wrap; keys are weak by WeakHashMap and
   * values by WeakReference, so this map keeps neither alive.
   */
  private static final WeakHashMap<Activity, WeakReference<Object>> fragments =
      new WeakHashMap<Activity,WeakReference<Object>>();

  /**
   * Reads "sort" with a default of 0 and passes it through EviDocumentRules.safe; the result is
   * used as an index into TITLES and DETAILS.
   */
  static int mode(Context c) {
    return EviDocumentRules.safe(c.getSharedPreferences("evi_documents_ui",Context.MODE_PRIVATE)
        .getInt("sort", 0));
  }

  /**
   * Returns false for any view not tagged "action_sort_orders", so the caller can go on with its
   * own handling.
   */
  public static boolean handle(final Activity a, View v) {
    if (!"action_sort_orders".equals(v.getTag())) return false;
    show(a);
    return true;
  }

  public static Cursor wrap(Object fragment, Cursor c) {
    try {
      // getActivity is found by reflection, so any object with a public getActivity works; if the
      // call fails, the outer catch returns the cursor unsorted.
      Activity a = (Activity) fragment.getClass().getMethod("getActivity").invoke(fragment);
      if (a == null) return c;
      // Registered before the mode check, so refresh can reach the fragment even while sorting is
      // off.
      fragments.put(a, new WeakReference<Object>(fragment));
      if (c == null || mode(a) == 0) return c;
      List<EviDocumentRules.Row> rows = new ArrayList<EviDocumentRules.Row>();
      // The scan moves the cursor, so its position is saved and restored in finally and the caller
      // sees it unmoved.
      int old = c.getPosition();
      try {
        for (int i = 0; i < c.getCount(); i++) {
          c.moveToPosition(i);
          String raw = value(c, "sum_doc");
          double sum = 0; boolean ok = true;
          // For example, "12.5" gives 12.5 with ok true, while a missing column yields "" and
          // fails parsing, leaving 0 and false; NaN and infinite values are also marked not ok.
          try { sum = Double.parseDouble(raw); ok = !Double.isNaN(sum) && !Double.isInfinite(sum);
          } catch (Exception ignored) { ok = false; }
          // Each row keeps its original index i so the sorted order can map back to cursor rows; a
          // missing "_id" column throws, and the cursor is returned unsorted.
          rows.add(new EviDocumentRules.Row(i, c.getLong(c.getColumnIndexOrThrow("_id")),
              value(c, "datedoc"), value(c, "client_descr"), sum, ok));
        }
      } finally { c.moveToPosition(old); }
      return new EviMappedCursor(c, EviDocumentRules.positions(rows, mode(a)));
    } catch (Exception e) { return c; }
  }

  /**
   * Returns "" for a missing column or SQL NULL, so callers never get null.
   */
  static String value(Cursor c, String name) {
    int i = c.getColumnIndex(name);
    return i < 0 || c.isNull(i) ? "" : c.getString(i);
  }

  /**
   * Failures of the reflective "M1" call are ignored, so the button description is still updated.
   */
  static void refresh(Activity a) {
    WeakReference<Object> ref = fragments.get(a); Object fragment = ref == null ? null : ref.get();
    if (fragment != null) try { fragment.getClass().getMethod("M1").invoke(fragment); } catch (Exception ignored) {}
    View b = a.getWindow().getDecorView().findViewWithTag("action_sort_orders");
    if (b != null) b.setContentDescription("Сортировка документов: " + EviDocumentRules.TITLES[mode(a)]);
  }

  /**
   * Builds one card per TITLES entry and takes DETAILS[i] for each, so DETAILS needs at least as
   * many entries; the current mode's card gets a check mark, a lighter background and "Выбрано" in
   * its description.
   */
  public static void show(final Activity a) {
    final Dialog d = EviModernUi.dialog(a);
    LinearLayout root = EviModernUi.body(a);
    TextView title = EviModernUi.text(a, "Сортировка документов", 20); title.setTypeface(null, Typeface.BOLD); root.addView(title);
    root.addView(EviModernUi.text(a, "Сейчас: " + EviDocumentRules.TITLES[mode(a)], 14));
    ScrollView sv = new ScrollView(a); LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); sv.addView(list);
    for (int i = 0; i < EviDocumentRules.TITLES.length; i++) {
      final int m = i; LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(EviModernUi.dp(a,14),EviModernUi.dp(a,7),EviModernUi.dp(a,14),EviModernUi.dp(a,7));
      card.setBackground(EviModernUi.bg(a, i == mode(a)?0xff234b61:0xff192d42));
      TextView main = EviModernUi.text(a, (i==mode(a)?"✓  ":"") + EviDocumentRules.TITLES[i], 16); card.addView(main);
      TextView sub = EviModernUi.text(a, EviDocumentRules.DETAILS[i], 12); sub.setTextColor(0xffa4b9cd); sub.setPadding(0,0,0,0); card.addView(sub);
      card.setContentDescription(EviDocumentRules.TITLES[i]+". "+EviDocumentRules.DETAILS[i]+(i==mode(a)?". Выбрано":""));
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=EviModernUi.dp(a,5); list.addView(card,p);
      // The mode is saved with apply before refresh runs, and apply updates the in-memory
      // preferences at once, so mode(a) in refresh already returns m.
      card.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ a.getSharedPreferences("evi_documents_ui",Context.MODE_PRIVATE).edit().putInt("sort",m).apply(); refresh(a); d.dismiss(); Toast.makeText(a,EviDocumentRules.TITLES[m],Toast.LENGTH_SHORT).show(); }});
    }
    // Height 0 with weight 1 lets the scroll area take the leftover space, which keeps the close
    // button visible under a long list.
    root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); Button close=EviModernUi.button(a,"Закрыть"); root.addView(close,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,EviModernUi.dp(a,48))); close.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){d.dismiss();}});
    d.setContentView(root); d.getWindow().setGravity(Gravity.BOTTOM); d.show();
    // Width is the screen width less 20dp, capped at 520dp; for example, a 400dp-wide screen gives
    // 380dp. Height is 72% of the screen.
    int maxW=Math.min(a.getResources().getDisplayMetrics().widthPixels-EviModernUi.dp(a,20),EviModernUi.dp(a,520)); d.getWindow().setLayout(maxW,(int)(a.getResources().getDisplayMetrics().heightPixels*0.72));
    // getIdentifier returns 0 when the style is absent, and the default window animation is then
    // kept.
    int animId = a.getResources().getIdentifier("EviSheetAnimation","style",a.getPackageName());
    if (animId != 0) d.getWindow().setWindowAnimations(animId);
  }
}
