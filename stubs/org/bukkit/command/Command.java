// Stand-in for Bukkit's Command: a named command with an optional permission.
package org.bukkit.command;

public abstract class Command {

    private final String name;
    private String permission;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }

    // No help list here to show it in
    public void setDescription(String description) { }

    public void setPermission(String permission) { this.permission = permission; }

    /** Sends a refusal and returns false when the sender lacks the permission. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage("Brak uprawnien do /" + name);
        return false;
    }
}
