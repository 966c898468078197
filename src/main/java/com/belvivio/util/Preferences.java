/*
 * Answers setting reads from a named libGDX preferences store first and from an ini file of
 * defaults second, so a value the user has stored hides the default with the same key. Writes go
 * only to the store and are flushed at once. The typed getters and contains all go through
 * getString, so they share that two-level lookup.
 */
package com.belvivio.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * User settings, kept under a name and written at once, over read-only defaults from an ini file.
 * A key that is in neither reads as null.
 */
public class Preferences {

	private final com.badlogic.gdx.Preferences user;
	private final IniFile defaults;

	public Preferences(String name, FileHandle defaultsIni) {
		user = Gdx.app.getPreferences(name);
		defaults = new IniFile(defaultsIni);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		if (user.contains(key)) {
			return user.getString(key);
		}
		// Reached only when the store lacks the key; def is passed on to the ini lookup.
		return defaults.getStringOrDefault(key, def);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		String value = getString(key);
		// Any text other than "true" in some letter case, such as "yes" or "1", reads as false,
		// not as def.
		return value == null ? def : "true".equalsIgnoreCase(value);
	}

	public float getFloat(String key, float def) {
		String value = getString(key);
		try {
			return value == null ? def : Float.parseFloat(value);
		} catch (NumberFormatException e) {
			// An unparsable value such as "loud" gives def instead of an exception.
			return def;
		}
	}

	public void putString(String key, String value) {
		user.putString(key, value);
		user.flush();
	}

	public void putBoolean(String key, boolean value) {
		putString(key, Boolean.toString(value));
	}

	public void putFloat(String key, float value) {
		putString(key, Float.toString(value));
	}

	public void putAll(ObjectMap<String, String> values) {
		for (ObjectMap.Entry<String, String> entry : values) {
			user.putString(entry.key, entry.value);
		}
		user.flush();
	}

	public void remove(String key) {
		user.remove(key);
		user.flush();
	}

	/**
	 * A key found only in the defaults counts as well as one the user stored.
	 */
	public boolean contains(String key) {
		return getString(key) != null;
	}

	public ObjectMap<String, String> getAll() {
		// Defaults go in first, so user entries, turned to text by String.valueOf, overwrite
		// defaults with the same key.
		ObjectMap<String, String> all = new ObjectMap<String, String>(defaults.getValues());
		for (java.util.Map.Entry<String, ?> entry : user.get().entrySet()) {
			all.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return all;
	}
}
