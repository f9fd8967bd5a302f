/*
 * Builds a counter card in code: a header row with a bold title and a right-aligned count, and a
 * smaller weight line below with an icon. The tag picks the icon and default title, and the
 * constructor shows a loading placeholder through bind, which callers repeat with real values and
 * an active flag that switches to green colors and an outlined background.
 */
package ru.albeno.mtrade;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Карточка счётчика документов EVI. */
public final class EviSummaryCard extends LinearLayout {
    private TextView title;
    private TextView count;
    private TextView weight;

    public EviSummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = EviModernUi.dp(context, 7);
        setPadding(pad, pad, pad, pad);
        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        title = EviModernUi.text(context, "", 13);
        title.setPadding(0, 0, 0, 0);
        title.setIncludeFontPadding(false);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        count = EviModernUi.text(context, "…", 16);
        count.setPadding(0, 0, 0, 0);
        count.setIncludeFontPadding(false);
        count.setTypeface(null, Typeface.BOLD);
        count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        count.setSingleLine(true);
        // Zero width with weight 1 gives the title the remaining width, so a long title wraps to
        // two lines instead of pushing the count out.
        head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams countLp = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countLp.leftMargin = EviModernUi.dp(context, 3);
        head.addView(count, countLp);
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        weight = EviModernUi.text(context, "", 12);
        weight.setPadding(0, 0, 0, 0);
        weight.setIncludeFontPadding(false);
        weight.setSingleLine(true);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = EviModernUi.dp(context, 5);
        addView(weight, lp);

        /* Значок и заголовок выбираются по тегу карточки. */
        String key = String.valueOf(getTag());
        String icon = key.equals("evi_pending_card") ? "pending" :
                key.equals("evi_sent_card") ? "sent" : "refund";
        // The weight view has no tag, so EviTiles puts this icon on its left.
        EviTiles.icon(weight, icon, 16);

        bind(key.equals("evi_pending_card") ? "К отправке" :
                        key.equals("evi_sent_card") ? "Отправлено" : "Возвраты",
                "…", "", "Загрузка", false);
    }

    /**
     * Sets all three texts and recolors them: active uses fixed green text and fill with a 1dp
     * green stroke, otherwise themed colors with the given fallbacks. Each call makes a new
     * background drawable.
     */
    public void bind(String title, String count, String weight,
                     String state, boolean active) {
        this.title.setText(title);
        this.count.setText(count);
        this.weight.setText(weight);
        int text = EviModernUi.themed(getContext(), "mtPrimaryText", 0xFFDCE8F4);
        this.title.setTextColor(text);
        this.count.setTextColor(active ? 0xFF8EE2B0 : text);
        this.weight.setTextColor(active ? 0xFFD7FFE8 :
                EviModernUi.themed(getContext(), "mtSecondary", 0xFFA6B5C7));

        int normal = EviModernUi.themed(getContext(), "mtField", 0xFF192D42);
        GradientDrawable bg = EviModernUi.bg(getContext(),
                active ? 0xFF205A43 : normal);
        if (active) bg.setStroke(EviModernUi.dp(getContext(), 1), 0xFF60D69B);
        setBackground(bg);
        // Example: title "К отправке", count "3" and state "Готово" give "К отправке: 3
        // документов. Готово".
        setContentDescription(title + ": " + count + " документов. " + state);
    }
}
