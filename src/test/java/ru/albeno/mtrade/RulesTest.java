/*
 * Unit tests of the static rule classes, run under Robolectric because some of them need Android's
 * SQLite and Parcel. Each test feeds a small table of inputs covering ties, blanks, nulls and
 * out-of-range values. The rules covered are packaging types, document and payment sorting,
 * agreement grouping, payment day counts, folder parents, goods selections on an in-memory
 * database, status colours, voice phrases, the docs indicator, work date rolling and enum codes.
 */
package ru.albeno.mtrade;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The first commit's rules, each with the branches the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Expected types: the ж/б-and-кеге name gives 2, банка 1, Стекло 3, ПЭТ 4, and a name with
     * none of these 5. For a name without a keyword, the unit is consulted, so кега in the unit
     * gives 2. A null name and unit fall to 5. For include with type 3 and a plain name, the
     * result follows the boolean argument.
     */
    @Test public void packagingTypesFromNameAndUnit() {
        assertEquals(2, EviPackagingRules.type("Пиво в ж/б и кеге", ""));
        assertEquals(1, EviPackagingRules.type("Лимонад 0,33 банка", ""));
        assertEquals(3, EviPackagingRules.type("Пиво 0,5 Стекло", ""));
        assertEquals(4, EviPackagingRules.type("Вода ПЭТ 1,5", ""));
        assertEquals(5, EviPackagingRules.type("Петрушка", ""));
        assertEquals(2, EviPackagingRules.type("Пиво разливное", "кега 30 л"));
        assertEquals(5, EviPackagingRules.type(null, null));
        assertTrue(EviPackagingRules.include(3, true, "Чипсы", ""));
        assertFalse(EviPackagingRules.include(3, false, "Чипсы", ""));
    }

    static EviDocumentRules.Row doc(int position, long id, String date, String name, double amount, boolean ok) {
        // The arguments go in constructor order: list position, id, date, name, amount and the ok
        // flag.
        return new EviDocumentRules.Row(position, id, date, name, amount, ok);
    }

    /**
     * positions returns the original positions in display order for each mode, and mode 0 is the
     * identity. The data holds ties on purpose: two equal dates, one empty date, names differing
     * only by case, a zero amount and one false flag. safe turns the out-of-range mode 7 into 0.
     */
    @Test public void documentSortModes() {
        List<EviDocumentRules.Row> rows = Arrays.asList(doc(0, 1, "20261201", "Борис", 50, true),
                doc(1, 2, "", "анна", 10, true), doc(2, 3, "20261205", "Анна", 0, false), doc(3, 4, "20261201", "Вера", 90, true));
        assertArrayEquals(new int[]{0, 1, 2, 3}, EviDocumentRules.positions(rows, 0));
        assertArrayEquals(new int[]{2, 3, 0, 1}, EviDocumentRules.positions(rows, 1));
        assertArrayEquals(new int[]{3, 0, 2, 1}, EviDocumentRules.positions(rows, 2));
        assertArrayEquals(new int[]{2, 1, 0, 3}, EviDocumentRules.positions(rows, 3));
        assertArrayEquals(new int[]{3, 0, 2, 1}, EviDocumentRules.positions(rows, 4));
        assertArrayEquals(new int[]{3, 0, 1, 2}, EviDocumentRules.positions(rows, 5));
        assertArrayEquals(new int[]{1, 0, 3, 2}, EviDocumentRules.positions(rows, 6));
        assertEquals(0, EviDocumentRules.safe(7));
    }

    @Test public void paymentSortModes() {
        // Борис and Анна share a past amount of 5, so modes 0 and 3 differ only in how that tie
        // falls.
        final String[][] data = {{"k1", "Борис", "Б", "5"}, {"k2", "Анна", "В", "5"}, {"k3", "Вера", "А", "9"}};
        EviPaymentSort.Values<String[]> values = new EviPaymentSort.Values<String[]>() {
            public String key(String[] v) { return v[0]; }
            public String name(String[] v) { return v[1]; }
            public String agreement(String[] v) { return v[2]; }
            public double past(String[] v) { return Double.parseDouble(v[3]); }
        };
        String[] expected = {"Вера Анна Борис", "Анна Борис Вера", "Вера Борис Анна", "Вера Борис Анна"};
        for (int mode = 0; mode < 4; mode++) {
            // Each mode sorts a fresh ArrayList. sort reorders in place, Arrays.asList is
            // fixed-size, and one mode's result must not become the next mode's input.
            List<String[]> rows = new ArrayList<>(Arrays.asList(data));
            EviPaymentSort.sort(rows, mode, values);
            StringBuilder names = new StringBuilder();
            for (String[] row : rows) names.append(names.length() > 0 ? " " : "").append(row[1]);
            assertEquals("mode " + mode, expected[mode], names.toString());
        }
        // Mode 4 is out of range, so safe gives 0.
        assertEquals(0, EviPaymentSort.safe(4));
    }

    /**
     * label turns a blank name into Договор не указан. matches ignores case and surrounding
     * spaces, and an empty selection matches any agreement. names keeps the first spelling for
     * each case-insensitive key and merges null and empty into the not-specified label.
     */
    @Test public void agreementsGroupByKey() {
        assertEquals("Договор не указан", EviAgreementRules.label("  "));
        assertTrue(EviAgreementRules.matches("договор № 1", " Договор № 1 "));
        assertTrue(EviAgreementRules.matches("", "любой"));
        assertFalse(EviAgreementRules.matches("договор № 2", "Договор № 1"));
        assertEquals(Arrays.asList("Б-договор", "Договор не указан"), EviAgreementRules.names(Arrays.asList("Б-договор", null, "б-ДОГОВОР", "")));
    }

    /**
     * day accepts the compact, dotted-with-time and compact-with-time forms and gives the same
     * count, 20436, for one calendar day. It returns null for month 13 and for the 1999 date. due
     * adds the term, 20436 + 30 = 20466, and returns null for a 3651-day term; format turns 20436
     * back into dotted form.
     */
    @Test public void paymentDates() {
        assertEquals(Long.valueOf(20436), EviPaymentDates.day("20251214"));
        assertEquals(Long.valueOf(20436), EviPaymentDates.day("14.12.2025 10:00:00"));
        assertEquals(Long.valueOf(20436), EviPaymentDates.day("20251214235959"));
        assertNull(EviPaymentDates.day("2025-13-01"));
        assertNull(EviPaymentDates.day("01.01.1999"));
        assertEquals(Long.valueOf(20466), EviPaymentDates.due("2025-12-14", 30));
        assertNull(EviPaymentDates.due("2025-12-14", 3651));
        assertEquals("14.12.2025", EviPaymentDates.format(20436));
    }

    /**
     * root is true for 0000-00|0 and false for G01. parent returns the index whose id equals the
     * row's parent: row 2's parent G01 gives 1, and row 0 gives -1. Row 3, which is its own
     * parent, gives 0. An unknown parent X gives 2, the index of the row with id "0".
     */
    @Test public void folderNavigation() {
        assertTrue(EviFolderNavigationRules.root("0000-00|0"));
        assertFalse(EviFolderNavigationRules.root("G01"));
        String[] ids = {null, "G01", "G03", "G09"}, parents = {null, null, "G01", "G09"};
        assertEquals(1, EviFolderNavigationRules.parent(ids, parents, 2));
        assertEquals(0, EviFolderNavigationRules.parent(ids, parents, 3));
        assertEquals(-1, EviFolderNavigationRules.parent(ids, parents, 0));
        assertEquals(2, EviFolderNavigationRules.parent(new String[]{"G01", "G02", "0"}, new String[]{null, "X", null}, 1));
    }

    /**
     * Uses an in-memory database. Root selection keeps folder F1, the folder with a null id and
     * orphan B, whose parent ZZ does not exist; C, with isFolder 3, is left out. Child selection
     * for F1 gives A and D. The stock clause is appended by plain concatenation, so it carries its
     * own joining operator; it drops A, which has 0 stock.
     */
    @Test public void goodsSelectionsOnSqlite() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE nomenclature(id TEXT, parent_id TEXT, isFolder INTEGER, descr TEXT, nom_quantity REAL)");
        db.execSQL("INSERT INTO nomenclature VALUES('F1',NULL,1,'папка',0),(NULL,NULL,1,'без id',0),('A','F1',0,'в папке',0),"
                + "('B','ZZ',0,'сирота',5),('C',NULL,3,'скрыт',1),('D','F1',0,'есть',2)");
        assertEquals("F1 null B", ids(db, EviGoodsFolderRules.rootSelection(), null));
        assertEquals("A D", ids(db, EviGoodsFolderRules.childSelection(), "F1"));
        assertEquals("D", ids(db, EviGoodsFolderRules.childSelection() + EviGoodsFolderRules.stockSelection(), "F1"));
        db.close();
    }

    static String ids(SQLiteDatabase db, String selection, String arg) {
        // Ordering by rowid returns rows in insertion order. A null id is appended as the text
        // null.
        Cursor c = db.query("nomenclature", new String[]{"id"}, selection, arg == null ? null : new String[]{arg}, null, null, "rowid");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) out.append(out.length() > 0 ? " " : "").append(c.getString(0));
        c.close();
        return out.toString();
    }

    @Test public void statusPaletteAndOverdue() {
        // A status colour with zero alpha leaves the background 0xFF123456 unchanged. Opaque red
        // over black gives 0xFF8E0000. Yellow over black is checked only on alpha and red through
        // the 0xFFFF0000 mask, and expects red 0x47.
        assertEquals(0xFF123456, EviStatusPalette.fill(0x00FF0000, 0xFF123456));
        assertEquals(0xFF470000, EviStatusPalette.fill(0xFFFFFF00, 0xFF000000) & 0xFFFF0000);
        assertEquals(0xFF8E0000, EviStatusPalette.fill(0xFFFF0000, 0xFF000000));
        // ink gives black on white and white on the dark 0xFF203040.
        assertEquals(0xFF000000, EviStatusPalette.ink(0xFFFFFFFF));
        assertEquals(0xFFFFFFFF, EviStatusPalette.ink(0xFF203040));
        // overdue is true for 0.01 and false for 0, NaN and positive infinity.
        assertTrue(EviOverdueRules.overdue(0.01));
        assertFalse(EviOverdueRules.overdue(0));
        assertFalse(EviOverdueRules.overdue(Double.NaN));
        assertFalse(EviOverdueRules.overdue(Double.POSITIVE_INFINITY));
    }

    @Test public void voicePhraseAndDocsIndicator() {
        // first skips null and blank phrases, trims the next one and collapses its inner
        // whitespace to single spaces. A null list gives "", and a 300-character phrase is cut to
        // 256.
        assertEquals("пиво светлое", EviVoiceRules.first(Arrays.asList(null, " \t", "  пиво \n светлое ")));
        assertEquals("", EviVoiceRules.first(null));
        assertEquals(256, EviVoiceRules.first(Arrays.asList(new String(new char[300]).replace('\0', 'я'))).length());
        // summarize reduces a set of statuses with two parallel count arrays to one label and
        // count. A set that includes needs_revision gives revision. Approved, accepted and draft
        // give approved with count 1, and draft alone gives normal.
        EviDocsIndicator.Result r = EviDocsIndicator.summarize(new String[]{"legal_review", "needs_revision", "queued", "approved"},
                new long[]{0, 0, 0, 5}, new long[]{0, 0, 0, 9});
        assertEquals("revision", r.status);
        assertEquals(1, r.count);
        r = EviDocsIndicator.summarize(new String[]{"approved", "accepted", "draft"}, new long[]{5, 5, 5}, new long[]{4, 5, 0});
        assertEquals("approved", r.status);
        assertEquals(1, r.count);
        assertEquals("normal", EviDocsIndicator.summarize(new String[]{"draft"}, new long[1], new long[1]).status);
    }

    /**
     * With a null second argument, a work date on or after the third argument is kept, and an
     * earlier one moves up to the third. An earlier date equal to the second argument is kept. An
     * empty second argument brings even a later date back to the third. A null first argument
     * gives null.
     */
    @Test public void workDateNext() {
        assertEquals("2026.12.16", EviWorkDate.next("2026.12.16", null, "2026.12.16"));
        assertEquals("2026.11.01", EviWorkDate.next("2026.11.01", "2026.11.01", "2026.12.16"));
        assertEquals("2026.12.20", EviWorkDate.next("2026.12.20", null, "2026.12.16"));
        assertEquals("2026.12.16", EviWorkDate.next("2026.12.20", "", "2026.12.16"));
        assertEquals("2026.12.16", EviWorkDate.next("2026.11.01", null, "2026.12.16"));
        assertNull(EviWorkDate.next(null, null, "2026.12.16"));
    }

    @Test public void enumCodesAndParcels() {
        // fromCode returns null for codes with no constant, here 0 and -1.
        assertEquals(E_TRADE_TYPE.E_TRADE_TYPE_NAL, E_TRADE_TYPE.fromCode(1));
        assertNull(E_TRADE_TYPE.fromCode(0));
        assertEquals(E_MESSAGE_TYPES.E_MESSAGE_TYPE_MESSAGE, E_MESSAGE_TYPES.fromCode(9));
        assertNull(E_MESSAGE_TYPES.fromCode(-1));
        Parcel parcel = Parcel.obtain();
        E_TRADE_TYPE.E_TRADE_TYPE_ROZN.writeToParcel(parcel, 0);
        E_MESSAGE_TYPES.E_MESSAGE_TYPE_PHOTO.writeToParcel(parcel, 0);
        // Both values are read back in the order they were written, after rewinding the parcel to
        // position 0.
        parcel.setDataPosition(0);
        assertEquals(E_TRADE_TYPE.E_TRADE_TYPE_ROZN, E_TRADE_TYPE.CREATOR.createFromParcel(parcel));
        assertEquals(E_MESSAGE_TYPES.E_MESSAGE_TYPE_PHOTO, E_MESSAGE_TYPES.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
