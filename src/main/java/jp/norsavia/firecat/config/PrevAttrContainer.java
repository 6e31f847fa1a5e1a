/*
 * Stores string key/value pairs in four parallel vectors that share one index per key: keys,
 * current values, the value each key held before its first change since the last reset, and a flag
 * saying whether that earlier value has been saved. setValue saves the earlier value once and then
 * overwrites, resetHasChangedMarker forgets every saved value, and hasValueChanged compares the
 * current value against the saved one. removeValue shrinks all four vectors together so the
 * indexes stay aligned.
 */
package jp.norsavia.firecat.config;

import jp.norsavia.util.BoolVector;
import jp.norsavia.util.StrVector;

/**
 * キーと値を保持し、変更前の値を記録するコンテナ
 */
public class PrevAttrContainer {
	StrVector keys;
	StrVector values;
	StrVector prevValues;
	BoolVector hasPrevValues;

	public PrevAttrContainer() {
		keys = new StrVector();
		values = new StrVector();
		prevValues = new StrVector();
		hasPrevValues = new BoolVector();
	}

	/**
	 * Duplicate keys keep only their first occurrence, e.g. keys {a,b,a} with values {1,2,3} yield
	 * a=1 and b=2; strValues must be at least as long as strKeys.
	 */
	public PrevAttrContainer(String[] strKeys, String[] strValues) {
		int size = strKeys.length;
		keys = new StrVector(size);
		values = new StrVector(size);

		prevValues = new StrVector(size);
		hasPrevValues = new BoolVector(size);

		for (int i = 0; i < size; i++) {
			if (!keys.contains(strKeys[i])) {
				keys.addStr(strKeys[i]);
				values.addStr(strValues[i]);
				hasPrevValues.addBool(false);
				prevValues.addStr(null);
			}
		}
	}

	public void resetHasChangedMarker() {
		int size = prevValues.size();
		for (int i = 0; i < size; i++) {
			prevValues.setStrAt(i, null);
			hasPrevValues.setBoolAt(i, false);
		}
	}

	public boolean hasKey(String key) {
		return keys.contains(key);
	}

	public boolean hasValue(String value) {
		return values.contains(value);
	}

	public String[] getKeys() {
		String[] strKeys = new String[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			strKeys[i] = keys.strAt(i);
		}
		return strKeys;
	}

	public String[] getValues() {
		String[] strValues = new String[values.size()];
		for (int i = 0; i < values.size(); i++) {
			strValues[i] = values.strAt(i);
		}
		return strValues;
	}

	public int size() {
		return keys.size();
	}

	public boolean hasValueChanged(String key) {
		boolean has_value_changed = false;
		int index = keys.indexOf(key);
		if (index != -1) {
			if (!(values.strAt(index)).equals(prevValues.strAt(index))) {
				has_value_changed = true;
			}
		}
		return has_value_changed;
	}

	/**
	 * A missing key makes getValue return null, and Integer.parseInt then throws
	 * NumberFormatException, just as it does for non-numeric text.
	 */
	public int getValueInt(String key) {
		int ret_i = 0;
		try {
			ret_i = Integer.parseInt(getValue(key));
		} catch (NumberFormatException nfe) {
			throw (nfe);
		}
		return ret_i;
	}

	/**
	 * Returns null for a key that is not stored.
	 */
	public String getValue(String key) {
		String value = null;
		int index = 0;
		index = keys.indexOf(key);
		if (index != -1) {
			value = values.strAt(index);
		}
		return value;
	}

	public void setValueInt(String key, int value) {
		setValue(key, Integer.toString(value));
	}

	/**
	 * An unknown key is appended with no saved value. For a known key only the first change after
	 * a reset saves the old value, so setting a, then b, then c leaves a saved.
	 */
	public void setValue(String key, String value) {
		int index = 0;
		index = keys.indexOf(key);
		if (index == -1) {
			keys.addStr(key);
			values.addStr(value);

			hasPrevValues.addBool(false);
			prevValues.addStr(null);
		} else {
			if (hasPrevValues.getBoolAt(index) == false) {
				prevValues.setStrAt(index, values.getStrAt(index));
				hasPrevValues.setBoolAt(index, true);
			}
			values.setStrAt(index, value);
		}
	}

	/**
	 * All four lists shrink together here, so later entries still line up by index.
	 */
	public void removeValue(String key) {
		int index = 0;
		index = keys.indexOf(key);
		if (index != -1) {
			keys.removeStrAt(index);
			values.removeStrAt(index);
			prevValues.removeStrAt(index);
			BoolVector kept = new BoolVector(keys.size());
			// keys has already shrunk by one while hasPrevValues still holds the old count, so i
			// runs up to keys.size() inclusive to visit every old flag and skip only the removed
			// one.
			for (int i = 0; i <= keys.size(); i++) {
				if (i != index) {
					kept.addBool(hasPrevValues.getBoolAt(i));
				}
			}
			hasPrevValues = kept;
		}
	}

	public String getValueAt(int index) {
		return values.getStrAt(index);
	}

	/**
	 * Writes by position without saving the earlier value or setting the flag, unlike setValue.
	 */
	public void setValueAt(int index, String value) {
		values.setStrAt(index, value);
	}

	public int indexOfKey(String key) {
		return keys.indexOf(key);
	}
}
