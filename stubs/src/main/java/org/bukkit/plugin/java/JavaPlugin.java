// Stand-in for Bukkit's JavaPlugin: the stand-in server hands it its name, data folder and server through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return name;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration() {};
            try {
                // Unlike Bukkit, a missing file throws here instead of giving an empty config, and
                // the jar's config.yml is not set as defaults.
                config.load(new File(dataFolder, "config.yml"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        if (out.exists() && !replace) return;
        out.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            // A resource missing from the jar throws NullPointerException here, where Bukkit
            // throws IllegalArgumentException.
            Files.write(out.toPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }
}
