/*
 * Wraps a cursor and shows its rows in a given order: this cursor keeps its own position and moves
 * the source to positions[pos]. Every relative move goes through moveToPosition. Column values are
 * read from the wrapped cursor at whatever row it is on.
 */
package ru.albeno.mtrade;

import android.database.Cursor;
import android.database.CursorWrapper;

/** Shows the source rows in the given order: row i of this cursor is source row positions[i]. */
public class EviMappedCursor extends CursorWrapper {
    private final Cursor source;
    private final int[] positions;
    /**
     * -1 means before the first row, as on a fresh Cursor.
     */
    private int position = -1;

    public EviMappedCursor(Cursor source, int[] positions) {
        super(source);
        this.source = source;
        this.positions = positions;
    }

    @Override public int getCount() { return positions.length; }
    @Override public int getPosition() { return position; }

    @Override public boolean moveToPosition(int pos) {
        if (pos < 0 || pos >= positions.length) {
            // An out-of-range move parks both this cursor and the source before the first row or
            // after the last, as the Cursor contract requires.
            position = pos < 0 ? -1 : positions.length;
            source.moveToPosition(pos < 0 ? -1 : source.getCount());
            return false;
        }
        // With positions {2, 0}, moveToPosition(1) moves the source to row 0. If the source cannot
        // reach the mapped row, this returns false and leaves position unchanged.
        if (!source.moveToPosition(positions[pos])) return false;
        position = pos;
        return true;
    }

    @Override public boolean move(int offset) { return moveToPosition(position + offset); }
    @Override public boolean moveToFirst() { return moveToPosition(0); }
    @Override public boolean moveToLast() { return moveToPosition(positions.length - 1); }
    @Override public boolean moveToNext() { return moveToPosition(position + 1); }
    @Override public boolean moveToPrevious() { return moveToPosition(position - 1); }
    @Override public boolean isFirst() { return positions.length > 0 && position == 0; }
    @Override public boolean isLast() { return positions.length > 0 && position == positions.length - 1; }
    /**
     * An empty cursor counts as both before first and after last.
     */
    @Override public boolean isBeforeFirst() { return positions.length == 0 || position < 0; }
    @Override public boolean isAfterLast() { return positions.length == 0 || position >= positions.length; }
}
