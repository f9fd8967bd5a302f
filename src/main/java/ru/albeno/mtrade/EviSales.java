/*
 * Keeps sales statistics from a local store and shows them on a home screen and in a bottom-sheet
 * dialog. A background handler thread, created once by init, reruns sync and read on the store
 * after a debounced content-change notification. It recomputes counters and weight totals into
 * static fields, then paints the tagged views of the attached activity on the main thread. show
 * loads records on the worker and hands them to Panel, whose chip rows set its state and call
 * render to filter, sort, group and page them; tapping a document opens detail. init must run
 * before schedule, since only init creates the worker.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EviSales {
    static Context context;
    /**
     * Weak, so this static field does not keep a closed activity alive; paint is skipped once
     * get() returns null.
     */
    static WeakReference<Activity> home = new WeakReference<>(null);
    private static boolean registered;
    /**
     * Single background looper; update runs, content notifications and the dialog's load all run
     * on it in posting order.
     */
    private static Handler worker;
    /**
     * Count of records to send, taken from the return value of the store's sync rather than
     * counted in refreshTotals.
     */
    static int green;
    private static int sent, refundCount;
    /**
     * Indexed 0 = to send, 1 = sent, 2 = refunds, matching the card order in paintCards; replaced
     * as a whole array by refreshTotals.
     */
    private static EviSalesWeight.Total[] weights = {new EviSalesWeight.Total(), new EviSalesWeight.Total(), new EviSalesWeight.Total()};
    /**
     * Empty means the last refresh succeeded; a non-empty value makes paintCards show an ellipsis
     * and this message instead of numbers.
     */
    static String error = "";
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs on the worker: sync and read hit the store off the UI thread, and painting is posted
     * back to the main looper because views may only be touched there. On failure the old counters
     * stay and only error changes.
     */
    private static final Runnable update = new Runnable() { public void run() {
        try {
            green = EviSalesStore.get(context).sync();
            refreshTotals(EviSalesStore.get(context).read());
            error = "";
        } catch (Exception e) { error = "Не удалось обновить статистику"; Log.w("EviTradeStats", error, e); }
        main.post(new Runnable() { public void run() { Activity a = home.get(); if (a != null && !a.isFinishing()) paint(a); } });
    }};
    /**
     * Synchronized so two callers cannot create two worker threads. The application context is
     * kept instead of the activity so the static field does not pin a screen. registered becomes
     * true only after the observer is added, so a failed registration is retried on the next init.
     * The observer runs on the worker handler, so onChange reaches schedule off the main thread.
     */
    static synchronized void init(Context c) { if (worker == null) { context = c.getApplicationContext(); HandlerThread t = new HandlerThread("EviTradeStats"); t.start(); worker = new Handler(t.getLooper()); } if (!registered) try { context.getContentResolver().registerContentObserver(Uri.parse("content://ru.evitrade.app.data"), true, new ContentObserver(worker) { public void onChange(boolean ignored) { schedule(); } }); registered = true; } catch (Exception e) { Log.w("EviTradeStats", "Observer", e); } }
    /**
     * Debounce: each call cancels the pending update and restarts the 500 ms delay, so a burst of
     * change notifications 100 ms apart yields one refresh 500 ms after the last one.
     */
    static void schedule() { worker.removeCallbacks(update); worker.postDelayed(update, 500L); }
    /**
     * Each tagged view is optional; missing ones are skipped. The home button and the to-send card
     * open the sheet on kind 0, the sent card on 1, the refund card on 2. Painting first shows the
     * cached values at once, and schedule then refreshes them in the background.
     */
    public static void attach(final Activity a) { init(a); home = new WeakReference<>(a); View b = a.getWindow().getDecorView().findViewWithTag("evi_sales_home"); if (b != null) b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { show(a); } }); View pending = a.getWindow().getDecorView().findViewWithTag("evi_pending_card"); if (pending != null) pending.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { show(a, 0); } }); View sent = a.getWindow().getDecorView().findViewWithTag("evi_sent_card"); if (sent != null) sent.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { show(a, 1); } }); View refund = a.getWindow().getDecorView().findViewWithTag("evi_refund_card"); if (refund != null) refund.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { show(a, 2); } }); paint(a); schedule(); }
    /**
     * The home view gets no visible text; its count is only exposed through the content
     * description for accessibility.
     */
    static void paint(Activity a) { paintCards(a); View b = a.getWindow().getDecorView().findViewWithTag("evi_sales_home"); if (b instanceof TextView) { TextView t = (TextView) b; t.setText(""); t.setTextColor(0xFF8EE2B0); t.setContentDescription("Заявки к отправке: " + green + ". Открыть статистику"); } }
    /**
     * Tag, title and value are chosen by index i in 0..2; only the to-send card gets the highlight
     * flag, and only when green > 0 and no error is set.
     */
    static void paintCards(Activity a) { for (int i = 0; i < 3; i++) { View card = a.getWindow().getDecorView().findViewWithTag(i == 0 ? "evi_pending_card" : (i == 1 ? "evi_sent_card" : "evi_refund_card")); if (card instanceof EviSummaryCard) ((EviSummaryCard) card).bind(i == 0 ? "К отправке" : (i == 1 ? "Отправлено" : "Возвраты"), error.length() > 0 ? "…" : String.valueOf(i == 0 ? green : (i == 1 ? sent : refundCount)), error.length() > 0 ? "" : weights[i].compact(), error.length() > 0 ? error : weights[i].full(), i == 0 && green > 0 && error.length() == 0); } }
    /**
     * Builds fresh totals and assigns the fields only at the end, so the fields are replaced
     * rather than mutated in place during the loop. A record counts as to-send when present and
     * the rules' green test on kind and color passes; it counts as sent (kind 0) or refund (kind
     * 1) only when present and eligible; other kinds are ignored.
     */
    static void refreshTotals(List<JSONObject> all) { EviSalesWeight.Total[] rows = {new EviSalesWeight.Total(), new EviSalesWeight.Total(), new EviSalesWeight.Total()}; int s = 0, r = 0; for (JSONObject rec : all) { if (rec.optBoolean("present") && EviSalesRules.green(rec.optInt("kind"), rec.optInt("color"))) rows[0].add(rec.optString("weight")); if (rec.optBoolean("present") && rec.optBoolean("eligible")) { if (rec.optInt("kind") == 0) { s++; rows[1].add(rec.optString("weight")); } else if (rec.optInt("kind") == 1) { r++; rows[2].add(rec.optString("weight")); } } } sent = s; refundCount = r; weights = rows; }
    /**
     * Formats one record's weight through the same Total used for sums, so single and summed
     * weights read alike.
     */
    static String weightText(JSONObject r) { EviSalesWeight.Total t = new EviSalesWeight.Total(); t.add(r.optString("weight")); return t.full(); }
    /**
     * Forces a sync with the caller's context; failures are logged and never thrown to the caller.
     */
    public static void snapshot(Context source) { try { EviSalesStore.get(source).sync(); } catch (Exception e) { Log.w("EviTradeStats", "Archive before cleanup", e); } }
    /**
     * Russian locale gives its grouping and decimal separators, two decimals and a ruble sign,
     * e.g. 1234.5 prints the thousands group, a comma and 50.
     */
    static String money(double v) { return String.format(new Locale("ru", "RU"), "%,.2f ₽", v); }

    public static void show(final Activity activity) { show(activity, 0); }
    /**
     * Single-element arrays let the anonymous listeners below reach the dialog and views created
     * later in this method.
     */
    public static void show(final Activity activity, final int initialKind) { init(activity);
        final Dialog[] holder = new Dialog[1]; final TextView info[] = new TextView[1];
        final LinearLayout filters[] = new LinearLayout[1], rows[] = new LinearLayout[1];
        Dialog d = EviModernUi.dialog(activity); holder[0] = d; LinearLayout page = EviModernUi.body(activity);
        page.addView(EviModernUi.text(activity, "Заявки и продажи", 21)); EviCoverage.addButton(activity, page); info[0] = EviModernUi.text(activity, "Загрузка…", 13); page.addView(info[0]);
        filters[0] = new LinearLayout(activity); filters[0].setOrientation(LinearLayout.VERTICAL); page.addView(filters[0]);
        ScrollView sc = new ScrollView(activity); rows[0] = new LinearLayout(activity); rows[0].setOrientation(LinearLayout.VERTICAL); sc.addView(rows[0]); page.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The window is sized after show(), capped at 600 dp wide or the screen width minus 16 dp,
        // and 86% of the screen height; the animation style is looked up by name, and 0 means it
        // is absent.
        Button close = EviModernUi.button(activity, "Закрыть"); page.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EviModernUi.dp(activity, 44))); close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { holder[0].dismiss(); } }); d.setContentView(page); d.show(); d.getWindow().setGravity(Gravity.BOTTOM); d.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - EviModernUi.dp(activity, 16), EviModernUi.dp(activity, 600)), (int) (activity.getResources().getDisplayMetrics().heightPixels * .86)); int animation = activity.getResources().getIdentifier("EviSheetAnimation", "style", activity.getPackageName());
        if (animation != 0) d.getWindow().setWindowAnimations(animation);
        // Loads on the worker; the UI part checks the dialog is still showing and the activity
        // alive, since the user may have closed either during the load. A new Panel starts on
        // period 3, the all-time range.
        worker.post(new Runnable() { public void run() { try { green = EviSalesStore.get(context).sync(); final List<JSONObject> all = EviSalesStore.get(context).read(); refreshTotals(all);
            main.post(new Runnable() { public void run() { if (holder[0].isShowing() && !activity.isFinishing()) { paint(activity); Panel panel = new Panel(activity, info[0], filters[0], rows[0], all); panel.kind = initialKind; panel.period = 3; panel.render(); } } });
        } catch (Exception e) { main.post(new Runnable() { public void run() { info[0].setText("Не удалось загрузить статистику. Повторите открытие раздела."); } }); Log.w("EviTradeStats", "Panel", e); } } });
    }

    /**
     * Holds the filter state of one open sheet and rebuilds its filter chips and result rows from
     * the same record list on every change.
     */
    static final class Panel {
        final Activity activity; final TextView info; final LinearLayout filters, rows; final List<JSONObject> data;
        /**
         * kind 0..2 is to send, sent, refunds; period codes are 0 today, 1 last seven days, 2
         * month to date, 3 all, 4 picked range, 5 yesterday; view 0..2 is documents, clients,
         * goods; scope 0 current, 1 history; limit is the number of rows shown.
         */
        int kind = 0, period = 3, view = 0, limit = 60, scope = 0;
        /**
         * Dates are yyyyMMdd strings, so plain string comparison orders them correctly;
         * pendingFrom holds the start date between the two pickers.
         */
        String from = "", to = "", pendingFrom = "";
        Panel(Activity a, TextView i, LinearLayout f, LinearLayout r, List<JSONObject> d) { activity = a; info = i; filters = f; rows = r; data = d; }
        String today() { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()); }
        /**
         * Period 1 goes back six days, so with today it spans seven; period 2 jumps to day 1 of
         * this month; period 5 gives yesterday; any other code leaves today.
         */
        String start() { Calendar c = Calendar.getInstance(); if (period == 1) c.add(Calendar.DATE, -6); if (period == 2) c.set(Calendar.DAY_OF_MONTH, 1); if (period == 5) c.add(Calendar.DATE, -1); return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime()); }
        /**
         * Two-step picker: the first pick stores the start and opens the second; the range is
         * applied only if the end is not before the start. DatePicker months are 0-based, hence m
         * + 1.
         */
        void date(final boolean end) { Calendar c = Calendar.getInstance(); new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() { public void onDateSet(DatePicker p, int y, int m, int d) { String v = String.format(Locale.US, "%04d%02d%02d", y, m + 1, d); if (end) { if (pendingFrom.compareTo(v) > 0) Toast.makeText(activity, "Конец периода раньше начала", Toast.LENGTH_SHORT).show(); else { from = pendingFrom; to = v; period = 4; render(); } } else { pendingFrom = v; date(true); } } }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show(); }
        /**
         * Any chip resets the page size to 60. Period chips map by index to codes 0, 5, 1, 3, 4;
         * the dates chip opens the picker and returns without rendering, so the period changes
         * only after both dates are chosen. Switching scope also resets the period: current gets
         * all, history gets today.
         */
        void choices(final String[] labels, int selected, final int group) { LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); for (int i = 0; i < labels.length; i++) { final TextView b = EviModernUi.text(activity, labels[i], 12); b.setGravity(Gravity.CENTER); b.setPadding(EviModernUi.dp(activity,4),EviModernUi.dp(activity,7),EviModernUi.dp(activity,4),EviModernUi.dp(activity,7)); b.setMinHeight(EviModernUi.dp(activity,40)); b.setBackground(EviModernUi.bg(activity, i == selected ? 0xFF294B65 : 0xFF192D42)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMargins(0, 0, EviModernUi.dp(activity, 3), EviModernUi.dp(activity, 4)); row.addView(b, p); final int value = i; b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { limit = 60; if (group == 0) kind = value; if (group == 1) { if (value == 4) { date(false); return; } /* chip index -> period code */ period = new int[]{0,5,1,3,4}[value]; } if (group == 2) view = value; if (group == 3) { scope = value; period = value == 0 ? 3 : 0; } render(); } }); } filters.addView(row); }
        void card(String title, String meta, int color) { TextView t = EviModernUi.text(activity, title + "\n" + meta, 14); t.setTextColor(color); t.setPadding(EviModernUi.dp(activity,10),EviModernUi.dp(activity,7),EviModernUi.dp(activity,10),EviModernUi.dp(activity,7)); t.setBackground(EviModernUi.bg(activity, 0xFF192D42)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin = EviModernUi.dp(activity, 5); rows.addView(t, p); }
        /**
         * Everything is rebuilt from scratch. Period 3 uses a lower bound that every date passes;
         * period 5 uses yesterday as both ends; others run from start() to today. Period codes 0
         * and 2 both highlight the first chip. Results sort newest date first, then by number
         * ascending; clients are counted by distinct client_id.
         */
        void render() { filters.removeAllViews(); rows.removeAllViews(); choices(new String[]{"Текущие заявки","История"}, scope, 3); choices(new String[]{"К отправке","Отправлено","Возвраты"}, kind, 0); choices(new String[]{"Сегодня","Вчера","7 дней","Всё","Даты"}, period == 5 ? 1 : period == 1 ? 2 : period == 3 ? 3 : period == 4 ? 4 : 0, 1); choices(new String[]{"Документы","Клиенты","Товары"}, view, 2); String a = period == 3 ? "00000000" : period == 4 ? from : start(), b = period == 4 ? to : (period == 5 ? start() : today()); List<JSONObject> result = new ArrayList<>(); EviSalesWeight.Total total = new EviSalesWeight.Total(); double sum = 0; for (JSONObject r : data) if (EviSalesRules.select(kind, scope == 0, r.optBoolean("present"), r.optInt("kind"), r.optInt("color"), r.optBoolean("eligible"), r.optString("date"), period == 3, a, b)) { result.add(r); sum += r.optDouble("sum"); total.add(r.optString("weight")); } java.util.Collections.sort(result, new java.util.Comparator<JSONObject>() { public int compare(JSONObject x, JSONObject y) { int d = y.optString("date").compareTo(x.optString("date")); return d == 0 ? x.optString("number").compareTo(y.optString("number")) : d; } }); java.util.Set<String> buyers = new HashSet<>(); for (JSONObject rec : result) buyers.add(rec.optString("client_id")); String period = this.period == 3 ? (scope == 0 ? "Все текущие документы" : "За всё время") : EviSalesRules.displayDate(a) + " — " + EviSalesRules.displayDate(b); info.setText(period + "\n" + result.size() + " заявок · " + buyers.size() + " клиентов · " + money(sum) + "\n" + total.full() + "\n" + (scope == 0 ? "По рабочему списку. Удалённые документы не учитываются." : "Архив этого телефона. Период по дате документа.") + (kind == 0 ? "\nК отправке — ещё не продажи." : ""));
            if (result.isEmpty()) { card("Нет документов", "За выбранный период", 0xFFA7BCCF); return; }
            // card() always appends, so the row just added is the last child of rows and gets the
            // detail listener.
            if (view == 0) { for (int i = 0; i < Math.min(limit, result.size()); i++) { final JSONObject r = result.get(i); card(r.optString("client"), "№ " + r.optString("number") + " · " + EviSalesRules.displayDate(r.optString("date")) + "\n" + money(r.optDouble("sum")) + "\n" + weightText(r) + "\n" + EviSalesRules.status(r.optInt("state")), kind == 0 ? 0xFF9AE1B6 : 0xFFD9E8F4); rows.getChildAt(rows.getChildCount() - 1).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { detail(activity, r); } }); } if (result.size() > limit) more(); return; }
            // Clients view groups by client_id with v[0] as money and v[1] as document count, the
            // label taken from the last record seen. Goods view keys by id and unit, so one
            // product sold in two units yields two rows; records without lines are skipped.
            Map<String, double[]> sums = new HashMap<>(); Map<String, String> labels = new HashMap<>(); for (JSONObject r : result) { if (view == 1) { String key = r.optString("client_id"); double[] v = sums.get(key); if (v == null) sums.put(key, v = new double[2]); v[0] += r.optDouble("sum"); v[1] += 1; labels.put(key, r.optString("client")); }
            else { JSONArray lines = r.optJSONArray("lines"); if (lines == null) continue; for (int i = 0; i < lines.length(); i++) { JSONObject line = lines.optJSONObject(i); if (line != null) { String key = line.optString("id") + "|" + line.optString("unit"); double[] v = sums.get(key); if (v == null) sums.put(key, v = new double[2]); v[0] += line.optDouble("total"); v[1] += line.optDouble("quantity"); labels.put(key, line.optString("name") + " · " + line.optString("unit")); } } } }
            // Biggest money total first.
            List<String> keys = new ArrayList<>(sums.keySet()); Collections.sort(keys, new Comparator<String>() { public int compare(String a, String b) { return Double.compare(sums.get(b)[0], sums.get(a)[0]); } });
            for (int i = 0; i < Math.min(limit, keys.size()); i++) { String key = keys.get(i); double[] value = sums.get(key); String label = labels.get(key);
                // Goods rows show quantity with three decimals and add money only for the sent
                // kind.
                card(label, view == 1 ? money(value[0]) + " · " + (int) value[1] + " документов" : String.format(new Locale("ru", "RU"), "%.3f", value[1]) + (kind == 1 ? " · " + money(value[0]) : ""), 0xFFD9E8F4); }
            if (keys.size() > limit) more();
            // Only the goods view can get here with no keys, since every matched record yields a
            // client key.
            if (keys.isEmpty()) card("Нет строк товаров", "Сохранённые документы доступны во вкладке «Документы»", 0xFFA7BCCF);
        }
        /**
         * Each press adds 60 rows and rebuilds the panel, e.g. 60 becomes 120.
         */
        void more() { Button more = EviModernUi.button(activity, "Показать ещё"); rows.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, EviModernUi.dp(activity, 44))); more.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { limit += 60; render(); } }); }
    }
    /**
     * Shows one record's lines with quantity to three decimals and unit, adding money only for
     * records of kind 0; the window is 72% of the screen height with the same width cap as the
     * sheet.
     */
    static void detail(Activity activity, JSONObject r) { final Dialog[] holder = new Dialog[1]; Dialog d = EviModernUi.dialog(activity); holder[0] = d; LinearLayout page = EviModernUi.body(activity); page.addView(EviModernUi.text(activity, r.optString("client"), 20)); page.addView(EviModernUi.text(activity, "№ " + r.optString("number") + " · " + EviSalesRules.displayDate(r.optString("date")) + "\n" + EviSalesRules.status(r.optInt("state")) + " · " + money(r.optDouble("sum")) + "\n" + weightText(r), 14)); ScrollView sc = new ScrollView(activity); LinearLayout lines = new LinearLayout(activity); lines.setOrientation(LinearLayout.VERTICAL); sc.addView(lines); JSONArray a = r.optJSONArray("lines"); if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (x != null) lines.addView(EviModernUi.text(activity, x.optString("name") + "\n" + String.format(new Locale("ru","RU"), "%.3f", x.optDouble("quantity")) + " " + x.optString("unit") + (r.optInt("kind") == 0 ? " · " + money(x.optDouble("total")) : ""), 14)); } page.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); Button close = EviModernUi.button(activity, "Закрыть"); page.addView(close); close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { holder[0].dismiss(); } }); d.setContentView(page); d.show(); d.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - EviModernUi.dp(activity, 16), EviModernUi.dp(activity, 600)), (int) (activity.getResources().getDisplayMetrics().heightPixels * .72)); }
}
