package com.belvivio.util.random;

import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.utils.Array;

/**
 * Random numbers and picks from one shared, seeded generator.
 */
public final class RandomUtils {

	/**
	 * One shared generator: setSeed makes every later draw repeatable.
	 */
	private static final RandomXS128 random = new RandomXS128();

	private RandomUtils() {
	}

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	/** A uniform value in [min, max). */
	public static float nextFloat(float min, float max, boolean flag) {
		// For example, min 2, max 5 and a draw of 0.5 give 3.5.
		return min + random.nextFloat() * (max - min);
	}

	public static <T> T pick(T[] items, boolean flag) {
		// An empty array throws, since no index can be drawn.
		return items[random.nextInt(items.length)];
	}

	public static <T> T pick(Array<T> items) {
		return items.get(random.nextInt(items.size));
	}
}
