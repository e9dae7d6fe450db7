// Stand-in for Bukkit's Entity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();

    double getX();

    double getY();

    double getZ();

    boolean isValid();

    void remove();
}
