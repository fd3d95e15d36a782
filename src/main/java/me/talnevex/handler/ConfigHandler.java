/*
 * Keeps all settings in one shared Config object that starts with built-in defaults and is
 * overlaid from msh-config.properties. loadConfig either writes a new file from the defaults when
 * none exists, or reads the file and replaces each field whose key is present. It must therefore
 * run before code reads getConfig(). saveConfig writes every field back in a fixed layout and
 * escapes the two message fields that may hold newlines or § signs.
 */
package me.talnevex.handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class ConfigHandler {

    /**
     * A relative path, so the file is looked up in the process working directory.
     */
    private static final Path CONFIG_FILE = Paths.get("msh-config.properties");
    private static final Properties PROPERTIES = new Properties();

    private static final Config CONFIG = new Config();

    public static void loadConfig() {
        // When the file is missing, it is created from the current field values, which at startup
        // are the built-in defaults, and nothing is read back.
        if (!Files.exists(CONFIG_FILE)) {
            saveDefaults();
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            PROPERTIES.load(reader);
        } catch (IOException e) {
            // If reading fails, no key has been applied yet, so every field keeps its default.
            LogHandler.error("Failed to load config. Using defaults. " + e.getMessage());
            return;
        }

        // For a string key, the current field value is used when the key is absent. Unlike numeric
        // keys, string values are not trimmed, and a key that is present but empty yields an empty
        // string.
        CONFIG.server.pathName = PROPERTIES.getProperty("server.pathName", CONFIG.server.pathName);
        CONFIG.server.fileName = PROPERTIES.getProperty("server.fileName", CONFIG.server.fileName);
        CONFIG.server.version = PROPERTIES.getProperty("server.version", CONFIG.server.version);
        CONFIG.server.protocol = parseInt("server.protocol", CONFIG.server.protocol);

        CONFIG.commands.startServer = PROPERTIES.getProperty("commands.startServer", CONFIG.commands.startServer);
        CONFIG.commands.startServerParam = PROPERTIES.getProperty("commands.startServerParam", CONFIG.commands.startServerParam);
        CONFIG.commands.stopServer = PROPERTIES.getProperty("commands.stopServer", CONFIG.commands.stopServer);
        CONFIG.commands.stopServerAllowKill = parseInt("commands.stopServerAllowKill", CONFIG.commands.stopServerAllowKill);

        CONFIG.msh.debug = parseInt("msh.debug", CONFIG.msh.debug);
        CONFIG.msh.enableCommands = parseInt("msh.enableCommands", CONFIG.msh.enableCommands);
        CONFIG.msh.host = PROPERTIES.getProperty("msh.host", CONFIG.msh.host);
        CONFIG.msh.port = parseInt("msh.port", CONFIG.msh.port);
        CONFIG.msh.playerMonitorTime = parseInt("msh.playerMonitorTime", CONFIG.msh.playerMonitorTime);
        CONFIG.msh.timeBeforeStoppingEmptyServer = parseInt(
                "msh.timeBeforeStoppingEmptyServer",
                CONFIG.msh.timeBeforeStoppingEmptyServer
        );
        // unescape turns any literal backslash-n or backslash-u00A7 text that remains after
        // Properties.load into a newline or a § sign.
        CONFIG.msh.infoHibernation = unescape(PROPERTIES.getProperty("msh.infoHibernation", CONFIG.msh.infoHibernation));
        CONFIG.msh.hibernationServerIcon = PROPERTIES.getProperty("msh.hibernationServerIcon", CONFIG.msh.hibernationServerIcon);
        CONFIG.msh.hibernationKickMessage = unescape(PROPERTIES.getProperty("msh.hibernationKickMessage", CONFIG.msh.hibernationKickMessage));
    }

    public static void saveConfig() {
        // newBufferedWriter by default creates or truncates the file, so each save replaces the
        // whole file. The last line is written without a trailing newline.
        try (BufferedWriter writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
            writer.write("# MSH Configuration File - auto-generated\n\n");

            writer.write("# Server Configuration\n");
            writer.write("server.pathName=" + CONFIG.server.pathName + "\n");
            writer.write("server.fileName=" + CONFIG.server.fileName + "\n");
            writer.write("server.version=" + CONFIG.server.version + "\n");
            writer.write("server.protocol=" + CONFIG.server.protocol + "\n\n");

            writer.write("# Commands Configuration\n");
            writer.write("commands.startServer=" + CONFIG.commands.startServer + "\n");
            writer.write("commands.startServerParam=" + CONFIG.commands.startServerParam + "\n");
            writer.write("commands.stopServer=" + CONFIG.commands.stopServer + "\n");
            writer.write("commands.stopServerAllowKill=" + CONFIG.commands.stopServerAllowKill + "\n\n");

            writer.write("# MSH Runtime Configuration\n");
            writer.write("msh.debug=" + CONFIG.msh.debug + "\n");
            writer.write("msh.enableCommands=" + CONFIG.msh.enableCommands + "\n");
            writer.write("msh.host=" + CONFIG.msh.host + "\n");
            writer.write("msh.port=" + CONFIG.msh.port + "\n");
            writer.write("msh.playerMonitorTime=" + CONFIG.msh.playerMonitorTime + "\n");
            writer.write("msh.timeBeforeStoppingEmptyServer=" + CONFIG.msh.timeBeforeStoppingEmptyServer + "\n");
            writer.write("msh.infoHibernation=" + escape(CONFIG.msh.infoHibernation) + "\n");
            writer.write("msh.hibernationServerIcon=" + CONFIG.msh.hibernationServerIcon + "\n");
            writer.write("msh.hibernationKickMessage=" + escape(CONFIG.msh.hibernationKickMessage));
        } catch (IOException e) {
            LogHandler.error("Failed to save config. Using defaults. " + e.getMessage());
        }
    }

    /**
     * Returns the single mutable instance rather than a copy, so a field changed by one caller is
     * seen by all others.
     */
    public static Config getConfig() {
        return CONFIG;
    }

    private static void saveDefaults() {
        // Generate a config file.
        saveConfig();
    }

    /**
     * A missing or empty key returns the default with no warning. Other values are trimmed before
     * parsing, so " 25565 " gives 25565, while "25565a" logs a warning and falls back to the
     * default.
     */
    private static int parseInt(String key, int defaultValue) {
        String val = PROPERTIES.getProperty(key);
        if (val == null || val.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            LogHandler.warn("Invalid number for key '" + key + "': " + val + ", using default: " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Turns each newline into a backslash and n and each § into its backslash-u escape, so a
     * multi-line message stays on one property line, and puts a backslash before a leading space,
     * which Properties.load would otherwise strip with the rest of the padding. Properties.load
     * decodes all three forms when it reads the file.
     */
    private static String escape(String s) {
        return s.replace("\n", "\\n").replace("§", "\\u00A7").replaceFirst("^ ", "\\\\ ");
    }

    private static String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\u00A7", "§");
    }

    /**
     * Groups settings by key prefix (server., commands. and msh.). The group references are final,
     * but every setting inside them is public and writable.
     */
    public static final class Config {
        public final Server server = new Server();
        public final Commands commands = new Commands();
        public final MSH msh = new MSH();
    }

    public static final class Server {
        public String pathName = "/home/container";
        public String fileName = "server.jar";
        public String version = "MSHJava";
        public int protocol = 1;
    }

    public static final class Commands {
        /**
         * The angle-bracket tokens are stored and saved verbatim; nothing in this class
         * substitutes them.
         */
        public String startServer = "java <Commands.StartServerParam> -jar <Server.FileName>";
        public String startServerParam = "-Xmx1024M -Xms1024M";
        public String stopServer = "stop";
        public int stopServerAllowKill = 10;
    }

    public static final class MSH {
        /**
         * debug and enableCommands act as flags that count as on when above zero, which is how
         * LogHandler.debug and Main's command handling test them.
         */
        public int debug = 1;
        public int enableCommands = 1;
        public int port = 25565;
        public String host = "localhost";
        public int playerMonitorTime = 60;
        public int timeBeforeStoppingEmptyServer = 30;
        public String infoHibernation = "                   §fserver status:\n                   §b§lHIBERNATING";
        public String hibernationServerIcon = "hibernation-server-icon.png";
        public String hibernationKickMessage = "§cServer is waking up... Please try again in a few seconds.";
    }
}
