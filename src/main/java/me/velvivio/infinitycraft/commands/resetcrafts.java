/*
 * Clears the plugin's saved crafts and results from the first world's persistent data when an
 * operator runs the command, replying to the sender either way.
 */
package me.velvivio.infinitycraft.commands;

import me.velvivio.infinitycraft.Infinitycraft;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.NotNull;

public class resetcrafts implements CommandExecutor {

    private final Infinitycraft plugin;

    public resetcrafts(Infinitycraft plugin) {

        this.plugin = plugin;

    }

    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {

        // Returning true after the refusal tells Bukkit the command was handled, so no usage
        // message is added.
        if (!sender.isOp()) {

            sender.sendMessage("Only operators can execute this command");
            return true;

        }

        // Both entries live on the first world in the server's world list.
        World world = sender.getServer().getWorlds().get(0);
        // Both keys are scoped to this plugin's namespace.
        NamespacedKey craftskey = new NamespacedKey(this.plugin, "infinitycraft-crafts");
        NamespacedKey resultskey = new NamespacedKey(this.plugin, "infinitycraft-results");

        PersistentDataContainer pdc = world.getPersistentDataContainer();
        // Removing an absent key leaves the container unchanged, so repeating the command is
        // harmless.
        pdc.remove(craftskey);
        pdc.remove(resultskey);
        sender.sendMessage("Deleted all previously saved crafts successfully");
        return true;


    }
}
