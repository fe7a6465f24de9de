/*
 * Holds one process-wide table of named values shared through static methods, with typed getters
 * that fall back to defaults when a key is absent.
 */
package unnamed;

import java.util.Hashtable;

public final class VariableStore {

	private static Hashtable values = new Hashtable();

	public static final void clear() {
		values.clear();
	}

	public static final void putInt(String key, int value) {
		values.put(key, new Integer(value));
	}

	public static final void putObject(String key, Object value) {
		values.put(key, value);
	}

	public static final void remove(String key) {
		values.remove(key);
	}

	/**
	 * Missing keys read as 0; a value that is not an Integer makes the cast throw.
	 */
	public static final int getInt(String key) {
		if (values.containsKey(key)) {
			return (Integer) values.get(key);
		}
		return 0;
	}

	/**
	 * Missing keys read as an empty string.
	 */
	public static final String getString(String key) {
		String result = null;
		if (values.containsKey(key)) {
			result = (String) values.get(key);
		} else {
			result = "";
		}
		return result;
	}

	public static final Object getObject(String key) {
		return values.get(key);
	}
}
