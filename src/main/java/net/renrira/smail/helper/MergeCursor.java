/*
 * The constructor takes the column names from the first non-null cursor and appends an "_id"
 * column when none exists. buildOrder then works out, once, the merged order as two parallel
 * arrays. onMove turns each merged position into a source cursor and a row within it, and the
 * getters read from that cursor. Observers are registered on every source, and requery rebuilds
 * the order after the sources requery.
 */
package net.renrira.smail.helper;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Merges cursors that are each sorted the same way into one list sorted by the comparator (null
 * cursors are skipped). The "_id" column is made unique across the cursors: the index of the
 * source cursor goes into the high bits of the source row's id. Closing it leaves the cursors open:
 * their loaders own and close them, while a newer merge may still read them.
 */
public class MergeCursor extends AbstractCursor {
    /**
     * 48 bits leave source ids up to 2^48 - 1 clear of the cursor index; e.g. cursor 2 with row id
     * 7 gives 2<<48 + 7 = 562949953421319.
     */
    private static final int CURSOR_INDEX_SHIFT = 48;

    private final Cursor[] cursors;
    private final Comparator<Cursor> comparator;
    private final String[] columnNames;
    private final int idColumn;
    /**
     * Entry n of rowCursor and rowPosition names the source cursor and the position in it that
     * merged row n comes from.
     */
    private int[] rowCursor;
    private int[] rowPosition;
    private Cursor activeCursor;
    private int activeIndex;

    public MergeCursor(Cursor[] cursors, Comparator<Cursor> comparator) {
        this.cursors = cursors;
        this.comparator = comparator;
        String[] names = new String[0];
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                names = cursor.getColumnNames();
                break;
            }
        }
        // With every cursor null the names stay empty, so "_id" alone is appended, at index 0.
        int id = Arrays.asList(names).indexOf("_id");
        if (id < 0) {
            id = names.length;
            names = Arrays.copyOf(names, names.length + 1);
            names[id] = "_id";
        }
        columnNames = names;
        idColumn = id;
        buildOrder();
    }

    /** Walks all cursors once, always taking the smallest current row next. */
    private void buildOrder() {
        // Closed cursors are left out of the count because the loop below skips them too, so every
        // slot gets exactly one row.
        int total = 0;
        for (Cursor cursor : cursors) {
            if (cursor != null && !cursor.isClosed()) {
                total += cursor.getCount();
                cursor.moveToFirst();
            }
        }
        rowCursor = new int[total];
        rowPosition = new int[total];
        for (int row = 0; row < total; row++) {
            int smallest = -1;
            for (int i = 0; i < cursors.length; i++) {
                Cursor cursor = cursors[i];
                if (cursor == null || cursor.isClosed() || cursor.isAfterLast()) {
                    continue;
                }
                // Only a strictly smaller result replaces the pick, so on ties the earlier cursor
                // wins; e.g. with larger dates sorting first, rows dated 9 and 5 put the 9 first.
                if (smallest == -1 || comparator.compare(cursor, cursors[smallest]) < 0) {
                    smallest = i;
                }
            }
            rowCursor[row] = smallest;
            rowPosition[row] = cursors[smallest].getPosition();
            // Only the chosen cursor advances, so the others still sit on their next candidate
            // row; the sources end up moved, which is why onMove repositions before every read.
            cursors[smallest].moveToNext();
        }
        // No source is active until the first move picks one.
        activeCursor = null;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor calls onMove only for positions from 0 to getCount() - 1, so both arrays
        // can be indexed directly.
        activeIndex = rowCursor[newPosition];
        activeCursor = cursors[activeIndex];
        return activeCursor.moveToPosition(rowPosition[newPosition]);
    }

    @Override
    public int getCount() {
        return rowCursor.length;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    private long getSourceId() {
        // A source without "_id" gives its column 0 as the id.
        int sourceId = activeCursor.getColumnIndex("_id");
        return activeCursor.getLong(sourceId >= 0 ? sourceId : 0);
    }

    @Override
    public long getLong(int column) {
        if (column == idColumn) {
            // The source index is shifted into the high bits and added, so equal row ids from two
            // sources stay distinct.
            return ((long) activeIndex << CURSOR_INDEX_SHIFT) + getSourceId();
        }
        return activeCursor.getLong(column);
    }

    @Override
    public String getString(int column) {
        if (column == idColumn) {
            // Built from getLong so that text and number reads of "_id" give the same value.
            return Long.toString(getLong(column));
        }
        return activeCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return activeCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return activeCursor.getInt(column);
    }

    @Override
    public float getFloat(int column) {
        return activeCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return activeCursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return activeCursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        // The merged id is always computed, so it is an integer and never null.
        if (column == idColumn) {
            return FIELD_TYPE_INTEGER;
        }
        return activeCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        if (column == idColumn) {
            return false;
        }
        return activeCursor.isNull(column);
    }

    @Override
    public void deactivate() {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.deactivate();
            }
        }
        super.deactivate();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Registering on each source lets one observer hear a change in any of them.
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.registerContentObserver(observer);
            }
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.unregisterContentObserver(observer);
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.registerDataSetObserver(observer);
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.unregisterDataSetObserver(observer);
            }
        }
    }

    @Override
    public boolean requery() {
        for (Cursor cursor : cursors) {
            // Stops at the first source that fails; the order is not rebuilt then.
            if (cursor != null && !cursor.requery()) {
                return false;
            }
        }
        // The sources' rows may have changed, so the order is rebuilt before AbstractCursor's
        // requery tells the observers.
        buildOrder();
        return super.requery();
    }
}
