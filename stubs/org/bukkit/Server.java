/*
 * Stand-in for the Bukkit server (the host program), also its plugin manager, scheduler, console
 * and players. It loads the plugin from plugin.yml into plugins/NAME and runs typed lines:
 * "/command args" as the console, "Nick: /command args" as player Nick, "Nick: quit".
 */
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    // Typed lines and runTask tasks run one at a time on the server thread
    private final ExecutorService main = Executors.newSingleThreadExecutor(), async = Executors.newCachedThreadPool();
    private final CommandMap commandMap = new CommandMap();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    // Permissions that players hold: default true in plugin.yml
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final CommandSender console = new Sender(null);
    private volatile boolean enabled;

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        try {
            server.start(new File("plugins"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) if (!line.trim().isEmpty()) server.type(line.trim());
        } finally {
            server.stop();
        }
    }

    /** Creates the plugin that plugin.yml names, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public void start(File plugins) throws Exception {
        Map<String, Map<String, Map<String, Object>>> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(plugins, name));
        yml.getOrDefault("permissions", new HashMap<>()).forEach((perm, p) -> {
            if (Boolean.TRUE.equals(p.get("default"))) granted.add(perm);
        });
        yml.getOrDefault("commands", new HashMap<>()).forEach((cmd, c) -> {
            Command command = new Command(cmd) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    if (testPermission(sender) && !plugin.onCommand(sender, this, label, args)) sender.sendMessage(String.valueOf(c.get("usage")));
                    return true;
                }
            };
            command.setPermission((String) c.get("permission"));
            commandMap.register(name.toLowerCase(), command);
        });
        enabled = true;
        main.submit(plugin::onEnable).get();
    }

    /** Runs one typed line on the server thread. */
    public void type(String line) throws Exception {
        main.submit(() -> {
            int colon = line.startsWith("/") ? -1 : line.indexOf(':');
            String nick = line.substring(0, Math.max(colon, 0)).trim(), rest = line.substring(colon + 1).trim().replaceFirst("^/", "");
            if (colon < 0) return dispatchCommand(console, rest);
            if (!rest.equals("quit")) return dispatchCommand(players.computeIfAbsent(nick, Gamer::new), rest);
            Player player = players.remove(nick);
            if (player == null) return false;
            PlayerQuitEvent event = new PlayerQuitEvent(player);
            for (Listener l : listeners) for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event)) m.invoke(l, event);
            }
            return true;
        }).get();
    }

    /** Lets tasks in flight finish, then disables the plugin and ends the server's threads. */
    public void stop() throws Exception {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
        main.submit(() -> enabled = false).get();
        main.shutdown();
    }

    public Server getPluginManager() { return this; }

    public Server getScheduler() { return this; }

    public CommandMap getCommandMap() { return commandMap; }

    public CommandSender getConsoleSender() { return console; }

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { async.execute(task); }

    public void runTask(JavaPlugin plugin, Runnable task) {
        if (!enabled) throw new IllegalPluginAccessException("Plugin wylaczony");
        main.execute(task);
    }

    public Player getPlayer(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Runs a registered command; any other is printed, to show what would have run. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" +");
        Command command = commandMap.getCommand(words[0].toLowerCase());
        if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        System.out.println("[komenda] /" + line);
        return false;
    }

    /** The console (no name, every permission) or a player. */
    private class Sender implements CommandSender {
        final String name;

        Sender(String name) { this.name = name; }

        public void sendMessage(String message) { System.out.println(name == null ? message : "[" + name + "] " + message); }

        public boolean hasPermission(String permission) { return name == null || granted.contains(permission); }
    }

    private final class Gamer extends Sender implements Player {
        Gamer(String name) { super(name); }

        public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }

        public String getName() { return name; }
    }
}
