/*
 * Shows overdue payment rows read by EviPayments, with four sort buttons, an agreement picker
 * dialog and a text search. While the screen is resumed, a Handler runnable reloads every 30
 * seconds. load reads rows on one background thread and hands them to the UI thread, where render
 * sorts, filters, groups and rebuilds the cards and the summary. The sort mode is kept in the
 * "evi_overdue_ui" preferences, while the search text and agreement choice live only in fields.
 * render depends on views built in onCreate, and the picker feeds its choice back through render.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EviPaymentsActivity extends Activity {
    /**
     * Latest result of EviPayments.read. It is replaced whole on each successful load and sorted
     * in place by render.
     */
    private List<EviPayments.Row> rows = new ArrayList<EviPayments.Row>();
    private LinearLayout list;
    private TextView summary;
    private TextView agreementButton;
    /**
     * Index matches the sortMode value 0..3; updateSort restyles all four on each render.
     */
    private TextView[] sortButtons = new TextView[4];
    /**
     * Mode 3 is the agreement mode, the only one in which render inserts group headings.
     */
    private int sortMode;
    /**
     * Already lowercased with the Russian locale. When empty, contains("") is true, so every row
     * passes the search.
     */
    private String filter = "";
    /**
     * Normalized agreement key, or empty for "all agreements"; render passes it to
     * EviAgreementRules.matches.
     */
    private String agreementFilter = "";
    /**
     * Display text for the agreement button, set together with agreementFilter when a choice is
     * tapped.
     */
    private String agreementLabel = "Все договоры";
    /**
     * Created during construction on the main thread, so poll and its reposts run there.
     */
    private final Handler h = new Handler();
    /**
     * A single worker runs reads one at a time in submission order.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * True only between onResume and onPause; load results arriving outside that window are
     * dropped.
     */
    private boolean alive;
    /**
     * Loads, then reposts itself every 30000 ms; onPause removes it, so polling stops off screen.
     */
    private final Runnable poll = new Runnable() {
        public void run() {
            load();
            h.postDelayed(this, 30000);
        }
    };

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(5) = (int)(13.75 + 0.5) = 14.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    TextView text(String value, int size, int color) {
        TextView out = new TextView(this);
        out.setText(value);
        out.setTextSize(size);
        out.setTextColor(color);
        out.setPadding(dp(4), dp(5), dp(4), dp(5));
        return out;
    }

    /**
     * Same as text but with no side padding and no font padding, for tight lines inside cards.
     */
    TextView compact(String value, int size, int color) {
        TextView out = text(value, size, color);
        out.setPadding(0, dp(2), 0, dp(2));
        out.setIncludeFontPadding(false);
        return out;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The stored mode, default 0, goes through EviPaymentSort.safe before it is used as an
        // index.
        sortMode = EviPaymentSort.safe(getSharedPreferences("evi_overdue_ui", MODE_PRIVATE).getInt("sort", 0));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(10), dp(16), dp(8));
        page.setBackgroundColor(Color.rgb(15, 25, 40));
        setContentView(page);

        // The header works as the back control and closes the activity.
        TextView back = text("‹  Просроченные оплаты", 23, 0xffe0ebf5);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        page.addView(back);
        page.addView(text("Просрочка по последнему обмену с 1С. Выберите договор или свяжитесь с клиентом и уточните оплату.", 13, 0xffa8b8ca));
        LinearLayout sort = new LinearLayout(this);
        String[] labels = {"По сумме", "А–Я", "Я–А", "Договор"};
        for (int i = 0; i < 4; i++) {
            TextView item = text(labels[i], 13, 0xffdce8f2);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(4), dp(10), dp(4), dp(10));
            sortButtons[i] = item;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
            params.rightMargin = dp(4);
            sort.addView(item, params);
            // A final copy of the loop index, captured by the listener as the mode this button
            // selects.
            final int mode = i;
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    sortMode = mode;
                    // Persists the choice asynchronously; render then restyles the buttons and
                    // re-sorts the list.
                    getSharedPreferences("evi_overdue_ui", MODE_PRIVATE).edit().putInt("sort", mode).apply();
                    render();
                }
            });
        }
        page.addView(sort);
        // Styles the buttons once before any data arrives.
        updateSort();
        agreementButton = text("Все договоры  ⌄", 14, 0xffdce8f2);
        agreementButton.setBackground(EviModernUi.bg(this, 0xff1c3046));
        agreementButton.setPadding(dp(12), dp(10), dp(12), dp(10));
        agreementButton.setMaxLines(2);
        agreementButton.setMinHeight(dp(48));
        LinearLayout.LayoutParams agreementParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        agreementParams.topMargin = dp(8);
        agreementParams.bottomMargin = dp(5);
        page.addView(agreementButton, agreementParams);
        agreementButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                chooseAgreement();
            }
        });

        final EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(0xffdce8f2);
        search.setHintTextColor(0xff91a3b8);
        search.setHint("Клиент или договор");
        page.addView(search);
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Lowercased here because render compares it against a lowercased
                // client-plus-agreement string.
                filter = s.toString().toLowerCase(new Locale("ru", "RU"));
                render();
            }
            public void afterTextChanged(android.text.Editable s) {}
        });

        summary = text("Загрузка…", 14, 0xffffa3b3);
        page.addView(summary);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 gives the list all the space left below the fixed controls.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onDestroy() {
        // Stops the worker from taking new tasks. Results of a read already running are ignored
        // because alive is false by then.
        work.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        alive = false;
        // Cancels the pending poll. A load already queued still runs, but its UI update is skipped
        // by the alive check.
        h.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        alive = true;
        // post rather than postDelayed, so each resume loads at once and then every 30 seconds.
        h.post(poll);
    }

    /**
     * Reads off the UI thread and applies the result on the UI thread.
     */
    void load() {
        work.execute(new Runnable() {
            public void run() {
                try {
                    final List<EviPayments.Row> fresh = EviPayments.read(getApplicationContext());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Drops data that arrives after the screen was paused.
                            if (!alive) return;
                            rows = fresh;
                            render();
                        }
                    });
                } catch (Exception stale) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (alive) summary.setText("Данные недоступны. Повторите после завершения обмена.");
                        }
                    });
                }
            }
        });
    }

    /**
     * Recreates the background of each button. The selected one gets a red fill and stroke, and
     * its spoken label ends with ", выбрано". Mode 3 gets a longer spoken label than its button
     * text.
     */
    void updateSort() {
        for (int i = 0; i < 4; i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(dp(12));
            drawable.setColor(i == sortMode ? 0xff85273f : 0xff1c3046);
            drawable.setStroke(dp(1), i == sortMode ? 0xffec6a86 : 0xff38536d);
            sortButtons[i].setBackground(drawable);
            sortButtons[i].setSelected(i == sortMode);
            sortButtons[i].setContentDescription((i == 3 ? "По договору А–Я, затем по клиенту" : sortButtons[i].getText()) + (i == sortMode ? ", выбрано" : ""));
        }
    }

    void render() {
        // Returns until onCreate has built the list, so early calls are harmless.
        if (list == null) return;
        updateSort();
        // Sorts the shared rows field itself, so fillAgreements and later renders see this order
        // too.
        EviPaymentSort.sort(rows, sortMode, new EviPaymentSort.Values<EviPayments.Row>() {
            public String name(EviPayments.Row row) { return row.client; }
            public String agreement(EviPayments.Row row) { return EviAgreementRules.label(row.agreement); }
            public String key(EviPayments.Row row) { return row.key; }
            public double past(EviPayments.Row row) { return row.past; }
        });
        list.removeAllViews();
        List<EviPayments.Row> visible = new ArrayList<EviPayments.Row>();
        // Holds the key of the last heading. A new heading is added whenever a visible row's key
        // differs from it.
        String currentAgreement = "";
        for (EviPayments.Row row : rows) {
            if (!EviAgreementRules.matches(agreementFilter, row.agreement)) continue;
            // The search covers the client and the raw agreement text together. For example, "мир"
            // matches a client named "Мир" or an agreement containing that word.
            String hay = (row.client + " " + row.agreement).toLowerCase(new Locale("ru", "RU"));
            if (!hay.contains(filter)) continue;
            visible.add(row);
            String groupName = EviAgreementRules.label(row.agreement);
            // Headings are added only in agreement sort mode, comparing normalized keys rather
            // than raw labels.
            if (sortMode == 3 && !EviAgreementRules.key(groupName).equals(currentAgreement)) {
                TextView heading = text(groupName, 14, 0xfff4bbc9);
                heading.setTypeface(null, android.graphics.Typeface.BOLD);
                heading.setPadding(dp(4), dp(10), dp(4), dp(8));
                list.addView(heading);
                currentAgreement = EviAgreementRules.key(groupName);
            }
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xff302235);
            bg.setCornerRadius(dp(13));
            bg.setStroke(dp(1), 0xffab526b);
            card.setBackground(bg);
            TextView clientView = compact(row.client, 16, 0xffedf1f7);
            clientView.setTypeface(null, android.graphics.Typeface.BOLD);
            card.addView(clientView);
            card.addView(compact(groupName, 12, 0xffb2bdcf));
            LinearLayout money = new LinearLayout(this);
            money.setGravity(Gravity.CENTER_VERTICAL);
            money.addView(compact("Просрочено", 12, 0xffffa3b3), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView head = compact(EviPayments.money(row.past), 21, 0xffffc1ca);
            head.setTypeface(null, android.graphics.Typeface.BOLD);
            head.setGravity(Gravity.RIGHT);
            money.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            card.addView(money);
            // Shows the whole debt on the agreement, next to the overdue part above.
            card.addView(compact("Общий долг по договору: " + EviPayments.money(row.amount), 12, 0xffa8b8ca));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap.bottomMargin = dp(7);
            list.addView(card, gap);
        }
        // Counts and totals cover visible rows only. When either filter is active, a second line
        // adds the total over all rows.
        summary.setText("Клиентов: " + EviPayments.clientCount(visible) + " · Просрочено: " + EviPayments.money(EviPayments.total(visible)) + (agreementFilter.length() > 0 || filter.length() > 0 ? "\nВсего по всем договорам: " + EviPayments.money(EviPayments.total(rows)) : ""));
        agreementButton.setText(agreementLabel + "  ⌄");
        agreementButton.setContentDescription("Отбор по договору: " + agreementLabel);
        // The empty message tells apart "no data at all" and "filters hide everything".
        if (visible.isEmpty()) {
            list.addView(text(rows.isEmpty() ? "Просроченных оплат по полученным данным нет. Для актуализации выполните обмен с 1С." : "По выбранному договору или поиску нет просрочки. Выберите «Все договоры» или измените поиск.", 15, 0xffa8b8ca));
        }
    }

    /**
     * Builds a bottom-sheet dialog whose list is rebuilt by fill on every change to the query.
     */
    void chooseAgreement() {
        final android.app.Dialog dialog = EviModernUi.dialog(this);
        LinearLayout page = EviModernUi.body(this);
        page.addView(text("Выберите договор", 21, 0xffe3edf7));
        page.addView(text("Показаны договоры с просрочкой. Одинаковые названия объединены для всех клиентов.", 13, 0xffa8b8ca));
        final EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setTextColor(0xffdce8f2);
        query.setHintTextColor(0xff91a3b8);
        query.setHint("Поиск договора");
        page.addView(query);
        ScrollView scroll = new ScrollView(this);
        final LinearLayout choices = new LinearLayout(this);
        choices.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(choices);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button close = EviModernUi.button(this, "Закрыть");
        page.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { dialog.dismiss(); }
        });
        final Runnable fill = new Runnable() {
            public void run() {
                fillAgreements(dialog, choices, query.getText().toString());
            }
        };
        query.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { fill.run(); }
            public void afterTextChanged(android.text.Editable s) {}
        });
        fill.run();
        dialog.setContentView(page);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        // Width is the smaller of screen minus 20 dp and 540 dp, and height is 82% of the screen.
        // At 1080 px wide and density 3: min(1080 − 60, 1620) = 1020 px.
        dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(20), dp(540)), (int) (getResources().getDisplayMetrics().heightPixels * .82));
        // The animation style is looked up by name; 0 means it was not found, so the default
        // animation stays.
        int animation = getResources().getIdentifier("EviSheetAnimation", "style", getPackageName());
        if (animation != 0) dialog.getWindow().setWindowAnimations(animation);
    }

    /**
     * Clears and rebuilds the picker entries for the current query each time it is called.
     */
    void fillAgreements(final android.app.Dialog dialog, LinearLayout choices, final String filterText) {
        choices.removeAllViews();
        List<String> labels = new ArrayList<String>();
        for (EviPayments.Row row : rows) labels.add(row.agreement);
        List<String> known = EviAgreementRules.names(labels);
        // The "all" entry is placed first, and the loop gives it an empty key, the same value
        // render treats as no agreement filter.
        known.add(0, "Все договоры");
        int shown = 0;
        for (int i = 0; i < known.size(); i++) {
            final String label = known.get(i);
            final String key = i == 0 ? "" : EviAgreementRules.key(label);
            String searchable = label.toLowerCase(new Locale("ru", "RU"));
            // Only named agreements are filtered by the query; the first entry always stays
            // visible.
            if (i != 0 && !searchable.contains(filterText.toLowerCase(new Locale("ru", "RU")))) continue;
            shown++;
            List<EviPayments.Row> selected = new ArrayList<EviPayments.Row>();
            // Counts and totals for each choice are computed over all rows, not over the
            // search-filtered list.
            for (EviPayments.Row row : rows) if (EviAgreementRules.matches(key, row.agreement)) selected.add(row);
            LinearLayout choice = new LinearLayout(this);
            choice.setOrientation(LinearLayout.VERTICAL);
            choice.setPadding(dp(12), dp(10), dp(12), dp(10));
            // The current choice is highlighted and ticked by comparing its key with
            // agreementFilter.
            choice.setBackground(EviModernUi.bg(this, key.equals(agreementFilter) ? 0xff593047 : 0xff1c3046));
            String mark = key.equals(agreementFilter) ? "✓  " : "";
            choice.addView(text(mark + label, 15, 0xffe0ebf5));
            choice.addView(text(EviPayments.clientsLabel(EviPayments.clientCount(selected)) + " · " + EviPayments.money(EviPayments.total(selected)), 12, 0xfff2b3c5));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gap.bottomMargin = dp(8);
            choices.addView(choice, gap);
            choice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Stores key and label before render, so the button text and the list update
                    // together.
                    agreementFilter = key;
                    agreementLabel = label;
                    render();
                    dialog.dismiss();
                }
            });
        }
        // shown includes the "all" entry, so 1 with a non-empty query means no agreement matched.
        if (shown == 1 && filterText.length() > 0) {
            choices.addView(text("Договоры не найдены. Измените поиск.", 14, 0xffa8b8ca));
        }
    }

}
