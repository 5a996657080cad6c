// Stand-in for Bukkit's CommandMap: the server's commands by name.
package org.bukkit.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** Registers prefix:name, and the name while no other command holds it. */
    public boolean register(String prefix, Command command) {
        known.put(prefix + ":" + command.getName(), command);
        return known.putIfAbsent(command.getName(), command) == null;
    }

    public Command getCommand(String name) { return known.get(name); }
}
