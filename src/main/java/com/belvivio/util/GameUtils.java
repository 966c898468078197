/*
 * Static helpers with no shared state beyond a fixed placeholder table. They clamp numbers and
 * vectors, read vectors and colors from XML element attributes, turn second counts into clock
 * strings or compact durations with localized unit words, substitute positional placeholders (as
 * Log does for its messages), and change string casing and spacing.
 */
package com.belvivio.util;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.XmlReader;
import com.belvivio.BaseGame;

/**
 * A collection of utilities that are helpful throughout the game.
 */
public class GameUtils {

    /**
     * If min exceeds max the result is max; clamp(5, 0, 3) gives 3.
     */
    public static float clamp(float f, float min, float max) {
        return Math.min(Math.max(f, min), max);
    }

    public static Vector2 readVector2(XmlReader.Element e) {
        return readVector2(e, "x", "y");
    }

    public static Vector2 readVector2(XmlReader.Element e, String xAttribute, String yAttribute) {
        // getFloatAttribute without a default throws GdxRuntimeException when the attribute is
        // missing.
        return new Vector2(e.getFloatAttribute(xAttribute), e.getFloatAttribute(yAttribute));
    }

    /**
     * Mutates and returns the same v3 instance, so the caller's vector changes.
     */
    public static Vector3 clampVector3(Vector3 v3, Vector3 min, Vector3 max) {

        v3.set(
            clamp(v3.x, min.x, max.x),
            clamp(v3.y, min.y, max.y),
            clamp(v3.z, min.z, max.z)
        );

        return v3;
    }

