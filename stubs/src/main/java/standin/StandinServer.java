// Stand-in for a Paper server: loads plug-ins, runs their tasks on a tick loop, and takes console commands for one world.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandinServer implements Server, BukkitScheduler, PluginManager {
    /** A task that runs at tick next, then every period ticks when period is above 0. */
    public static class Task implements BukkitTask {
        public Runnable run;
        public long next, period;
    }

    public final List<Task> tasks = new CopyOnWriteArrayList<>();
    public final List<JavaPlugin> plugins = new ArrayList<>();
    public final UUID playerId = UUID.randomUUID();
    final Map<String, PluginCommand> commands = new HashMap<>();
    final Sender console = new Sender(this, "CONSOLE", true);
    final Sender player = new Sender(this, "Player", false);
    final StandinWorld world;
    final File root;
    boolean running = true;
    volatile long tick;

    public StandinServer(File root) throws IOException {
        this.root = root;
        world = new StandinWorld(this, new File(root, "world"));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandinServer server = new StandinServer(new File("."));
        File plugins = new File("plugins");
        plugins.mkdirs();
        for (File jar : plugins.listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line; (line = lines.poll()) != null;) server.console(line);
            server.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Reads plugin.yml from the class loader, creates the main class in it and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        for (Object command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put((String) command, new PluginCommand());
        }
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void tick() {
        tick++;
        for (Task task : tasks) {
            // Tasks run on the thread that calls tick(), and an exception leaves tick() and skips
            // the remaining tasks, where Bukkit's scheduler logs a failing task and goes on.
            if (task.next > tick) continue;
            if (task.period > 0) task.next += task.period;
            else tasks.remove(task);
            task.run.run();
        }
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                // drop, spawn, items, op, deop and stop are this server's own lines, not Paper
                // commands; drop and spawn take MATERIAL COUNT X Y Z, and only drop sets the
                // player as thrower.
                case "drop", "spawn" -> {
                    Material material = Material.getMaterial(words[1].toUpperCase());
                    if (material == null) throw new IllegalArgumentException("unknown material " + words[1]);
                    Location location = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                    // Items here stay at the given point and never fall, merge or despawn, unlike
                    // in a Paper world.
                    Item item = world.dropItem(location, new ItemStack(material, Integer.parseInt(words[2])));
                    if (words[0].equals("drop")) item.setThrower(playerId);
                }
                case "items" -> world.items.forEach(System.out::println);
                case "op", "deop" -> player.op = words[0].equals("op");
                case "stop" -> {
                    // Persistent data reaches disk only here; Paper also saves worlds on its own
                    // while running.
                    world.save();
                    running = false;
                }
                case "" -> {
                }
                default -> {
                    // A leading slash runs the command as the player, otherwise as the console,
                    // which is made an operator.
                    boolean byPlayer = words[0].startsWith("/");
                    String name = words[0].substring(byPlayer ? 1 : 0);
                    PluginCommand command = commands.get(name);
                    if (command == null) throw new IllegalArgumentException("unknown command " + name);
                    command.execute(byPlayer ? player : console, name, Arrays.copyOfRange(words, 1, words.length));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
        }
    }

    private Task schedule(Runnable run, long delay, long period) {
        Task task = new Task();
        task.run = run;
        task.next = tick + delay;
        task.period = period;
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The thread starts at once and the returned task is in no list, so tick() never sees it,
        // whereas Bukkit tracks async tasks and can cancel them.
        new Thread(task).start();
        return new Task();
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** This stand-in fires no events, so listeners are not kept. */
    public void registerEvents(Listener listener, Plugin plugin) {
    }
}

/** The console, the player, or an item; prints each message with its name. */
class Sender implements CommandSender {
    final StandinServer server;
    final String name;
    boolean op;

    Sender(StandinServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
    }

    public boolean isOp() {
        return op;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public Server getServer() {
        return server;
    }
}

/** A stack lying at a place in the world, valid until removed. */
class StandinItem extends Sender implements Item {
    final StandinWorld world;
    final Location location;
    final ItemStack stack;
    UUID thrower;

    StandinItem(StandinWorld world, Location location, ItemStack stack) {
        super(world.server, "Item", false);
        this.world = world;
        this.location = location;
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public UUID getThrower() {
        return thrower;
    }

    public void setThrower(UUID uuid) {
        thrower = uuid;
    }

    public Location getLocation() {
        return location;
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    public boolean isValid() {
        return world.items.contains(this);
    }

    public void remove() {
        world.items.remove(this);
        System.out.println("Removed " + stack + " at " + location);
    }

    public String toString() {
        return stack + " at " + location + " thrower " + (thrower == null ? "none" : thrower);
    }
}

/** The world's item entities and its persistent data, kept in data.properties in its folder. */
class StandinWorld implements World, PersistentDataContainer {
    final StandinServer server;
    final List<StandinItem> items = new ArrayList<>();
    final Properties data = new Properties();
    final File file;

    StandinWorld(StandinServer server, File folder) throws IOException {
        this.server = server;
        file = new File(folder, "data.properties");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                data.load(reader);
            }
        }
    }

    void save() {
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            data.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        return items.stream().filter(cls::isInstance).map(cls::cast).toList();
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        // Particles and sounds are only printed with their location; count, offsets, volume and
        // pitch are dropped.
        System.out.println("Particle " + particle + " at " + location);
    }

    public Item dropItem(Location location, ItemStack stack) {
        StandinItem item = new StandinItem(this, location, stack);
        items.add(item);
        System.out.println("Dropped " + stack + " at " + location);
        return item;
    }

    public void playSound(Entity entity, Sound sound, SoundCategory category, float volume, float pitch) {
        System.out.println("Sound " + sound + " at " + entity.getLocation());
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        data.put(key.toString(), value);
    }

    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // The type is ignored and the stored value is cast back unchecked, where Bukkit converts
        // by type and rejects a value stored under another type.
        return (C) data.get(key.toString());
    }

    public void remove(NamespacedKey key) {
        data.remove(key.toString());
    }
}
