/*
 * Runs the plug-in end to end: each test starts a fresh StandinServer in its own temporary folder,
 * feeds it console lines that drop or spawn items, ticks it until a condition holds, then checks
 * captured standard output, the requests the local HTTP model received, the world's items and its
 * persistent data. setUp swaps System.out for the out buffer before anything prints, so printed()
 * sees server and plug-in messages alike; tearDown stops the HTTP server and restores the real
 * stream. The handler reads the status and reply fields on every request, so a test sets them
 * before it drops items. start() must run before any helper that touches server or plugin.
 */
package me.velvivio.infinitycraft;

import static org.bukkit.persistence.PersistentDataType.STRING;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Drives the plug-in as the stand-in server loads, ticks and commands it; a local HTTP server answers as the model. */
class InfinitycraftTest {
    /**
     * start() puts each server in a subfolder named by System.nanoTime(), so a test that starts
     * twice gets a separate world, data file and config.
     */
    @TempDir
    File tmp;
    /**
     * out.reset() lets a test search only what is printed after that point, as the second half of
     * the failed-combine test does.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    /**
     * The HTTP server's dispatch thread adds to this while the test thread reads it, so it must be
     * a thread-safe list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer model;
    int status = 200;
    String reply = "2 stone";
    StandinServer server;
    Infinitycraft plugin;
    File config;

    @BeforeEach
    void setUp() throws Exception {
        System.setOut(new PrintStream(out, true));
        // Port 0 lets the system pick a free port; start() reads it back through getAddress() for
        // the config URL.
        model = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        model.createContext("/api/chat", exchange -> {
            // Each entry is the Authorization header, one space, then the raw JSON body, which is
            // why tests match the prefix "Bearer key {".
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = ("{\"message\":{\"content\":\"" + reply + "\"}}").getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        model.start();
    }

    @AfterEach
    void tearDown() {
        model.stop(0);
        System.setOut(stdout);
    }

    /** Starts a server in a new folder; a config not null is written first, after the model's URL and a key. */
    void start(String settings) throws Exception {
        File root = new File(tmp, String.valueOf(System.nanoTime()));
        config = new File(root, "plugins/Infinitycraft/config.yml");
        // With null no file is written, so the plug-in must create its default config; otherwise
        // settings follows the URL and key lines, and an empty string gives just those two.
        if (settings != null) {
            config.getParentFile().mkdirs();
            Files.writeString(config.toPath(), "ollama-api-url: http://localhost:" + model.getAddress().getPort() + "/api\napi-key: key\n" + settings);
        }
        server = new StandinServer(root);
        server.load(getClass().getClassLoader());
        plugin = (Infinitycraft) server.plugins.get(0);
    }

    void console(String... lines) {
        for (String line : lines) server.console(line);
    }

    /** Drops, or spawns, 1 DIRT then 1 BONE_MEAL at x. */
    void pair(String how, int x) {
        // Each line reads how MATERIAL COUNT X Y Z, so both items land at the same point, x 64 0.
        console(how + " DIRT 1 " + x + " 64 0", how + " BONE_MEAL 1 " + x + " 64 0");
    }

    boolean printed(String text) {
        return out.toString().contains(text);
    }

    /** Ticks until done, for at most ten seconds. */
    void tickUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each tick, with a 5 ms sleep between ticks so model replies
        // handled on other threads can arrive; after 10 seconds the assertion fails with "timed
        // out".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            server.tick();
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    List<Item> items() {
        return List.copyOf(server.getWorlds().get(0).getEntitiesByClass(Item.class));
    }

    PersistentDataContainer pdc() {
        return server.getWorlds().get(0).getPersistentDataContainer();
    }

    NamespacedKey key(String name) {
        return new NamespacedKey(plugin, "infinitycraft-" + name);
    }

    @Test
    void enablesWithConfigAndLoop() throws Exception {
        start(null);
        // start(null) wrote no config, so the file on disk must equal the bundled /config.yml byte
        // for byte.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config.toPath()));
        assertTrue(server.tasks.stream().anyMatch(task -> task.run instanceof LoopTask && task.period == 20));
        start("model: mine\n");
        assertEquals("mine", plugin.getConfig().getString("model", null));
    }

    @Test
    void resetcraftsClearsSavedCraftsForOperatorsOnly() throws Exception {
        start(null);
        pdc().set(key("crafts"), STRING, "1 dirt + 1 stone");
        pdc().set(key("results"), STRING, "1 STONE");
        // The slash sends it as the player, who is not yet an operator, so both saved values must
        // survive; the op line then grants operator.
        console("/resetcrafts");
        assertTrue(printed("[Player] Only operators can execute this command"));
        assertEquals("1 dirt + 1 stone", pdc().get(key("crafts"), STRING));
        console("op", "/resetcrafts");
        assertTrue(printed("[Player] Deleted all previously saved crafts successfully"));
        assertNull(pdc().get(key("crafts"), STRING));
        assertNull(pdc().get(key("results"), STRING));
    }

