// Stand-in for Bukkit's CommandSender.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    boolean isOp();

    void sendMessage(String message);

    Server getServer();
}
