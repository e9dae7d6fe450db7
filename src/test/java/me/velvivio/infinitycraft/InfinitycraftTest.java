package me.velvivio.infinitycraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Drives the plug-in as the stand-in server loads, ticks and commands it. */
class InfinitycraftTest {
    @TempDir
    File tmp;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    StandinServer server;
    Infinitycraft plugin;
    File data;

    @BeforeEach
    void captureOutput() {
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(stdout);
    }

    /** Starts a server in a new folder, with this config.yml in the plug-in's data folder when not null. */
    void start(String config) throws Exception {
        File root = new File(tmp, String.valueOf(System.nanoTime()));
        data = new File(root, "plugins/Infinitycraft");
        if (config != null) {
            data.mkdirs();
            Files.writeString(new File(data, "config.yml").toPath(), config);
        }
        server = new StandinServer(root);
        server.load(getClass().getClassLoader());
        plugin = (Infinitycraft) server.plugins.get(0);
    }

    @Test
    void enablesWithConfigAndLoop() throws Exception {
        start(null);
        String shipped = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
        assertEquals(shipped, Files.readString(new File(data, "config.yml").toPath()));
        assertTrue(server.tasks.stream().anyMatch(task -> task.run instanceof LoopTask && task.period == 20));
        start("model: mine\n");
        assertEquals("model: mine\n", Files.readString(new File(data, "config.yml").toPath()));
        assertEquals("mine", plugin.getConfig().getString("model", null));
    }

    @Test
    void resetcraftsClearsSavedCraftsForOperatorsOnly() throws Exception {
        start(null);
        PersistentDataContainer pdc = server.getWorlds().get(0).getPersistentDataContainer();
        NamespacedKey crafts = new NamespacedKey(plugin, "infinitycraft-crafts");
        NamespacedKey results = new NamespacedKey(plugin, "infinitycraft-results");
        pdc.set(crafts, PersistentDataType.STRING, "1 dirt + 1 stone");
        pdc.set(results, PersistentDataType.STRING, "1 STONE");
        server.console("/resetcrafts");
        assertTrue(out.toString().contains("[Player] Only operators can execute this command"));
        assertEquals("1 dirt + 1 stone", pdc.get(crafts, PersistentDataType.STRING));
        server.console("op");
        server.console("/resetcrafts");
        assertTrue(out.toString().contains("[Player] Deleted all previously saved crafts successfully"));
        assertNull(pdc.get(crafts, PersistentDataType.STRING));
        assertNull(pdc.get(results, PersistentDataType.STRING));
    }
}
