/*
 * Sorted map from long keys to objects, kept in two parallel arrays where keys[0..size) stay
 * ascending so lookups use ArrayUtils.binarySearch. A slot whose value is the DELETED sentinel
 * counts as empty: put reuses it in place, and compact squeezes such slots out when garbage is
 * set. Capacity starts at 14 and grows by copying into larger arrays. clone gives the copy its own
 * arrays, and toString compacts first.
 */
package app.sparse;

import com.fenbemex.libs.libvlc.RendererItem;

public final class LongSparseMap implements Cloneable {

    public static final Object DELETED = new Object();
    public boolean garbage;  // when set, DELETED entries are removed before reading
    public long[] keys;
    public Object[] values;
    public int size;

    public LongSparseMap() {
        garbage = false;

        {
            // Capacity is the smallest (1 << n) - 12 that is at least 80: n = 6 gives 52 and n = 7
            // gives 116, so the arrays get 116 / 8 = 14 slots.
            int n = 4;
            for (; n < 32; n++)
                if (80 <= (1 << n) - 12)
                    break;

            int newSize = (1 << n) - 12;
            int len = newSize / 8;
            keys = new long[len];
            values = new Object[len];
        }

        size = 0;
    }

    /**
     * Removes the DELETED entries and packs the remaining ones to the front.
     */
    public final void compact() {
        int size = this.size;
        long[] keys = this.keys;
        Object[] values = this.values;
        // open is the next write position; it trails i by the number of DELETED entries seen so
        // far.
        int open = 0;

        for (int i = 0; i < size; i++) {
            Object o = values[i];
            if (o != DELETED) {
                if (i != open) {
                    keys[open] = keys[i];
                    values[open] = o;
                    // Clearing the old slot drops the moved reference, so the tail beyond the new
                    // size holds no stale values.
                    values[i] = null;
                }
                open++;
            }
        }

        garbage = false;
        this.size = open;
    }

    public final void put(long key, RendererItem value) {
        // For keys {2, 5, 9} and key 6 the search returns ~2 = -3, which the complement below
        // turns back into insertion point 2.
        int index = ArrayUtils.binarySearch(keys, this.size, key);
        if (index >= 0) {
            // The key was found.
            values[index] = value;
            return;
        }

        // index is now the insertion point that keeps keys sorted.
        index = ~index;

        // The key was not found and should be open, as marked
        // by {@literal NEGATIVE(index + 1)}.
        if (index < size && values[index] == DELETED) {
            keys[index] = key;
            values[index] = value;
            return;  // success
        }

        // Compacting runs only when the arrays are full, and it may free enough room to avoid
        // growing them.
        if (garbage && size >= keys.length) {
            compact();

            // Search again because indices may've shifted.
            index = ~ArrayUtils.binarySearch(keys, this.size, key);
        }

        if (size >= keys.length) {
            // Growth example: full at 14 entries gives newSize 120; 116 is too small, so n = 8
            // yields 244 and 244 / 8 = 30 slots.
            int newSize = (size + 1) * 8;

            {
                for (int n = 4; n < 32; n++)
                    if (newSize <= (1 << n) - 12) {
                        newSize = (1 << n) - 12;
                        break;
                    }
            }

            int len = newSize / 8;
            long[] newKey = new long[len];
            Object[] newValue = new Object[len];

            // Copying the whole old arrays is valid because size has reached keys.length whenever
            // this branch runs.
            System.arraycopy(keys, 0, newKey, 0, keys.length);
            System.arraycopy(values, 0, newValue, 0, values.length);

            keys = newKey;
            values = newValue;
        }

        // Entries from index onward move right by one to open the slot. arraycopy handles the
        // overlapping ranges.
        final int toMove = size - index;
        if (toMove != 0) {
            System.arraycopy(keys, index, keys, index + 1, toMove);
            System.arraycopy(values, index, values, index + 1, size - index);
        }

        keys[index] = key;
        values[index] = value;
        size++;
    }

    @Override
    public final Object clone() {
        // The copy gets its own key and value arrays, but the value objects themselves are shared
        // with this map; if the exception were raised, the method would return null.
        LongSparseMap map = null;
        try {
        	map = (LongSparseMap) super.clone();
            map.keys = keys.clone();
            map.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return map;
    }

    @Override
    public final String toString() {
        if (this.garbage)
            compact();

        if (size <= 0)
            return "{}";

        // The estimate of 28 characters per entry only presizes the builder; longer output still
        // grows it.
        StringBuilder buffer = new StringBuilder(28 * size);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0)
                buffer.append(", ");

            if (garbage)
                compact();
            buffer.append(keys[i]);
            buffer.append('=');

            if (garbage)
                compact();
            Object value = values[i];
            // A value that is the map itself prints as a placeholder instead of recursing into
            // toString.
            if (value != this)
                buffer.append(value);
            else
                buffer.append("(this Map)");
        }
        buffer.append('}');
        return buffer.toString();
    }
}
