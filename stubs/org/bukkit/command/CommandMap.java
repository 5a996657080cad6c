// Stand-in for Bukkit's CommandMap: the server's commands by name.
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** Registers the name while no other command holds it; the prefix is not used here. */
    public boolean register(String prefix, Command command) {
        return known.putIfAbsent(command.getName(), command) == null;
    }

    public Command getCommand(String name) { return known.get(name); }
}
