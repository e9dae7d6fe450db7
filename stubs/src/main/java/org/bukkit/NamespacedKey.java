// Stand-in for Bukkit's NamespacedKey: "namespace:key", the namespace being the plug-in's name in lower case.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.key = plugin.getName().toLowerCase(Locale.ROOT) + ":" + key;
    }

    @Override
    public String toString() {
        return key;
    }
}
