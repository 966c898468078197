package com.belvivio.util;

import com.badlogic.gdx.files.FileHandle;

/**
 * The game's strings, read from strings.ini. A missing key comes back as the key itself;
 * "{0}".."{19}" are replaced by the arguments.
 */
public final class Localization {

	private static IniFile strings;

	private Localization() {
	}

	public static void load(FileHandle stringsIni) {
		strings = new IniFile(stringsIni);
	}

	public static String get(String key, Object... args) {
		// Before load, every key comes back as itself, still formatted with the arguments.
		String value = strings == null ? key : strings.getString(key);
		return GameUtils.format(value, args);
	}
}