    @Test
    void combinesTwoThrownItemsWithinOneBlock() throws Exception {
        start("model: m1\n");
        // The first two items are under a block apart (0.5 on x and y) while the last two are 2
        // blocks apart, so only one pair is sent and 4 items become 3.
        console("drop DIRT 1 0 64 0", "drop BONE_MEAL 1 0.5 64.5 0", "drop DIRT 1 10 64 0", "drop BONE_MEAL 1 12 64 0");
        tickUntil(() -> items().size() == 3);
        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request.startsWith("Bearer key {") && request.contains("\"model\":\"m1\""), request);
        assertTrue(request.contains("\"content\":\"1 dirt + 1 bone_meal\""), request);
        // Two of the four were removed and the result appended, leaving DIRT at 10, BONE_MEAL at
        // 12 and the result at index 2.
        Item made = items().get(2);
        assertEquals("ItemStack{STONE x 2}", made.getItemStack().toString());
        // The result appears at the first item's point, 0 64 0, not the second's 0.5 64.5 0.
        assertEquals(List.of(0.0, 64.0, 0.0), List.of(made.getX(), made.getY(), made.getZ()));
        assertEquals(server.playerId, made.getThrower());
        for (String effect : List.of("SPELL", "VILLAGER_HAPPY", "ENTITY_CHICKEN_EGG")) assertTrue(printed(effect + " at 0.0 64.0 0.0"), effect);
    }

    @Test
    void failedCombineKeepsBothItemsAndSendsThemOnce() throws Exception {
        status = 401;
        start("");
        pair("drop", 0);
        tickUntil(() -> printed("Sound ITEM_FIRECHARGE_USE"));
        assertTrue(printed("Particle VILLAGER_ANGRY"));
        // 41 ticks cover two runs of a 20-tick loop, so a repeated request would show up here.
        ticks(41);
        assertEquals(2, items().size());
        assertEquals(1, requests.size());
        Item removed = items().get(0);
        removed.remove();
        // One more loop period must drop the removed item from LoopTask.checkedItems.
        ticks(20);
        assertFalse(LoopTask.checkedItems.contains(removed));
        // With the model stopped the request cannot connect at all; the new pair at x 5 must still
        // fail, leaving the old item plus the 2 new ones.
        model.stop(0);
        out.reset();
        pair("drop", 5);
        tickUntil(() -> printed("Sound ITEM_FIRECHARGE_USE"));
        assertEquals(3, items().size());
    }

    @Test
    void anItemIsSentInOnePairAtATime() throws Exception {
        start("");
        pair("drop", 0);
        // Three items at one point: the first pair combines, then its result combines with the
        // STICK, so 2 requests leave 1 item.
        console("drop STICK 1 0 64 0");
        tickUntil(() -> items().size() == 1);
        assertEquals(2, requests.size());
    }

    @Test
    void savedCraftsAnswerEitherOrderWithoutAsking() throws Exception {
        start("");
        pair("drop", 0);
        tickUntil(() -> items().size() == 1);
        // Both orders are saved as newline-joined lines, and results line up with crafts line by
        // line.
        assertEquals("1 dirt + 1 bone_meal\n1 bone_meal + 1 dirt", pdc().get(key("crafts"), STRING));
        assertEquals("2 STONE\n2 STONE", pdc().get(key("results"), STRING));
        // The reversed pair at x 5 must be answered from the saved crafts: 2 items, the old and
        // the new result, and still 1 request.
        console("drop BONE_MEAL 1 5 64 0", "drop DIRT 1 5 64 0");
        tickUntil(() -> items().size() == 2);
        assertEquals(1, requests.size());
    }

    @Test
    void savedCraftsMatchWholeLines() throws Exception {
        start("");
        // "1 dirt + 1 stone" is a prefix of the first saved line, so the single request shows that
        // only whole lines match; the new craft is appended after a newline.
        pdc().set(key("crafts"), STRING, "1 dirt + 1 stone_bricks\n1 stone_bricks + 1 dirt");
        pdc().set(key("results"), STRING, "3 OAK_LOG\n3 OAK_LOG");
        console("drop DIRT 1 0 64 0", "drop STONE 1 0 64 0");
        tickUntil(() -> items().size() == 1);
        assertEquals(1, requests.size());
        assertTrue(pdc().get(key("crafts"), STRING).endsWith("\n1 dirt + 1 stone\n1 stone + 1 dirt"));
    }

    @Test
    void withoutSaveCraftsEveryPairIsAsked() throws Exception {
        start("save-crafts: false\n");
        pair("drop", 5);
        tickUntil(() -> items().size() == 1);
        pair("drop", 10);
        tickUntil(() -> items().size() == 2);
        assertEquals(2, requests.size());
        assertNull(pdc().get(key("crafts"), STRING));
    }

    @Test
    void itemsNoOneThrewNeedAllowAnyItem() throws Exception {
        start("");
        // spawn leaves no thrower, so within 41 ticks no request may be made.
        pair("spawn", 0);
        ticks(41);
        assertEquals(0, requests.size());
        start("allow-any-item: true\n");
        pair("spawn", 0);
        tickUntil(() -> items().size() == 1);
    }

    @Test
    void replyMustBeACountAndAListedItem() throws Exception {
        start("");
        ItemStack dirt = new ItemStack(Material.DIRT, 1);
        // The replies break the expected COUNT ID form in turn: word order, an extra word, WATER
        // (not an item in this Material), an unknown ID, and 2147483648, one more than
        // Integer.MAX_VALUE.
        for (String bad : List.of("stone 2", "2 stone now", "2 water", "2 oak", "2147483648 stone")) {
            reply = bad;
            assertNull(AI.generate(dirt, dirt, plugin), bad);
        }
        // A negative count and mixed case are still expected to give a STICK stack of -1.
        reply = "-1 Stick";
        assertEquals("ItemStack{STICK x -1}", AI.generate(dirt, dirt, plugin).toString());
    }
}
