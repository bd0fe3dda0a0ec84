package utils.progtools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** Counts per String key; getSortedKeys lists the keys in the order set by sortByValue. */
public class Counter {
	private HashMap<String, Integer> counts = new HashMap<String, Integer>();
	private boolean ascending = true;

	public void add(String key, int n) {
		counts.put(key, getInt(key, 0) + n);
	}

	public int getInt(String key, int dflt) {
		Integer v = counts.get(key);
		return v == null ? dflt : v;
	}

	/** @param ascending true for the smallest count first, false for the largest first */
	public void sortByValue(boolean ascending) {
		this.ascending = ascending;
	}

	public ArrayList getSortedKeys() {
		ArrayList<String> keys = new ArrayList<String>(counts.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				int c = counts.get(a).compareTo(counts.get(b));
				return ascending ? c : -c;
			}
		});
		return keys;
	}
}
