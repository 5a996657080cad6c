/*
 * Bukkit plugin that registers a configurable reward command and, when a player runs it, asks the
 * remote API on a background thread whether the claim is allowed, then runs the configured console
 * commands back on the server thread. A per-player timestamp map and a busy set, both concurrent
 * because the async task touches them, block repeated and overlapping claims. load runs on enable
 * and on reload, registering each distinct command name once and sending a start request that only
 * checks and logs the key. Messages, the key and reward commands are read from the config each
 * time they are used.
 */
package pl.prisavan.nagrody;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

public final class PrisaVan extends JavaPlugin implements Listener {

    // Nick gracza: 3-16 znaków albo kropka i 2-15 znaków
    private static final Pattern NICK = Pattern.compile("^(?:[A-Za-z0-9_]{3,16}|\\.[A-Za-z0-9_]{2,15})$");
    /**
     * key() trims and lowercases before matching, so an uppercase key in the config still passes.
     */
    private static final Pattern KEY = Pattern.compile("^[0-9a-f]{32}$");
    /**
     * Matched after trimming and lowercasing; allows 1-32 lowercase letters, digits, underscores
     * and hyphens.
     */
    private static final Pattern COMMAND = Pattern.compile("^[a-z0-9_-]{1,32}$");
    /**
     * Minimum gap in milliseconds between two accepted claim attempts by the same player.
     */
    private static final long COOLDOWN = 3000;

