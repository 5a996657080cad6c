// Stand-in for Bukkit's JavaPlugin (the plugin's base class) with its config.yml and logger.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Server;
import org.bukkit.command.*;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private File config;
    private Object root;

    /** Called by the server before onEnable: makes the data folder and logs to the console. */
    public final void init(Server server, File folder) {
        this.server = server;
        config = new File(folder, "config.yml");
        folder.mkdirs();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { System.out.println("[" + r.getLevel() + "] [" + folder.getName() + "] " + r.getMessage()); }

            public void flush() { }

            public void close() { }
        });
    }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    /**
     * Returns the plugin itself, unlike Bukkit, which returns a FileConfiguration.
     */
    public JavaPlugin getConfig() { return this; }

    /** Copies config.yml from the jar only when the data folder has none. */
    public void saveDefaultConfig() {
        if (!config.exists()) try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, config.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        reloadConfig();
    }

    public void reloadConfig() {
        // A missing or unreadable file throws here, unlike Bukkit, which gives an empty config.
        try (Reader in = new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8)) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void onEnable() { }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    // The config's values by dotted path, such as komunikaty.blad
    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = get(path);
        // Every element is kept as text, null included, unlike Bukkit, which keeps only strings
        // and primitive wrappers.
        if (value instanceof List) for (Object o : (List<?>) value) list.add(String.valueOf(o));
        return list;
    }
}
