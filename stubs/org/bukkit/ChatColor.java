// Stand-in for Bukkit's ChatColor: only the '&' colour code translation.
package org.bukkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatColor {

    private ChatColor() { }

    public static String translateAlternateColorCodes(char alt, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(alt)) + "([0-9a-fk-orA-FK-OR])", Matcher.quoteReplacement("\u00a7") + "$1");
    }
}
