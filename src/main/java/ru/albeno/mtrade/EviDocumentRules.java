/*
 * Orders document rows for the list-sort modes. TITLES and DETAILS are parallel arrays indexed by
 * mode. positions sorts a copy of the rows and returns their original positions in the new order.
 */
package ru.albeno.mtrade;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class EviDocumentRules {
    public static final String[] TITLES = {"Порядок журнала", "Новые документы сверху",
            "Старые документы сверху", "Клиент · А–Я", "Клиент · Я–А",
            "Сумма · по убыванию", "Сумма · по возрастанию"};
    public static final String[] DETAILS = {"Сохранить прежний порядок списка",
            "По дате документа, от новых к старым", "По дате документа, от старых к новым",
            "Клиенты по алфавиту, новые документы первыми",
            "Клиенты в обратном порядке, новые документы первыми",
            "Сначала документы с наибольшей суммой",
            "Сначала документы с наименьшей суммой"};

    public static final class Row {
        public int position;
        public long id;
        public double amount;
        public String date, name;
        public boolean hasAmount;
        public Row(int position, long id, String date, String name, double amount, boolean hasAmount) {
            this.position = position; this.id = id;
            // Null date and name become empty strings, so the comparators never see null.
            this.date = date == null ? "" : date; this.name = name == null ? "" : name;
            this.amount = amount; this.hasAmount = hasAmount;
        }
    }

    /**
     * Any out-of-range mode falls back to 0, the unchanged journal order.
     */
    public static int safe(int mode) { return mode < 0 || mode >= TITLES.length ? 0 : mode; }

    /** Rows without a date go last; the rest ascending when oldFirst, otherwise descending. */
    static int date(Row a, Row b, boolean oldFirst) {
        // Dates are compared as plain strings.
        boolean emptyA = a.date.length() == 0, emptyB = b.date.length() == 0;
        if (emptyA != emptyB) return emptyA ? 1 : -1;
        return oldFirst ? a.date.compareTo(b.date) : b.date.compareTo(a.date);
    }

    public static int[] positions(List<Row> rows, final int mode) {
        // The input list is never reordered. Mode 0 returns the positions in their input order.
        List<Row> sorted = new ArrayList<>(rows);
        final Collator collator = Collator.getInstance(new Locale("ru", "RU"));
        // At SECONDARY strength, names that differ only in letter case compare as equal, so the
        // date tie-break decides their order.
        collator.setStrength(Collator.SECONDARY);
        if (mode != 0) Collections.sort(sorted, new Comparator<Row>() { @Override public int compare(Row a, Row b) {
            int primary;
            switch(mode) {
                case 1: primary = date(a, b, false); break;
                case 2: primary = date(a, b, true); break;
                case 3: primary = collator.compare(a.name, b.name); break;
                // Only the name order is reversed. Ties still fall through to newest-date-first.
                case 4: primary = -collator.compare(a.name, b.name); break;
                case 5: case 6:
                    // Rows without an amount go last in both amount modes.
                    if (a.hasAmount != b.hasAmount) return a.hasAmount ? -1 : 1;
                    primary = mode == 5 ? Double.compare(b.amount, a.amount) : Double.compare(a.amount, b.amount); break;
                default: primary = 0;
            }
            if (primary != 0) return primary; primary = date(a, b, false);
            // The final tie-break puts the higher id first, so equal rows get a fixed order.
            if (primary != 0) return primary; return Long.compare(b.id, a.id);
        }});
        int[] result = new int[sorted.size()]; for (int i = 0; i < result.length; i++) result[i] = sorted.get(i).position;
        return result;
    }
}
