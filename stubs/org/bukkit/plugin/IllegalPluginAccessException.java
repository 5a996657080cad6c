// Stand-in for Bukkit's IllegalPluginAccessException: a disabled plugin scheduled a task.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
