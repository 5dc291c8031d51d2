/*
 * Binary search over the first size entries of a sorted long array. It returns the index of a
 * match, or the bitwise complement of the insertion point when the value is absent.
 */
package app.sparse;

public abstract class ArrayUtils
{
	@SuppressWarnings("unused")
	public static final Object[] EMPTY = {};

	public static int binarySearch(final long[] array, final int size,
	                               final long value)
	{
		int low  = 0;
		int high = size - 1;

		while (low <= high)
		{
			final int mid        = (low + high) >>> 1;
			final long midVal    = array[mid];

			if (midVal < value)
				low = mid + 1;
			else if (midVal > value)
				high = mid - 1;
			else
				return mid;
		}

		return ~low;
	}
}