    /**
     * Fractions are dropped by the int cast. For 90061.7: 1 day leaves 3661, 1 hour leaves 61, 1
     * minute leaves 1 second, giving "1 " + DAY + " 01:01:01".
     */
    public static String formatTime(float time) {

        int remainingSeconds = (int)time;
        int days = 0;

        if ((remainingSeconds >= 3600 * 24)) {

            days = remainingSeconds / (3600 * 24);
            remainingSeconds -= 3600 * 24 * days;
        }

        int hours = 0;

        if (remainingSeconds >= 3600) {

            hours = remainingSeconds / 3600;
            remainingSeconds -= 3600 * hours;
        }

        int minutes = 0;
        if (remainingSeconds >= 60) {

            minutes = remainingSeconds / 60;
            remainingSeconds -= 60 * minutes;
        }

        int seconds = remainingSeconds;
        StringBuffer sb = new StringBuffer();

        if (days > 0) {

            sb.append(days).append(" ");

            if (days == 1) {

                sb.append(Localization.get("DAY"));
            }
            else {

                sb.append(Localization.get("DAYS"));
            }

            sb.append(" ");
        }

        // Each part is zero-padded to two digits; hours stay below 24 because whole days were
        // removed first.
        if (hours < 10) {
            sb.append("0");
        }
        sb.append(hours).append(":");

        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes).append(":");

        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);

        return sb.toString();
    }

    /**
     * Emits up to maxDepth units, largest first, skipping zero hours and minutes. 3725 with
     * maxDepth 2 gives 1 hour and 2 minutes, dropping the 5 seconds.
     */
    public static String formatDuration(float time, int maxDepth) {

        int remainingSeconds = (int)time;
        int days = 0;

        if ((remainingSeconds >= 3600 * 24)) {

            days = remainingSeconds / (3600 * 24);
            remainingSeconds -= 3600 * 24 * days;
        }

        int hours = 0;

        if (remainingSeconds >= 3600) {

            hours = remainingSeconds / 3600;
            remainingSeconds -= 3600 * hours;
        }

        int minutes = 0;
        if (remainingSeconds >= 60) {

            minutes = remainingSeconds / 60;
            remainingSeconds -= 60 * minutes;
        }

        int seconds = remainingSeconds;
        StringBuffer sb = new StringBuffer();

        int depth = 0;
        // Days have no depth check, so they appear whenever present, even with maxDepth 0.
        if (days > 0) {
            sb.append(days).append(Localization.get("DAYS_SHORT"));
            depth++;
        }

        // A zero unit uses no depth, so 1 day, 0 hours and 5 minutes at depth 2 shows days and
        // minutes.
        if ((hours > 0) && depth < maxDepth) {
            if (depth > 0) {
                sb.append(" ");
            }
            sb.append(hours).append(Localization.get("HOURS_SHORT"));
            depth++;
        }

        if ((minutes > 0) && depth < maxDepth) {
            if (depth > 0) {
                sb.append(" ");
            }
            sb.append(minutes).append(Localization.get("MINUTES_SHORT"));
            depth++;
        }

        // Seconds are shown whenever depth remains, even when zero, so 0 with maxDepth 1 gives "0"
        // plus SECONDS_SHORT.
        if (depth < maxDepth) {
            if (depth > 0) {
                sb.append(" ");
            }
            sb.append(seconds).append(Localization.get("SECONDS_SHORT"));
            depth++;
        }

        return sb.toString();
    }

    public static String formatShortDuration(float duration) {
        return formatDuration(duration, 2);
    }

    public static String localize(int value) {
        return BaseGame.getInstance().localize(value);
    }

    /**
     * Supports at most 20 arguments, {0} through {19}.
     */
    private static String[] PLACEHOLDERS = {"{0}", "{1}", "{2}", "{3}", "{4}", "{5}", "{6}", "{7}", "{8}", "{9}", "{10}", "{11}", "{12}", "{13}", "{14}", "{15}", "{16}", "{17}", "{18}", "{19}"};

    public static String format(String s, Object ... args) {

        // The assert is only checked with assertions enabled; otherwise a 21st argument throws
        // ArrayIndexOutOfBoundsException.
        assert(args.length <= PLACEHOLDERS.length);

        for (int i = 0; i < args.length; i++) {
            // Each placeholder is replaced everywhere in turn, so text inserted by an earlier
            // argument can be replaced again: format("{0}", "{1}", "x") gives "x".
            s = s.replace(PLACEHOLDERS[i], args[i] == null ? "null" : args[i].toString());
        }

        return s;
    }

    public static String toTitleCase(String s) {
        // Null delimiters make isDelimiter fall back to whitespace.
        return toTitleCase(s, (char[])null);
    }

    /**
     * Inserts a space character in a string every n characters.
     */
    public static String insertSpaceEvery(String s, int n) {

        // n must be positive: a zero n throws ArithmeticException once i passes 0.
        // insertSpaceEvery("abcdef", 2) gives "ab cd ef".
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < s.length(); i++) {
            if (i > 0 && i % n == 0) {
                sb.append(' ');
            }
            sb.append(s.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Converts the first character of each word in the string to title case. Words are separated by
     * the given delimiters, or by whitespace if the delimiters are null. With an empty delimiter array,
     * or a null or empty string, the string is returned unchanged.
     *
     * @param s  Any string
     * @param delimiters  Any set of delimiters
     * @return  A string with the first character of any word capitalized.
     */
    public static String toTitleCase(String s, char... delimiters) {

        // -1 marks null delimiters so they pass the nonzero check, unlike an empty array, which
        // returns s unchanged.
        int delimiterCount = delimiters == null ? -1 : delimiters.length;

        if (s != null && s.length() != 0 && delimiterCount != 0) {

            char[] chars = s.toCharArray();
            boolean capitalizeNext = true;

            for(int i = 0; i < chars.length; ++i) {

                char c = chars[i];
                // Only the first character after a delimiter changes and the rest keep their case:
                // "hello wORLD" becomes "Hello WORLD".
                if (isDelimiter(c, delimiters)) {
                    capitalizeNext = true;
                } else if (capitalizeNext) {
                    chars[i] = Character.toTitleCase(c);
                    capitalizeNext = false;
                }
            }

            s = new String(chars);
        }

        return s;
    }

    private static boolean isDelimiter(char c, char[] delimiters) {

        boolean isDelimiter = false;

        if (delimiters == null) {
            isDelimiter = Character.isWhitespace(c);
        }
        else {
            for(char delimiter : delimiters) {
                if (c == delimiter) {
                    isDelimiter = true;
                    break;
                }
            }
        }

        return isDelimiter;
    }

    public static Vector3 readVector3(XmlReader.Element element) {

        // A null element returns the shared Vector3.Zero constant rather than a new vector.
        return element == null ? Vector3.Zero : new Vector3(
                element.getFloatAttribute("x"),
                element.getFloatAttribute("y"),
                element.getFloatAttribute("z")
        );
    }

    public static Color readColor(XmlReader.Element element) {

        Color c = new Color();
        c.r = element.getFloatAttribute("r");
        c.g = element.getFloatAttribute("g");
        c.b = element.getFloatAttribute("b");
        // Alpha defaults to 1 (opaque); r, g and b must be present or getFloatAttribute throws.
        c.a =  element.getFloatAttribute("a", 1);

        return c;
    }
}
