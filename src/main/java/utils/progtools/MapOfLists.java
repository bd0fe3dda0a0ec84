package utils.progtools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/** Maps each key to the list of values added under it. */
public class MapOfLists {
	private HashMap<Object, List> map = new HashMap<Object, List>();
	private boolean allowDuplicates;

	/** @param allowDuplicates false to skip a value already in its key's list */
	public MapOfLists(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public void add(Object key, Object value) {
		List list = map.get(key);
		if (list == null) {
			list = new ArrayList();
			map.put(key, list);
		}
		if (allowDuplicates || !list.contains(value)) list.add(value);
	}

	/** @return the values added under key, or null if none were */
	public List get(Object key) {
		return map.get(key);
	}

	public Set keySet() {
		return map.keySet();
	}
}
