/*
 * Checks LongSparseMap's sorted key storage, replacement on a duplicate key, removal of DELETED
 * slots by compact, independent clones and toString, plus the insertion-point encoding of
 * ArrayUtils.binarySearch.
 */
package app.sparse;

import com.fenbemex.libs.libvlc.RendererItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LongSparseMapTest
{
	// put, compact, clone, toString

	@Test
	public void putCompactCloneAndToString()
	{
		LongSparseMap map = new LongSparseMap();
		map.put(30, new RendererItem("c"));
		map.put(10, new RendererItem("a"));
		map.put(20, new RendererItem("b"));
		map.put(10, new RendererItem("d"));
		assertEquals("{10=d, 20=b, 30=c}", map.toString());

		// Keys stay sorted, so key 20 is at index 1. Marking it DELETED with garbage set lets
		// compact drop it, and index 0 still holds key 10 after 15 is added.
		map.values[1] = LongSparseMap.DELETED;
		map.garbage = true;
		map.put(15, new RendererItem("e"));
		map.values[0] = LongSparseMap.DELETED;
		map.compact();
		assertEquals(2, map.size);
		assertEquals("{15=e, 30=c}", map.toString());
		assertEquals("{15=e, 30=c}", map.clone().toString());
	}

	@Test
	public void keysStaySortedThroughGrowth()
	{
		LongSparseMap map = new LongSparseMap();
		long[] sorted = new long[20];
		for (int i = 0; i < 20; i++)
		{
			// Since 7 and 20 share no factor, i * 7 % 20 visits each of 0 to 19 exactly once (0,
			// 7, 14, 1, 8, ...) in scrambled order.
			map.put(i * 7 % 20, new RendererItem("item" + i * 7 % 20));
			sorted[i] = i;
		}
		assertArrayEquals(sorted, Arrays.copyOf(map.keys, map.size));
		assertEquals("item19", map.values[19].toString());
	}

	@Test
	public void cloneDoesNotShareStorage()
	{
		LongSparseMap map = new LongSparseMap();
		map.put(1, new RendererItem("a"));
		LongSparseMap copy = (LongSparseMap) map.clone();
		copy.put(0, new RendererItem("b"));
		assertEquals("{1=a}", map.toString());
		assertEquals("{0=b, 1=a}", copy.toString());
	}

	@Test
	public void toStringHandlesEmptyMapAndItself()
	{
		LongSparseMap map = new LongSparseMap();
		assertEquals("{}", map.toString());
		map.put(1, new RendererItem("a"));
		map.values[0] = map;
		assertEquals("{1=(this Map)}", map.toString());
	}

	@Test
	public void binarySearchGivesInsertionPointWhenAbsent()
	{
		long[] array = {10, 20, 30, 40};
		assertEquals(1, ArrayUtils.binarySearch(array, 3, 20));
		// Only the first three entries are searched, so 40 counts as absent and gives ~3. A
		// missing 25 would go at index 2, so it gives ~2.
		assertEquals(~2, ArrayUtils.binarySearch(array, 3, 25));
		assertEquals(~0, ArrayUtils.binarySearch(array, 3, 5));
		assertEquals(~3, ArrayUtils.binarySearch(array, 3, 40));
	}
}
