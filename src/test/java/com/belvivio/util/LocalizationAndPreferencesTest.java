/*
 * Checks that Localization loads key=value text from an .ini file, fills {0}-style placeholders
 * and gives back the key when it is missing. It also checks that GameUtils.formatTime renders
 * seconds as a clock with a localized day word. The last test checks that Preferences reads its
 * defaults from an .ini file, and that values put by the user win over those defaults and are
 * still there when the same name is opened again.
 */
package com.belvivio.util;

import com.badlogic.gdx.files.FileHandle;
import com.belvivio.test.Headless;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class LocalizationAndPreferencesTest {

	@BeforeAll
	static void start() {
		// Runs once, before any test; the preferences test below calls Gdx.app directly.
		Headless.start();
	}

	/**
	 * Writes the text to a temporary file that is deleted when the JVM exits, and wraps it as a
	 * libGDX FileHandle, so each test loads its own .ini content.
	 */
	private static FileHandle ini(String text) throws Exception {
		File file = File.createTempFile("test", ".ini");
		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return new FileHandle(file);
	}

	@Test
	void localizationFormatsArgumentsAndFallsBackToTheKey() throws Exception {
		Localization.load(ini("GREETING=Hello {0}, {1} gold\n"));
		assertEquals("Hello Ann, 5 gold", Localization.get("GREETING", "Ann", 5));
		assertEquals("NO_SUCH_KEY", Localization.get("NO_SUCH_KEY"));
	}

	@Test
	void timeTextCarriesAWholeUnitIntoTheNextOne() throws Exception {
		// DAY is loaded so that the third case has its word: 86400 seconds is one whole day, shown
		// as "1 day" with the clock at zero.
		Localization.load(ini("DAY=day\n"));
		assertEquals("00:01:00", GameUtils.formatTime(60));
		assertEquals("01:00:00", GameUtils.formatTime(3600));
		assertEquals("1 day 00:00:00", GameUtils.formatTime(86400));
	}

	@Test
	void userValuesPersistOverTheDefaults() throws Exception {
		FileHandle defaults = ini("musicvolume=1.0\nshadows=true\nbroken=abc\n");
		String name = "com.belvivio.test.preferences";
		// Clearing the stored preferences of this name first keeps values saved by an earlier run
		// from hiding the defaults.
		com.badlogic.gdx.Gdx.app.getPreferences(name).clear();
		Preferences prefs = new Preferences(name, defaults);
		assertNull(prefs.getString("username"));
		assertEquals("x", prefs.getString("username", "x"));
		assertTrue(prefs.getBoolean("shadows"));
		// broken holds abc, which is not a float, so the given fallback 0.5 comes back.
		assertEquals(0.5f, prefs.getFloat("broken", 0.5f));

		prefs.putFloat("musicvolume", 0.25f);
		prefs.putBoolean("shadows", false);
		prefs.putString("username", "ann");
		// A second instance over the same name must see the values put through the first, and they
		// beat the defaults 1.0 and true.
		Preferences reopened = new Preferences(name, defaults);
		assertEquals(0.25f, reopened.getFloat("musicvolume", 1f));
		assertFalse(reopened.getBoolean("shadows", true));
		assertEquals("ann", reopened.getAll().get("username"));

		reopened.remove("username");
		// A fresh instance shows that the removal also reached the store.
		assertFalse(new Preferences(name, defaults).contains("username"));
	}
}
