/*
 * Routes messages through a java.util.logging logger with a single console handler. Its formatter
 * prints a short level tag, the message and any stack trace. debug output depends on the msh.debug
 * setting, which is read on every call. raw bypasses the logger: it repairs a line's encoding,
 * turns § colour codes into ANSI sequences and always ends the line with a reset.
 */
package me.talnevex.handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LogHandler {
    private static final Logger LOGGER = Logger.getLogger("MSH");
    /**
     * Keyed by the character after §; lookups are case-sensitive.
     */
    private static final Map<Character, String> MC_COLOR_TO_ANSI = new HashMap<>();

    static {
        MC_COLOR_TO_ANSI.put('0', "\u001B[30m");  // Black
        MC_COLOR_TO_ANSI.put('1', "\u001B[34m");  // Dark Blue
        MC_COLOR_TO_ANSI.put('2', "\u001B[32m");  // Dark Green
        MC_COLOR_TO_ANSI.put('3', "\u001B[36m");  // Dark Aqua
        MC_COLOR_TO_ANSI.put('4', "\u001B[31m");  // Dark Red
        MC_COLOR_TO_ANSI.put('5', "\u001B[35m");  // Dark Purple
        MC_COLOR_TO_ANSI.put('6', "\u001B[33m");  // Gold
        MC_COLOR_TO_ANSI.put('7', "\u001B[37m");  // Gray
        MC_COLOR_TO_ANSI.put('8', "\u001B[90m");  // Dark Gray
        MC_COLOR_TO_ANSI.put('9', "\u001B[94m");  // Blue
        MC_COLOR_TO_ANSI.put('a', "\u001B[92m");  // Green
        MC_COLOR_TO_ANSI.put('b', "\u001B[96m");  // Aqua
        MC_COLOR_TO_ANSI.put('c', "\u001B[91m");  // Red
        MC_COLOR_TO_ANSI.put('d', "\u001B[95m");  // Light Purple
        MC_COLOR_TO_ANSI.put('e', "\u001B[93m");  // Yellow
        MC_COLOR_TO_ANSI.put('f', "\u001B[97m");  // White
        MC_COLOR_TO_ANSI.put('r', "\u001B[0m");   // Reset
    }

    /**
     * An anonymous subclass is used because Level's constructor is protected. It has the same
     * numeric value as FINE and is told apart by its name "DEBUG", which the formatter matches.
     */
    public static final Level DEBUG = new Level("DEBUG", Level.FINE.intValue()) {
        private static final long serialVersionUID = 1L;
    };
    static {
        // Keeps records from reaching the root logger's handlers, which would otherwise print each
        // message a second time in the default format.
        LOGGER.setUseParentHandlers(false);

        final ConsoleHandler handler = new ConsoleHandler();
        // Both the handler and the logger accept every level, so the msh.debug check in debug() is
        // the only filter.
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder sb = new StringBuilder();
                String level = switch (record.getLevel().getName()) {
                    case "DEBUG" -> "[DEBUG] ";
                    case "INFO" -> "[INFO] ";
                    case "WARNING" -> "[WARN] ";
                    case "SEVERE" -> "[SEVERE] ";
                    // Any other level, such as FINE or CONFIG, prints with no tag.
                    default -> "";
                };

                sb.append(level).append(record.getMessage()).append(System.lineSeparator());
                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
        LOGGER.addHandler(handler);
        LOGGER.setLevel(Level.ALL);
    }

    public static void debug(String msg) {
        if (ConfigHandler.getConfig().msh.debug > 0) {
            LOGGER.log(DEBUG, msg);
        }
    }

    public static void info(String msg) {
        LOGGER.log(Level.INFO, msg);
    }

    public static void warn(String msg) {
        LOGGER.log(Level.WARNING, msg);
    }

    public static void error(String msg) {
        LOGGER.log(Level.SEVERE, msg);
    }

    public static void raw(String msg) {
        String line = msg;
        try {
            // Repairs text whose UTF-8 bytes were decoded as ISO-8859-1. For example, "Â§" turns
            // back into the bytes C2 A7, which decode as UTF-8 to "§".
            line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            LogHandler.error("Error logging raw line: " + msg);
        }
        line = translateColorsToAnsi(line);
        // The trailing reset keeps colours from carrying over into later console output.
        System.out.println(line + "\u001B[0m");
    }

    private static String translateColorsToAnsi(String input) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A § at the very end has no code after it and is copied unchanged. For an unmapped
            // code such as "§l" or "§C", both characters are dropped, while "§c" in "§cHi" becomes
            // the bright red sequence before "Hi".
            if (c == '§' && i + 1 < input.length()) {
                output.append(MC_COLOR_TO_ANSI.getOrDefault(input.charAt(++i), ""));
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }

    private LogHandler() {
    }
}
