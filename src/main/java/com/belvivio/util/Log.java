package com.belvivio.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Logger;

/**
 * Simple logging wrapper around the Gdx logging features.
 */
public class Log {

    public enum LogLevel {

        DEBUG(Logger.DEBUG),
        INFO(Logger.INFO),
        /**
         * WARNING shares Logger.ERROR, so warnings are printed through logger.error and pass the
         * same Gdx level filter as errors.
         */
        WARNING(Logger.ERROR),
        ERROR(Logger.ERROR);

        private int value;

        private LogLevel(int value) {
            this.value = value;
        }

        public void applyToGdx() {
            if (Gdx.app != null) {
                Gdx.app.setLogLevel(value);
            }
        }

        public int getValue() {
            return value;
        }
    }

    protected static String tag = "<Unknown>";
    protected static LogLevel level = LogLevel.INFO;

    /**
     * The tag and level are fixed when the logger is built, so setLevel and setTag both build a
     * new one.
     */
    protected static Logger logger = new Logger(tag, level.getValue());

    public static LogLevel getLevel() {
        return level;
    }

    public static void setLevel(LogLevel level) {

        Log.level = level;
        Log.level.applyToGdx();

        logger = new Logger(tag, Log.level.getValue());
    }

    public static void setTag(String tag) {

        Log.tag = tag;
        logger = new Logger(tag, level.getValue());
    }

    public static void logException(Throwable t) {

        // This writes directly via Gdx.app, ignoring the level; it throws if Gdx.app is null.
        Gdx.app.log("ERROR", t.toString());
        for (StackTraceElement e : t.getStackTrace()) {
            Gdx.app.log("ERROR", e.toString());
        }
    }

    public static void logError(Throwable t, String message, Object ... args) {

        Log.logFormatted(LogLevel.ERROR, message, args);
        logException(t);
    }

    /**
     * Logs an unformatted message, sending it on to the Gdx logging system.
     *
     * @param messageLevel  the logging level of the message being logged.
     * @param message the message to log.
     * @return always true.
     */
    protected static boolean logRaw(LogLevel messageLevel, String message) {

        switch (messageLevel.getValue()) {
            case Logger.ERROR:
                logger.error(message);
                break;
            case Logger.DEBUG:
                logger.debug(message);
                break;
            default:
                logger.info(message);
                break;
        }

        return true;
    }

    /**
     * Formats a message with the given arguments and logs it if the given level is as high or higher than the logging level.
     *
     * @param messageLevel  the logging level of the message being logged.
     * @param message the message to log.
     * @param args arguments used in formatting the message.
     * @return true, if the message has been logged.
     */
    private static boolean logFormatted(LogLevel messageLevel, String message, Object ... args) {
        // Level filtering compares enum order (DEBUG < INFO < WARNING < ERROR), not the Gdx
        // values. Formatting happens only when the message passes, and nothing is logged before
        // Gdx.app exists.
        return messageLevel.compareTo(Log.level) >= 0 && Gdx.app != null ? logRaw(messageLevel, GameUtils.format(message, args)) : false;
    }

    /**
     * Logs an debug message.  Only shown in DEBUG mode.
     *
     * @param message the message to log.
     * @param args arguments used in formatting the message.
     * @return true, if the message has been logged.
     */
    public static boolean debug(String message, Object ... args) {
        return logFormatted(LogLevel.DEBUG, message, args);
    }

    /**
     * @return our Gdx.Logger instance
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * Logs an informational message.
     *
     * @param message the message to log.
     * @param args arguments used in formatting the message.
     * @return true, if the message has been logged.
     */
    public static boolean info(String message, Object ... args) {
        return logFormatted(LogLevel.INFO, message, args);
    }

    /**
     * Logs an warning message.
     *
     * @param message the message to log.
     * @param args arguments used in formatting the message.
     * @return true, if the message has been logged.
     */
    public static boolean warning(String message, Object ... args) {
        return logFormatted(LogLevel.WARNING, message, args);
    }

    /**
     * Logs an error message.
     *
     * @param message the message to log.
     * @param args arguments used in formatting the message.
     */
    public static void error(String message, Object ... args) {
        logFormatted(LogLevel.ERROR, message, args);
    }
}
