/*
 * Styles an inflated equipment block and adds a toggle that expands or collapses its list. The
 * header, list and empty-text views are found by resource name once inflation finishes. refresh
 * rebuilds the header as a base title plus " · count" and picks the empty message. It shows the
 * toggle only above three items. The panel and its EviEquipmentList call each other: adapter
 * changes in the list trigger the panel's refresh, and the toggle flips the list's expanded cap.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Locale;

/** Equipment/tares block with a collapsible list and the item count in its header. */
public class EviEquipmentPanel extends LinearLayout {

  private TextView header;
  private EviEquipmentList list;
  private TextView empty;
  private TextView more;
  private boolean expanded;
  private String title;

  public EviEquipmentPanel(Context c, AttributeSet a) {
    super(c, a);
    int p = EviModernUi.dp(c, 10);
    setPadding(p, EviModernUi.dp(c,6), p, EviModernUi.dp(c,6));
    setBackground(EviModernUi.bg(c, EviModernUi.themed(c,"mtSurface",0xff192a3e)));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Sets fixed top and bottom margins on attach, replacing any set in the layout, but only when
    // the parent's params support margins.
    ViewGroup.LayoutParams lp = getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
      mp.topMargin = EviModernUi.dp(getContext(), 6);
      mp.bottomMargin = EviModernUi.dp(getContext(), 8);
      setLayoutParams(mp);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    Context c = getContext();
    // The ids are resolved by name at run time; the calls below use header and empty without null
    // checks, so the layout must contain these views.
    header = findViewById(c.getResources().getIdentifier("textViewEquipmentHeader", "id", c.getPackageName()));
    list = findViewById(c.getResources().getIdentifier("listViewEquipmentRests", "id", c.getPackageName()));
    empty = findViewById(c.getResources().getIdentifier("empty_equipment_rests", "id", c.getPackageName()));

    header.setTextSize(15);
    header.setTypeface(null, Typeface.BOLD);
    header.setTextColor(EviModernUi.themed(c,"mtAccent",0xff87c5ec));
    header.setPadding(0, 0, 0, EviModernUi.dp(c, 4));

    empty.setTextSize(13);
    empty.setPadding(0, EviModernUi.dp(c,4), 0, EviModernUi.dp(c,4));

		more = EviModernUi.text(c, "Показать весь список", 13);
		more.setPadding(0, EviModernUi.dp(c,7), 0, EviModernUi.dp(c,7));
		more.setMinHeight(EviModernUi.dp(c,40));
		more.setTextColor(0xff92cbea);
		more.setVisibility(GONE);
    // Added last, so the toggle sits below the list.
    addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    more.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            expanded = !expanded;
            list.expand(expanded);
            refresh();
          }
        });

    // Posted so the first refresh runs after inflation and the current layout pass.
    post(
        new Runnable() {
          @Override
          public void run() {
            refresh();
          }
        });
  }

  void refresh() {
    if (list == null || header == null) return;
    // The base title is captured once with any trailing count removed, so repeated refreshes do
    // not stack counts; for example, "Тара · 5" becomes "Тара". The placeholder "TextView" is
    // treated as not yet set and is read again on the next refresh.
    if (title == null || "TextView".equals(title))
      title = header.getText().toString().replaceAll(" · \\d+$", "");
    int c = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    header.setText(title + (c > 0 ? " · " + c : ""));
    // The empty text is set only when the count is zero; a title containing "тар" in Russian lower
    // case gives "Нет тары".
    if (c == 0)
      empty.setText(
          title.toLowerCase(new Locale("ru", "RU")).contains("тар")
              ? "Нет тары"
              : "Нет оборудования");

    // With 7 items the toggle is visible and, while collapsed, reads "Показать весь список · 7".
    more.setVisibility(c > 3 ? VISIBLE : GONE);
    more.setText(
        expanded
            ? "Свернуть список"
            : "Показать весь список · " + c);
    requestLayout();
  }
}
