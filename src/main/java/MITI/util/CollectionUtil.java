/*
 * Static helpers that turn arrays and collections into lists, sets, int arrays or a single first
 * element. Each returns null for a null input rather than an empty result.
 */
package MITI.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CollectionUtil {
	
	/**
	 * Takes the cheapest route to a first element: index 0 for a list, the lowest element for a
	 * sorted set, and otherwise whatever the collection's iterator yields first.
	 */
	public static <T> T first(Collection<T> c) {
		if (c == null || c.isEmpty()) {
			return null;
		}
		
		if (c instanceof List) {
			return ((List<T>) c).get(0);
		}
		
		if (c instanceof SortedSet) {
			return ((SortedSet<T>) c).first();
		}
		
		return c.iterator().next();
	}
	
	public static int[] toArray(Collection<Integer> values) {
		int[] intArr = null;
		if (values != null) {
			intArr = new int[values.size()];
			int idx = 0;
			for (Integer line : values) {
				// Null elements become 0, so [3, null, 5] yields {3, 0, 5}.
				intArr[idx++] = (line != null) ? line.intValue() : 0;
			}
		}
		return intArr;
	}
	
	public static <T> List<T> listOf(T[] arr) {
		if (arr != null) {
			// Arrays.asList returns a fixed-size view backed by arr, so writes reach the array and
			// add or remove throw.
			return Arrays.asList(arr);
		}
		return null;
	}
	
	public static Set<Integer> setOf(int[] arr) {
		Set<Integer> set = null;
		if (arr != null) {
			// The TreeSet sorts and drops duplicates, so {5, 2, 5} becomes [2, 5].
			set = new TreeSet<Integer>();
			for (int i : arr) {
				set.add(i);
			}
		}
		return set;
	}
	
	public static <T extends Comparable<?>> Set<T> setOf(T... arr) {
		Set<T> set = null;
		if (arr != null) {
			set = new TreeSet<T>();
			for (T i : arr) {
				set.add(i);
			}
		}
		return set;
	}
	
	public static <T extends Comparable<?>> Set<T> setOf(Collection<T> c) {
		Set<T> set = null;
		if (c != null) {
			if (c instanceof Set) {
				// An existing Set is returned as it is, not copied, so later changes to either one
				// are shared.
				set = (Set<T>) c;
			} else {
				set = new TreeSet<T>(c);
			}
		}
		return set;
	}
	
}
