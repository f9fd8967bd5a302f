package ru.albeno.mtrade;

import android.graphics.Color;

/** Which archived documents each statistics chip counts, and their display texts. */
public final class EviSalesRules {
    static final String[] STATES = {"Черновик", "К отправке", "Отправлен", "Принят"};

    /** An order or a refund marked ready to send (green). */
    public static boolean green(int kind, int color) {
        return (kind == 0 || kind == 1) && color == Color.GREEN;
    }

    /**
     * Panel kind 0 takes green documents, 1 sent (eligible) orders, 2 eligible refunds. The current
     * scope needs the document still in the journal; dates are yyyyMMdd strings within from..to
     * unless all.
     */
    public static boolean select(int panelKind, boolean current, boolean present, int kind, int color,
                                 boolean eligible, String date, boolean all, String from, String to) {
        if (current && !present) return false;
        if (!all && (date.compareTo(from) < 0 || date.compareTo(to) > 0)) return false;
        return panelKind == 0 ? green(kind, color) : eligible && kind == panelKind - 1;
    }

    /** yyyyMMdd to dd.MM.yyyy; anything shorter is shown as it is. */
    public static String displayDate(String date) {
        return date.length() < 8 ? date : date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4);
    }

    public static String status(int state) {
        return state >= 0 && state < STATES.length ? STATES[state] : "";
    }
}
