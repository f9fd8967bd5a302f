/*
 * Screen tests for the order journal, order creation, the equipment panel, document cleanup and
 * messages, plus unit checks of the quantity keypad and two cursor wrappers. The document helper
 * seeds rows straight through the content provider: one journal row and one lines row that share a
 * uid. filter sets the client filter, and numbers reads list order as the concatenated docno
 * values. The tests that seed documents do so before calling home, so the journal's first load
 * already contains them.
 */
package ru.albeno.mtrade;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.evitrade.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersTest extends HostTest {
    /**
     * Every seeded document gets the same datedoc and a client_descr built from the client id.
     * kind goes to iddocdef, while state and color are stored as given, so a test can choose
     * status and colour independently.
     */
    static void document(String uid, int kind, String number, String client, double sum, int state, int color) {
        ContentValues v = new ContentValues();
        v.put("uid", uid);
        v.put("iddocdef", kind);
        v.put("docno", number);
        v.put("datedoc", "20261215100000");
        v.put("client_id", client);
        v.put("client_descr", "Клиент " + client);
        v.put("sum_doc", sum);
        v.put("state", state);
        v.put("color", color);
        Host().getContentResolver().insert(DataProvider.uri("journal"), v);
        ContentValues line = new ContentValues();
        line.put("uid", uid);
        line.put("descr", "товар");
        // The lines row shares the journal row's uid; the cleanup test relies on this to check
        // that lines vanish with their document.
        Host().getContentResolver().insert(DataProvider.uri("lines"), line);
    }

    /**
     * Named like the stub class so the static helpers read as Host(); it returns the stub
     * application.
     */
    static android.content.Context Host() {
        return stubs.Host.app();
    }

    static ListView journal(MainActivity home) {
        return (ListView) home.findViewById(android.R.id.list);
    }

    static void filter(MainActivity home, String id, String name) {
        Bundle args = new Bundle();
        args.putString("client_id", id);
        args.putString("client_descr", name);
        home.F("FilterClient", args);
        // Idles so that work posted by the filter change has run before the caller reads the
        // screen.
        idle();
    }

    static String numbers(ListView list) {
        // Joins docno values with no separator, so "231" means rows 2, 3 and 1 in that order. This
        // is unambiguous only because every seeded number is a single character.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(EviModernUi.value((Cursor) list.getAdapter().getItem(i), "docno"));
        return out.toString();
    }

    /**
     * Insertion order is 1, 2, 3. Sorting by sum descending gives 900, 500, 100, which is "231".
     * Filtering to C001 keeps documents 3 and 1 in that order. Resetting the filter from the
     * filter dialog hides client_filter and brings back all three, still in the chosen sort.
     */
    @Test public void journalRowsColouredByStatusAndSortedByTheChosenMode() {
        document("u1", 0, "1", "C001", 100, 1, Color.GREEN);
        document("u2", 0, "2", "C002", 900, 2, 0);
        document("u3", 1, "3", "C001", 500, 3, Color.GRAY);
        MainActivity home = home();
        ListView list = journal(home);
        assertEquals("123", numbers(list));
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is document 1, stored in state 1 with green.
        assertEquals("К отправке", ((TextView) row.findViewById(R.id.journal_status)).getText().toString());
        // a green (ready) card gets dark ink, the sent one keeps light text
        assertEquals(0xFF000000, ((TextView) row.findViewById(R.id.journal_client)).getCurrentTextColor());
        // getCurrentTextColor returns ARGB, so 0xFF000000 is opaque black and 0xFFFFFFFF is opaque
        // white.
        assertEquals(0xFFFFFFFF, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.journal_client)).getCurrentTextColor());
        click(tag(home, "action_sort_orders"));
        tap(dialog(), "Сумма · по убыванию");
        assertEquals("231", numbers(list));
        // The chosen mode also shows up in the sort action's content description.
        assertEquals("Сортировка документов: Сумма · по убыванию", tag(home, "action_sort_orders").getContentDescription().toString());
        filter(home, "C001", "ООО Ромашка");
        assertEquals("31", numbers(list));
        click(tag(home, "action_data_filter"));
        assertNotNull(text(dialog(), "Клиент: ООО Ромашка"));
        tap(dialog(), "Сбросить отбор");
        assertEquals(View.GONE, home.findViewById(R.id.client_filter).getVisibility());
        assertEquals("231", numbers(list));
    }

    /**
     * Walks the full create flow. The create dialog opens the catalog for a result, the test picks
     * a folder and then an item, and the item opens the quantity screen for a result. Keys 1 then
     * 2 give 12, so the saved totals 852 and 10.2 mean 852 / 12 = 71 and 10.2 / 12 = 0.85 per
     * unit.
     */
    @Test public void anOrderIsCreatedThroughCatalogAndQuantity() {
        MainActivity home = home();
        filter(home, "C003", "Магазин «Колос»");
        click(tag(home, "create"));
        tap(dialog(), "Заказ");
        // Robolectric does not deliver activity results by itself, so the test builds each started
        // activity and hands results back with receiveResult.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        NomenclatureActivity goods = Robolectric.buildActivity(NomenclatureActivity.class, pick).setup().get();
        idle();
        ListView list = goods.findViewById(R.id.lvNomenclature);
        row(list, "Пиво", false);
        // pick mode lists goods in stock only
        assertFalse(rows(list).contains("Пиво Светлое 1,5 ПЭТ"));
        row(list, "Пиво Светлое 0,5 стекло", false);
        Intent ask = shadowOf(goods).getNextStartedActivityForResult().intent;
        QuantityActivity quantity = Robolectric.buildActivity(QuantityActivity.class, ask).setup().get();
        // OK with nothing typed is refused with a toast, and the same screen then takes the
        // digits.
        click(quantity.findViewById(R.id.quantity_ok));
        assertEquals("Укажите количество больше нуля", ShadowToast.getTextOfLatestToast());
        click(quantity.findViewById(R.id.button_digit_1));
        click(quantity.findViewById(R.id.button_digit_2));
        click(quantity.findViewById(R.id.quantity_ok));
        ShadowActivity asked = shadowOf(quantity);
        // The quantity result goes to the catalog, which must then be finishing; the catalog's own
        // result goes on to home.
        shadowOf(goods).receiveResult(ask, asked.getResultCode(), asked.getResultIntent());
        assertTrue(goods.isFinishing());
        shadowOf(home).receiveResult(pick, shadowOf(goods).getResultCode(), shadowOf(goods).getResultIntent());
        idle();
        // No selection is needed: no journal rows were seeded, so the first row is the new order.
        Cursor saved = home.getContentResolver().query(DataProvider.uri("journal"), null, null, null, null);
        assertTrue(saved.moveToFirst());
        assertEquals("C003", EviModernUi.value(saved, "client_id"));
        assertEquals(852.0, saved.getDouble(saved.getColumnIndex("sum_doc")), 0.001);
        assertEquals(10.2, saved.getDouble(saved.getColumnIndex("weight_doc")), 0.001);
        // A new order is stored with state 1 and Color.GREEN, the same pair the journal test seeds
        // for a document awaiting sending.
        assertEquals(Color.GREEN, saved.getInt(saved.getColumnIndex("color")));
        assertEquals(1, saved.getInt(saved.getColumnIndex("state")));
        // The first eight characters of datedoc must equal today's work date with its dots
        // removed.
        assertEquals(EviWorkDate.today().replace(".", ""), EviModernUi.value(saved, "datedoc").substring(0, 8));
        Cursor line = home.getContentResolver().query(DataProvider.uri("lines"), null, "uid=?", new String[]{EviModernUi.value(saved, "uid")}, null);
        assertTrue(line.moveToFirst());
        assertEquals("P002", EviModernUi.value(line, "nomenclature_id"));
        assertEquals(12, line.getDouble(line.getColumnIndex("quantity")), 0);
        saved.close();
        line.close();
        // The journal list already shows the new order as its only row.
        assertEquals(1, journal(home).getAdapter().getCount());
    }

    /**
     * The panel stays hidden until a client is chosen. C001 has 4 items, and that count appears in
     * both the header and the show-all link. C004 has none, so the count disappears from the
     * header and the empty text shows; returning to C001 hides the empty text again.
     */
    @Test public void equipmentPanelCountsTheClientsRests() {
        MainActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.equipment_panel).getVisibility());
        filter(home, "C001", "ООО Ромашка");
        assertEquals("Оборудование · 4", ((TextView) home.findViewById(R.id.textViewEquipmentHeader)).getText().toString());
        assertNotNull(text(home.findViewById(R.id.equipment_panel), "Показать весь список · 4"));
        filter(home, "C004", "Кафе «Волга»");
        assertEquals("Оборудование", ((TextView) home.findViewById(R.id.textViewEquipmentHeader)).getText().toString());
        assertEquals("Нет оборудования", ((TextView) home.findViewById(R.id.empty_equipment_rests)).getText().toString());
        filter(home, "C001", "ООО Ромашка");
        assertEquals(View.GONE, home.findViewById(R.id.empty_equipment_rests).getVisibility());
    }

    /**
     * Seeds two accepted documents (state 3, gray) of kinds 0 and 1 and one sent document of kind
     * 0. The accepted-orders action removes only document 1 and its lines row. The
     * closed-documents action then removes 3, leaving the sent 2.
     */
    @Test public void cleanupDeletesOnlyAcceptedDocumentsOfTheChosenKind() {
        document("u1", 0, "1", "C001", 100, 3, Color.GRAY);
        document("u2", 0, "2", "C001", 100, 2, 0);
        document("u3", 1, "3", "C001", 100, 3, Color.GRAY);
        MainActivity home = home();
        click(tag(home, "settings"));
        tap(dialog(), "Обработанные документы");
        tap(dialog(), "Удалить принятые заказы");
        confirm();
        assertEquals("23", numbers(journal(home)));
        Cursor lines = home.getContentResolver().query(DataProvider.uri("lines"), null, "uid=?", new String[]{"u1"}, null);
        assertEquals(0, lines.getCount());
        lines.close();
        // The second cleanup is triggered through the options menu item directly instead of the
        // settings dialog.
        home.onOptionsItemSelected(home.optionsMenu.findItem(R.id.action_delete_closed_documents));
        confirm();
        assertEquals("2", numbers(journal(home)));
    }

    /**
     * The office data holds three messages. Opening the type 1 message starts ImageActivity with
     * an image_file ending in photos/shelf.jpg. Deleting read messages then leaves one row, so two
     * of the three count as read by that point.
     */
    @Test public void messagesOpenPhotosMarkReadAndDeleteRead() throws Exception {
        MainActivity home = home();
        click(home.findViewById(R.id.nav_messages));
        ListView messages = home.findViewById(R.id.messages);
        assertEquals(3, messages.getAdapter().getCount());
        int photo = -1;
        // The photo row is found by its type column, not by position, so the order of the messages
        // does not matter.
        for (int i = 0; i < 3; i++) if (EviModernUi.value((Cursor) messages.getAdapter().getItem(i), "type").equals("1")) photo = i;
        messages.performItemClick(null, photo, 0);
        idle();
        Intent image = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("image_file").endsWith("photos/shelf.jpg"));
        click(tag(home, "action_delete_readed_messages"));
        confirm();
        assertEquals(1, messages.getAdapter().getCount());
    }

    /**
     * Trace of the keys: leading zeros collapse, so 0, 0, 5 gives 5. The second point is ignored,
     * and 2 makes 5.2. x and the two-character 12 change nothing. C clears, and a point on the
     * cleared field gives "0.". Backspace turns "0." into "0" and a second backspace keeps "0", so
     * the field never empties.
     */
    @Test public void quantityKeys() {
        QuantityActivity screen = Robolectric.buildActivity(QuantityActivity.class, new Intent()).setup().get();
        NumericInputFragment input = screen.input;
        EditText field = input.quantityField;
        for (String key : new String[]{"0", "0", "5", ".", ".", "2", "x", "12"}) screen.onKeyPressed(key);
        assertEquals("5.2", field.getText().toString());
        screen.onKeyPressed("C");
        screen.onKeyPressed(".");
        assertEquals("0.", field.getText().toString());
        View back = screen.findViewById(R.id.buttonQuantityBack);
        click(back);
        click(back);
        assertEquals("0", field.getText().toString());
        // setValue followed by getValue returns 7.6 exactly.
        input.setValue(7.6);
        assertEquals(7.6, input.getValue(), 0);
    }

    /**
     * EviMappedCursor shows source rows through an index map: {3, 1} exposes d then b, with a
     * count of 2. It starts before the first row, and move(1) steps relative to the current row.
     * Stepping past the end sets after-last, and moveToPrevious comes back to b. An empty map
     * cannot move to its first row.
     */
    @Test public void mappedCursorMoves() {
        MatrixCursor source = new MatrixCursor(new String[]{"v"});
        for (String v : new String[]{"a", "b", "c", "d"}) source.addRow(new Object[]{v});
        EviMappedCursor mapped = new EviMappedCursor(source, new int[]{3, 1});
        assertEquals(2, mapped.getCount());
        assertTrue(mapped.isBeforeFirst());
        assertTrue(mapped.moveToNext());
        assertEquals("d", mapped.getString(0));
        assertTrue(mapped.isFirst());
        assertTrue(mapped.move(1));
        assertEquals("b", mapped.getString(0));
        assertTrue(mapped.isLast());
        assertFalse(mapped.moveToNext());
        assertTrue(mapped.isAfterLast());
        assertTrue(mapped.moveToPrevious());
        assertEquals("b", mapped.getString(0));
        assertTrue(mapped.moveToFirst());
        assertEquals("d", mapped.getString(0));
        assertFalse(new EviMappedCursor(source, new int[0]).moveToFirst());
        // Over A, B (folder), C, D (folder) the catalog cursor yields BDAC: folders first, and
        // each group keeps its source order.
        EviCatalogCursor catalog = new EviCatalogCursor(catalogRows());
        StringBuilder order = new StringBuilder();
        while (catalog.moveToNext()) order.append(catalog.getString(0));
        assertEquals("BDAC", order.toString());
    }

    static MatrixCursor catalogRows() {
        MatrixCursor rows = new MatrixCursor(new String[]{"descr", "isFolder"});
        rows.addRow(new Object[]{"A", 0});
        rows.addRow(new Object[]{"B", 1});
        rows.addRow(new Object[]{"C", 0});
        rows.addRow(new Object[]{"D", 1});
        return rows;
    }
}