    // Gracze z trwającym zapytaniem HTTP i czas ich ostatniej próby
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();
    /**
     * Holds only accepted attempts and is cleared on quit, so rejoining resets the cooldown.
     */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();
    // Nazwy już zarejestrowanych komend
    private final Set<String> registered = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        load();
    }

    /** Rejestruje komendę z configu i łączy z API (włączenie, /prisavan reload). */
    private void load() {
        String name = getConfig().getString("komenda", "gift").trim().toLowerCase();
        if (!COMMAND.matcher(name).matches()) {
            getLogger().warning("Nieprawidlowa nazwa komendy w config.yml, uzywam /gift");
            name = "gift";
        }

        // add returns false for a name already registered, so reloading with the same name creates
        // no second command object.
        if (registered.add(name)) {
            Command cmd = new Command(name) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    // Players without prisavan.gift are stopped by testPermission and never reach
                    // claim.
                    return testPermission(sender) && claim(sender);
                }
            };
            cmd.setDescription("Odbierz nagrode za polubienie serwera na toplista.example");
            cmd.setPermission("prisavan.gift");
            try {
                commandMap().register("prisavan", cmd);
            } catch (Exception e) {
                // Removing the name lets a later reload try the registration again.
                registered.remove(name);
                getLogger().warning("Nie udalo sie zarejestrowac komendy /" + name + ": " + e);
            }
        }
        // More than one name means an earlier command is still registered next to the new one,
        // since none is ever unregistered.
        if (registered.size() > 1) {
            getLogger().info("Zmieniona nazwa komendy zadziala w pelni po restarcie serwera");
        }
        connect();
    }

    /** CommandMap przez getCommandMap(), a gdy tej metody brak - przez pole commandMap. */
    private CommandMap commandMap() throws Exception {
        try {
            // getCommandMap is called reflectively on the runtime server class; only
            // NoSuchMethodException falls back to the private commandMap field, and other
            // reflection errors propagate to load.
            return (CommandMap) getServer().getClass().getMethod("getCommandMap").invoke(getServer());
        } catch (NoSuchMethodException e) {
            Field f = getServer().getClass().getDeclaredField("commandMap");
            f.setAccessible(true);
            return (CommandMap) f.get(getServer());
        }
    }

    /** Klucz z configu albo null, gdy nie jest 32-znakowym hex. */
    private String key() {
        String k = getConfig().getString("klucz", "").trim().toLowerCase();
        // A missing, blank or malformed key yields null, which connect and claim treat as not
        // configured.
        return KEY.matcher(k).matches() ? k : null;
    }

    /** Komunikat z configu z kolorami '&'; pusty tekst nie jest wysyłany. */
    private void tell(Player p, String name) {
        // A null player, for example one who left during the request, or disabled messages means
        // nothing is sent.
        if (p == null || !getConfig().getBoolean("komunikaty.wlaczone", true)) return;
        String text = getConfig().getString("komunikaty." + name, "");
        if (!text.isEmpty()) p.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }

    private void connect() {
        String key = key();
        if (key == null) {
            getLogger().warning("Wpisz klucz z panelu toplista.example w plugins/PrisaVan/config.yml");
            return;
        }
        if (getConfig().getStringList("nagrody").isEmpty())
            getLogger().warning("Sekcja nagrody w config.yml jest pusta");

        // The start request runs off the server thread and its result is only logged, so a
        // rejected key still leaves the command registered.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            int code = Api.send("start", key, null);
            if (code == 200) getLogger().info("Polaczono z toplista.example");
            else if (code == 401) getLogger().warning("Nieprawidlowy klucz w config.yml - skopiuj go z panelu toplista.example");
            else getLogger().warning("Nie udalo sie polaczyc z toplista.example (" + code + ") " + Api.error);
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only "reload" is handled; other arguments return false so Bukkit shows the command's
        // usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            load();
            sender.sendMessage("PrisaVan: config przeladowany.");
            return true;
        }
        return false;
    }

    /** Wywoływane przy wpisaniu komendy odbioru nagrody. */
    private boolean claim(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Te komende wpisuje gracz w grze.");
            return true;
        }
        Player player = (Player) sender;
        final UUID id = player.getUniqueId();
        final String nick = player.getName();

        String key = key();
        // The key is reread on every claim, so a key corrected with reload is used immediately.
        if (key == null) { tell(player, "blad"); getLogger().warning("Brak klucza w config.yml - nagrody nie dzialaja"); return true; }
        // Nicks outside the pattern, such as "ab", are refused locally without contacting the API.
        if (!NICK.matcher(nick).matches()) { tell(player, "brak"); return true; }

        long now = System.currentTimeMillis();
        Long prev = last.get(id);
        // With attempts at t=0 and t=2500 ms the second is refused, while t=3000 is accepted;
        // busy.add tests and reserves the in-flight slot in one step and runs only after the time
        // check passes.
        if ((prev != null && now - prev < COOLDOWN) || !busy.add(id)) {
            tell(player, "cooldown");
            return true;
        }
        // Refused attempts never reach this line, so they do not extend the cooldown.
        last.put(id, now);

        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            int code = Api.send("odbierz", key, nick);
            try {
                // give dispatches commands and messages players, so it is scheduled back onto the
                // server thread with the captured id, nick and code.
                getServer().getScheduler().runTask(this, () -> give(id, nick, code));
            } catch (IllegalPluginAccessException e) {
                busy.remove(id); // plugin wyłączony w trakcie HTTP - zwolnij wpis
            }
        });
        return true;
    }

    /** Na wątku serwera: nagroda tylko po odpowiedzi 200. */
    private void give(UUID id, String nick, int code) {
        // Freed first so the player can claim again whatever the outcome.
        busy.remove(id);
        Player p = getServer().getPlayer(id);

        if (code == 200) {
            for (String cmd : getConfig().getStringList("nagrody")) {
                // Each configured command runs as the console with {gracz} replaced by the nick
                // captured at claim time, even when the player is offline.
                getServer().dispatchCommand(getServer().getConsoleSender(), cmd.replace("{gracz}", nick));
            }
            if (p == null) // wyszedł w czasie HTTP - komendy wykonano, ostrzeż operatora
                getLogger().warning("Gracz " + nick + " wyszedl przed odebraniem nagrody - komendy wykonano");
            tell(p, "odebrano");
        } else if (code == 204) {
            tell(p, "brak");
        } else if (code == 429) {
            tell(p, "cooldown");
        } else {
            tell(p, "blad");
            if (code == 401) getLogger().warning("Nieprawidlowy klucz w config.yml");
            else if (code == 0) getLogger().warning("Brak polaczenia z toplista.example " + Api.error);
            else getLogger().warning("toplista.example odpowiedzialo kodem " + code);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the timestamp is dropped on quit; the busy entry stays until give or the
        // disabled-plugin path removes it.
        last.remove(event.getPlayer().getUniqueId());
    }
}
