/*
 * Reads overdue debts from an external content provider's saldo journal and wires them into an
 * activity's home button and optional card. read sums past and current balances per
 * client/agreement pair, keeps pairs whose summed past balance passes EviOverdueRules.overdue, and
 * sorts them largest past balance first. attach binds click handlers that open
 * EviPaymentsActivity, cancels the earlier notification and alarm, then queues an
 * EviPaymentsLoader on one shared background thread. The other helpers format money, count
 * distinct clients, pick a Russian plural ending and total past balances for display.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EviPayments {
    public static final String PREF = "evi_payment_reminders";
    /**
     * A single-thread executor, so loads from repeated attach calls run one after another rather
     * than in parallel.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * key is "clientId/agreementId"; past and amount are sums over every journal row with that
     * key.
     */
    public static class Row { String key, client, agreement; double past, amount; }

    /**
     * Returns "" for a missing column or a null value, so callers never see null.
     */
    static String val(Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i >= 0 && !c.isNull(i) ? c.getString(i) : "";
    }

    /**
     * Any parse failure, including the "" from val, gives 0, so a blank cell adds nothing; strings
     * such as "NaN" still parse, which read filters out.
     */
    static double number(Cursor c, String name) {
        try { return Double.parseDouble(val(c, name)); } catch (Exception e) { return 0d; }
    }

    /**
     * Throws when the provider returns no cursor, which EviPaymentsLoader routes to its fail path.
     */
    public static List<Row> read(Context context) throws Exception {
        Cursor c = context.getContentResolver().query(
                Uri.parse("content://ru.evitrade.app.data/saldo_extended_journal"),
                new String[]{"client_id", "agreement_id", "client_descr", "agreement_descr", "saldo", "saldo_past"},
                null, null, null);
        if (c == null) throw new Exception("Не удалось прочитать задолженность");
        // Insertion-ordered, so clients with equal past sums and names keep first-seen order after
        // the stable sort.
        Map<String, Row> rows = new LinkedHashMap<>();
        try {
            while (c.moveToNext()) {
                double past = number(c, "saldo_past");
                // A row with a NaN or infinite past balance is dropped whole, saldo included, so
                // it cannot poison the sums.
                if (Double.isInfinite(past) || Double.isNaN(past)) continue;
                String key = val(c, "client_id") + "/" + val(c, "agreement_id");
                Row row = rows.get(key);
                // Client and agreement names come from the first row seen for a key; later rows
                // never change them.
                if (row == null) { row = new Row(); row.key = key; row.client = val(c, "client_descr"); row.agreement = val(c, "agreement_descr"); rows.put(key, row); }
                row.past += past;
                double amount = number(c, "saldo");
                if (!Double.isInfinite(amount) && !Double.isNaN(amount)) row.amount += amount;
            }
        } finally { c.close(); }
        List<Row> result = new ArrayList<>();
        // The overdue check runs on sums, not single rows: rows of 500 and -500 for one key are
        // judged as 0.
        for (Row row : rows.values()) if (EviOverdueRules.overdue(row.past)) result.add(row);
        Collections.sort(result, new Comparator<Row>() {
            public int compare(Row a, Row b) {
                // Comparing b to a gives descending past sums; ties fall back to the client name,
                // ignoring case.
                int d = Double.compare(b.past, a.past);
                return d == 0 ? a.client.compareToIgnoreCase(b.client) : d;
            }
        });
        return result;
    }

    public static String money(double value) {
        // Always Russian formatting: 1234.5 becomes "1 234,50 ₽" with the locale's group separator
        // and a decimal comma.
        return String.format(new Locale("ru", "RU"), "%,.2f ₽", value);
    }

    public static int clientCount(List<Row> rows) {
        Set<String> ids = new HashSet<>();
        // The client id is the text before the first "/", so several agreements of one client
        // count once.
        for (Row row : rows) ids.add(row.key.split("/", 2)[0]);
        return ids.size();
    }

    public static String clientsLabel(int count) {
        // Tails 11 to 14 always take "клиентов": 21 gives "клиент", 3 gives "клиента", 12 and 25
        // give "клиентов".
        int tail = count % 100, last = count % 10;
        String ending = (tail < 11 || tail > 14) && last == 1 ? "клиент"
                : (tail < 11 || tail > 14) && last >= 2 && last <= 4 ? "клиента" : "клиентов";
        return count + " " + ending;
    }

    /**
     * Sums only past balances; the current amount field is never part of the total.
     */
    public static double total(List<Row> rows) {
        double sum = 0;
        for (Row row : rows) sum += row.past;
        return sum;
    }

    /**
     * Does nothing if no view carries the button tag; the card is optional, and any exception is
     * swallowed.
     */
    public static void attach(final Activity activity) {
        try {
            final View button = activity.getWindow().getDecorView().findViewWithTag("evi_payments_home");
            final View card = activity.getWindow().getDecorView().findViewWithTag("evi_overdue_card");
            if (button == null) return;
            View.OnClickListener open = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activity.startActivity(new Intent(activity, EviPaymentsActivity.class));
                }
            };
            button.setOnClickListener(open);
            if (card != null) card.setOnClickListener(open);
            // Cancellation runs before the load is queued, on the calling thread.
            cancelOld(activity);
            // read runs off the UI thread; the loader posts results back itself.
            WORK.execute(new EviPaymentsLoader(activity, button, card));
        } catch (Exception ignored) {}
    }

    /**
     * The notification id and the broadcast request code are both 4161; the PendingIntent must
     * match the scheduled one to cancel the alarm.
     */
    static void cancelOld(Context context) {
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4161);
            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pending = PendingIntent.getBroadcast(context, 4161, new Intent(context, EviPaymentsReceiver.class), flags);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            // Cancels the PendingIntent itself too, not just the alarm that used it.
            pending.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * finish sits in finally, so the receiver's async result is released even if cancellation
     * throws.
     */
    public static void background(Context context, BroadcastReceiver.PendingResult result) {
        try {
            cancelOld(context);
        } finally {
            result.finish();
        }
    }
}
