/*
 * Scans the source once at construction and records the positions of rows that
 * EviPackagingRules.include accepts. All navigation is then remapped through that index while
 * values are still read from the wrapped cursor. The index is fixed, so count and positions
 * reflect the source as it was at construction.
 */
package ru.albeno.mtrade;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.List;

/** Hides nomenclature rows that do not match the selected packaging tab.
 *  Folders always remain visible. */
public final class EviPackagingCursor extends CursorWrapper {
	private final Cursor raw;
	private final int[] positions;
	/**
	 * Logical position: -1 is before-first and positions.length is after-last.
	 */
	private int position = -1;

	public EviPackagingCursor(Cursor source, int filter) {
		super(source);
		raw = source;
		// The caller's position is saved and restored in finally, so the scan leaves the source
		// where it was, even on an exception.
		int old = source.getPosition();
		List<Integer> keep = new ArrayList<Integer>();
		// If a column is missing, rows are read as non-folders with empty text, so they classify
		// as type 5 and appear only on that tab.
		int folder = source.getColumnIndex("isFolder");
		int name = source.getColumnIndex("descr");
		int unit = source.getColumnIndex("edIzm");
		try {
			for (int i = 0; i < source.getCount(); i++) {
				source.moveToPosition(i);
				boolean isFolder = folder >= 0 && source.getInt(folder) == 1;
				String descr = name >= 0 && !source.isNull(name) ? source.getString(name) : "";
				String unitName = unit >= 0 && !source.isNull(unit) ? source.getString(unit) : "";
				if (EviPackagingRules.include(filter, isFolder, descr, unitName))
					keep.add(i);
			}
		} finally {
			source.moveToPosition(old);
		}
		positions = new int[keep.size()];
		for (int i = 0; i < positions.length; i++)
			positions[i] = keep.get(i);
	}

	@Override
	public int getCount() {
		return positions.length;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean moveToPosition(int pos) {
		// Out-of-range moves park both cursors before-first or after-last and return false, as a
		// standard Cursor does.
		if (pos < 0) {
			position = -1;
			raw.moveToPosition(-1);
			return false;
		}
		if (pos >= positions.length) {
			position = positions.length;
			raw.moveToPosition(raw.getCount());
			return false;
		}
		// If the underlying move fails, the logical position stays unchanged.
		if (raw.moveToPosition(positions[pos])) {
			position = pos;
			return true;
		}
		return false;
	}

	public boolean isAfterLast() {
		// An empty index reports both before-first and after-last.
		return positions.length == 0 || position >= positions.length;
	}

	public boolean isBeforeFirst() {
		return positions.length == 0 || position < 0;
	}

	public boolean isFirst() {
		return positions.length > 0 && position == 0;
	}

	public boolean isLast() {
		return positions.length > 0 && position == positions.length - 1;
	}

	public boolean move(int offset) {
		return moveToPosition(position + offset);
	}

	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	public boolean moveToLast() {
		// With an empty index this becomes moveToPosition(-1) and returns false.
		return moveToPosition(positions.length - 1);
	}

	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}
}
