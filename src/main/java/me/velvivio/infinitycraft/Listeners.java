/*
 * A Bukkit listener that keeps the plug-in it was made with and declares no handlers.
 */
package me.velvivio.infinitycraft;

import org.bukkit.event.Listener;

public class Listeners implements Listener {

    private final Infinitycraft plugin;

    public Listeners(Infinitycraft plugin) {
        this.plugin = plugin;
    }

}
