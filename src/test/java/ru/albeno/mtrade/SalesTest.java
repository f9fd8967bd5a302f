/*
 * Screen and store tests for the sales dashboard. They cover the overdue payments screen with
 * sorting, agreement filter and search, and summary cards that follow journal changes. They also
 * cover the history and coverage sheet, the sales selection rule and the EviSalesStore archive.
 * Dashboard tiles are read through their content descriptions. Their data comes from background
 * work, so checks wait with await instead of a single idle.
 */
package ru.albeno.mtrade;

import android.content.ContentValues;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SalesTest extends HostTest {
    static String described(View v) {
        // String.valueOf turns a missing description into "null" instead of throwing, so await
        // keeps polling until the description appears.
        return String.valueOf(v.getContentDescription());
    }

    @Test public void overduePaymentsSortFilterAndSearch() throws Exception {
        final MainActivity home = home();
        // Waits until the home payments tile reports two clients before opening it.
        await(() -> described(tag(home, "evi_payments_home")).contains("Клиентов: 2"));
        click(tag(home, "evi_overdue_card"));
        final EviPaymentsActivity debts = next(home, EviPaymentsActivity.class);
        View page = debts.findViewById(android.R.id.content);
        // The expected text is built with EviPayments.money, so it follows the app's money format:
        // two clients and 15550 overdue in total.
        await(() -> text(page, "Клиентов: 2 · Просрочено: " + EviPayments.money(15550)) != null);
        tap(page, "А–Я");
        TextView first = text(page, "Магазин «Колос»"), second = text(page, "ООО Ромашка");
        // After the А–Я sort, the Колос row's container sits at or above the Ромашка row's
        // container.
        assertTrue(((View) first.getParent()).getTop() <= ((View) second.getParent()).getTop());
        tap(page, "Договор");
        assertNotNull(text(page, "Договор отсрочки № 3"));
        tap(page, "Все договоры");
        // The agreement picker has a search field; typing отсроч hides Договор поставки № 15.
        EditText query = findEdit(dialog());
        query.setText("отсроч");
        assertNull(text(dialog(), "Договор поставки № 15"));
        tap(dialog(), "Договор отсрочки № 3");
        // With one agreement chosen, the summary counts one client and 2000 overdue and adds a
        // second line with the 15550 total.
        assertNotNull(text(page, "Клиентов: 1 · Просрочено: " + EviPayments.money(2000) + "\nВсего по всем договорам: " + EviPayments.money(15550)));
        // Searching for колос on top of the chosen agreement matches nothing, so the empty message
        // shows.
        findEdit(page).setText("колос");
        assertNotNull(text(page, "По выбранному договору или поиску нет просрочки"));
    }

    /**
     * Every document belongs to C001, with sum 1000, weight 12.5 and docno equal to uid; datedoc
     * is the given day followed by 120000.
     */
    static void document(String uid, int kind, int state, int color, String date) {
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("iddocdef", kind);
        v.put("docno", uid);
        v.put("datedoc", date + "120000");
        v.put("client_id", "C001");
        v.put("client_descr", "ООО Ромашка");
        v.put("sum_doc", 1000);
        v.put("weight_doc", 12.5);
        v.put("state", state);
        v.put("color", color);
        stubs.Host.app().getContentResolver().insert(DataProvider.uri("journal"), v);
    }

    /**
     * The document is inserted after home is open, so the cards must pick up provider changes.
     * Updating it to state 2 with color 0 moves it from the pending card to the sent card and
     * drops pending to 0.
     */
    @Test public void summaryCardsFollowTheJournal() throws Exception {
        final MainActivity home = home();
        document("1", 0, 1, Color.GREEN, "20261215");
        await(() -> described(tag(home, "evi_pending_card")).startsWith("К отправке: 1 документов"));
        ContentValues sent = new ContentValues();
        sent.put("state", 2);
        sent.put("color", 0);
        home.getContentResolver().update(DataProvider.uri("journal"), sent, "uid=?", new String[]{"1"});
        await(() -> described(tag(home, "evi_sent_card")).startsWith("Отправлено: 1 документов"));
        assertTrue(described(tag(home, "evi_pending_card")).startsWith("К отправке: 0 документов"));
    }

    /**
     * Document 7 is accepted and is removed by the closed-orders action before the sheet opens.
     * Current requests then show none, and coverage reads 0 of 4 clients. The История tab with the
     * Всё period still lists document 7, and the coverage tab lists all 4 clients without orders.
     */
    @Test public void historyKeepsADocumentRemovedByCleanupAndCoverageCounts() throws Exception {
        document("7", 0, 3, Color.GRAY, "20261201");
        final MainActivity home = home();
        home.onOptionsItemSelected(home.optionsMenu.findItem(ru.evitrade.app.R.id.action_delete_closed_orders));
        confirm();
        click(tag(home, "evi_sent_card"));
        await(() -> text(dialog(), "Текущие заявки") != null);
        View sheet = dialog();
        assertNotNull(text(sheet, "Нет документов"));
        assertNotNull(text(sheet, "Покрытие: 0 из 4 клиентов"));
        tap(sheet, "История");
        tap(sheet, "Всё");
        assertNotNull(text(sheet, "ООО Ромашка\n№ 7 · 01.12.2026"));
        tap(sheet, "Покрытие");
        assertNotNull(text(dialog(), "Клиенты без заказов · 4"));
    }

    /**
     * Chip 0 accepts state 1 with green but rejects state 2. Chip 2 accepts state 1 but rejects 0.
     * With both bounds set to 20261201, chip 1 accepts that day and rejects 20261202 when the
     * third flag is also true. displayDate converts the compact form to dotted.
     */
    @Test public void salesRulesSelectByChipScopeAndPeriod() {
        assertTrue(EviSalesRules.select(0, true, true, 1, Color.GREEN, false, "20261201", true, "", ""));
        assertFalse(EviSalesRules.select(0, true, true, 2, Color.GREEN, false, "20261201", true, "", ""));
        assertFalse(EviSalesRules.select(0, true, false, 0, Color.GREEN, false, "20261201", true, "", ""));
        assertTrue(EviSalesRules.select(1, false, false, 0, 0, true, "20261201", false, "20261201", "20261201"));
        assertFalse(EviSalesRules.select(1, false, true, 0, 0, true, "20261202", false, "20261201", "20261201"));
        assertFalse(EviSalesRules.select(1, true, true, 0, 0, false, "20261201", true, "", ""));
        assertTrue(EviSalesRules.select(2, true, true, 1, 0, true, "20261201", true, "", ""));
        assertFalse(EviSalesRules.select(2, true, true, 0, 0, true, "20261201", true, "", ""));
        assertEquals("01.12.2026", EviSalesRules.displayDate("20261201"));
    }

    @Test public void archiveMarksPresenceEligibilityAndGreen() throws Exception {
        document("a", 0, 1, Color.GREEN, "20261210");
        document("b", 1, 2, 0, "20261211");
        EviSalesStore store = EviSalesStore.get(stubs.Host.app());
        // Both syncs return 1. After b is deleted from the journal, its record stays in the store
        // with present false and its original date.
        assertEquals(1, store.sync());
        stubs.Host.app().getContentResolver().delete(DataProvider.uri("journal"), "uid=?", new String[]{"b"});
        assertEquals(1, store.sync());
        Map<String, JSONObject> records = new HashMap<>();
        // Records are keyed by their id field, which holds the journal uid; a is present but not
        // eligible, and b is eligible.
        for (JSONObject r : store.read()) records.put(r.getString("id"), r);
        assertTrue(records.get("a").getBoolean("present"));
        assertFalse(records.get("a").getBoolean("eligible"));
        assertFalse(records.get("b").getBoolean("present"));
        assertTrue(records.get("b").getBoolean("eligible"));
        assertEquals("20261211", records.get("b").getString("date"));
    }
}
