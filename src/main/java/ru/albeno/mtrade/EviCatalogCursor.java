package ru.albeno.mtrade;

import android.database.Cursor;

/** The folder view of a catalog cursor: its folders first, then its goods, each in source order. */
public class EviCatalogCursor extends EviMappedCursor {
    public EviCatalogCursor(Cursor source) {
        super(source, order(source));
    }

    static int[] order(Cursor source) {
        int[] result = new int[source.getCount()];
        int saved = source.getPosition(), next = 0;
        try {
            for (int pass = 1; pass >= 0; pass--)
                for (int i = 0; source.moveToPosition(i); i++)
                    if ("1".equals(EviLocal.value(source, "isFolder")) == (pass == 1)) result[next++] = i;
        } finally {
            source.moveToPosition(saved);
        }
        return result;
    }
}
