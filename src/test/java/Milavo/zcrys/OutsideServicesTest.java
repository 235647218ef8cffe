/*
 * Exercises the plugin's contact with services outside the game: the join-time update check, MySQL
 * storage, clan-shared rewards and the JSON event webhook. Each test writes settings with config()
 * before start(), and restarts with stop(), config() and start() to change them. The update
 * address is a system property that is set to a refused loopback port before every test and
 * cleared after it. The MySQL test needs a reachable database, and the sql and count helpers open
 * a fresh JDBC connection for each call.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.ModrinthStandIn;
import standin.StandInPlayer;

class OutsideServicesTest extends ServerTest {
    /**
     * System property that carries the update-check address; each test starts with it pointing at
     * a loopback port with nothing listening.
     */
    static final String API = "kothwars.modrinth.api";
    /**
     * JDBC URL for the helper queries; it must name the same database as the config values the
     * MySQL test writes, or count would read other tables.
     */
    static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/kothwars_test?useSSL=false&allowPublicKeyRetrieval=true";

    /** Every join runs the update check: keep it on a closed loopback port, never the internet. */
    @BeforeEach
    void closedUpdateAddress() throws Exception {
        // Port 0 makes the system pick a free port, and the socket closes when the try ends, so
        // connections to that port are refused at once instead of timing out.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(API, "http://127.0.0.1:" + socket.getLocalPort() + "/v2");
        }
    }

    @AfterEach
    void clearUpdateAddress() {
        // Clearing the property keeps a leftover address from reaching test classes that run later
        // in the same JVM.
        System.clearProperty(API);
    }

    @Test
    void newerVersionIsShownOnJoinOnlyToNotifyHolders() {
        start();
        // The version and text given here are what Alex's messages are checked for below.
        server.handle("modrinth 1.1.0 Faster captures");
        // Bob joins without op, so he is the player who must receive nothing.
        StandInPlayer bob = server.join("Bob");
        server.handle("op Alex");
        StandInPlayer alex = server.join("Alex");
        // The messages arrive some time after join returns, so the test polls for up to 5 instead
        // of checking once.
        assertTrue(server.waitUntil(() -> received(alex, "Faster captures"), 5));
        assertTrue(received(alex, "⚡ KOTHWARS UPDATE! ⚡ A new version is available! (1.1.0)"));
        assertTrue(received(alex, "You are using: 1.0.0"));
        // Waiting half a second gives a late message time to reach Bob; checking straight away
        // would pass even if one were on its way.
        server.waitSeconds(0.5);
        assertTrue(bob.getMessages().isEmpty());
    }

    @Test
    void upToDateAndErrorsGoOnlyToDebugHolders() throws Exception {
        start();
        // The same version as the one running, so the check should report up to date.
        server.handle("modrinth 1.0.0 Same");
        server.handle("op Alex");
        server.handle("join Bob");
        StandInPlayer alex = server.join("Alex");
        StandInPlayer bob = server.player("Bob");
        assertTrue(server.waitUntil(() -> received(alex, "Plugin is up to date"), 5));
        server.waitSeconds(0.5);
        assertTrue(bob.getMessages().isEmpty());
        assertFalse(received(alex, "KOTHWARS UPDATE"));

        // Calling the setup again points the property at a new refused port, so the next join's
        // check fails.
        closedUpdateAddress();
        // Alex leaves and rejoins because each join runs the check again.
        server.handle("quit Alex");
        server.handle("join Alex");
        assertTrue(server.waitUntil(() -> received(alex, "Error checking updates"), 5));

        // While this object runs, the rejoin is expected to report a missing latest version rather
        // than a connection error; the finally block stops it even if the assertion fails.
        ModrinthStandIn empty = new ModrinthStandIn();
        try {
            server.handle("quit Alex");
            server.handle("join Alex");
            assertTrue(server.waitUntil(() -> received(alex, "Could not fetch latest version"), 5));
        } finally {
            empty.stop();
        }
    }

    @Test
    void mysqlKeepsKothsAndRewardsAndDeletesThem() throws Exception {
        // Dropping both tables lets the counts of 1 below come only from this test.
        sql("DROP TABLE IF EXISTS koth_rewards");
        sql("DROP TABLE IF EXISTS koths");
        config("database.type", "mysql");
        config("database.mysql.host", "127.0.0.1");
        // The port is written as a number.
        config("database.mysql.port", 3306);
        config("database.mysql.database", "kothwars_test");
        config("database.mysql.username", "kothwars");
        config("database.mysql.password", "kothwars");
        start();
        assertTrue(server.printed("Database MySQL connected successfully!"));
        admin("Alex");
        createKoth("Alex", "Keep", "0 63 0", "4 66 4");
        plugin.getKothManager().addKothReward("Keep", new ItemStack(Material.EMERALD, 3));
        // The counts come from a separate connection, so they show rows written to the database
        // and not only state held by the plugin.
        assertEquals(1, count("koths"));
        assertEquals(1, count("koth_rewards"));

        server.stop();
        // With the reward file deleted before the restart, the emerald reward seen after start can
        // only come from MySQL; assertTrue also shows the file existed.
        assertTrue(new File(dir.toFile(), "plugins/KothWars/Reward/keep.yml").delete());
        start();
        KD keep = plugin.getKothManager().getKoth("Keep");
        assertNotNull(keep);
        // 4 is the far corner's X from "4 66 4" given to createKoth.
        assertEquals(4, keep.getMaxX());
        assertEquals(Material.EMERALD, keep.getRewards().get(0).getType());
        assertEquals(3, keep.getRewards().get(0).getAmount());

        server.handle("koth delete Keep");
        assertTrue(server.printed("KOTH 'Keep' deleted."));
        // Deleting must clear the koth's rows from both tables.
        assertEquals(0, count("koths"));
        assertEquals(0, count("koth_rewards"));

        server.stop();
        // A wrong password makes the connection fail; the plugin must still shut down without a
        // disabling error.
        config("database.mysql.password", "wrong");
        start();
        server.stop();
        assertFalse(server.printed("Error occurred while disabling"));
        assertTrue(server.printed("Disabled gracefully."));
    }

    @Test
    void clanMembersOnlineShareTheRewardsAndAClanlessWinnerWinsAlone() throws Exception {
        config("clan.enabled", true);
        config("clan.mode", "clan");
        config("clan.scope", "online");
        start();
        // The webhook test below reads these same values back as coordinates "2,60,2 to 4,70,4"
        // and a capture time of 1.
        plugin.getKothManager().addKoth(new KD("Hill", "world", 2, 60, 2, 4, 70, 4, 1, new ArrayList<>()));
        plugin.getKothManager().addKothReward("Hill", new ItemStack(Material.DIAMOND, 2));
        // Dave joins too but gets no clan, so he can win clanless later.
        for (String name : List.of("Alex", "Bob", "Carl", "Dave")) {
            server.handle("join " + name);
        }
        server.handle("clan Alex RED");
        server.handle("clan Bob RED");
        server.handle("clan Carl BLUE");
        StandInPlayer alex = server.player("Alex"), bob = server.player("Bob");
        StandInPlayer carl = server.player("Carl"), dave = server.player("Dave");

        capture("Alex");
        // Alex and Bob are both RED and each receive the full 2 diamonds; Carl of BLUE gets
        // nothing.
        assertEquals(2, alex.getInventory().getItem(0).getAmount());
        assertEquals(2, bob.getInventory().getItem(0).getAmount());
        assertNull(carl.getInventory().getItem(0));
        assertTrue(received(bob, "Your clan RED won KOTH Hill! You received the rewards."));
        // Only Bob gets the clan message; Alex, who made the capture, does not.
        assertFalse(received(alex, "Your clan RED"));
        assertFalse(received(carl, "Your clan"));
        assertTrue(server.printed("Rewards given to 2 members of clan RED."));

        // Alex steps out so that Dave stands in the koth alone for the next capture.
        server.handle("move Alex 10 64 10");
        capture("Dave");
        assertEquals(2, dave.getInventory().getItem(0).getAmount());
        // Alex and Bob still hold 2, not 4, so Dave's clanless win rewarded no one else.
        assertEquals(2, alex.getInventory().getItem(0).getAmount());
        assertEquals(2, bob.getInventory().getItem(0).getAmount());
        // Exactly one line with "of clan" may be among Dave's messages; the clanless win must not
        // add another.
        assertEquals(1, dave.getMessages().stream().filter(m -> m.contains("of clan")).count());
    }

    @Test
    void kothEventsArePostedAsJsonAndNotWithoutAnAddress() throws Exception {
        // The HTTP server's handler thread adds bodies while the test thread reads them, hence the
        // concurrent list.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 picks a free loopback port; backlog 0 leaves the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends an empty response with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            config("events.webhook-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook");
            start();
            plugin.getKothManager().addKoth(new KD("Hill", "world", 2, 60, 2, 4, 70, 4, 1, new ArrayList<>()));
            server.handle("join Alex");
            capture("Alex");
            // A capture posts five events: KOTH_START, PLAYER_ENTER, PLAYER_CAPTURING, KOTH_STOP
            // and PLAYER_WON.
            assertTrue(server.waitUntil(() -> bodies.size() >= 5, 5));
            // The short extra wait lets a sixth, unwanted post arrive before the exact count is
            // checked.
            server.waitSeconds(0.3);
            assertEquals(5, bodies.size());
            Map<String, JSONObject> events = new HashMap<>();
            for (String body : bodies) {
                JSONObject event = (JSONObject) JSONValue.parse(body);
                assertEquals("Hill", event.get("koth"));
                // Keyed by event type so that each one's fields can be looked up below.
                events.put((String) event.get("event"), event);
            }
            assertNull(events.get("KOTH_START").get("player"));
            // json-simple parses whole numbers as Long, hence 1L.
            assertEquals(1L, data(events, "KOTH_START").get("capture_time"));
            assertEquals("2,60,2 to 4,70,4", data(events, "KOTH_START").get("coordinates"));
            assertEquals("Alex", events.get("PLAYER_ENTER").get("player"));
            assertEquals("world", data(events, "PLAYER_ENTER").get("world"));
            assertEquals(server.player("Alex").getUniqueId().toString(), events.get("PLAYER_CAPTURING").get("player_uuid"));
            assertEquals(1L, data(events, "PLAYER_CAPTURING").get("total_capture_time"));
            assertEquals("manual_stop", data(events, "KOTH_STOP").get("reason"));
            assertEquals("Alex", events.get("PLAYER_WON").get("player"));
            assertEquals(1L, data(events, "PLAYER_WON").get("player_captures"));

            server.stop();
            // An empty URL must turn posting off: no new body arrives and no send error is
            // printed.
            config("events.webhook-url", "");
            start();
            server.handle("koth start Hill");
            server.handle("koth stop Hill");
            server.waitSeconds(0.5);
            assertTrue(server.printed("KOTH Hill has been stopped."));
            assertEquals(5, bodies.size());
            assertFalse(server.printed("Could not send event"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }

    /** Starts Hill, walks the player in and waits for the win. */
    void capture(String player) {
        server.handle("koth start Hill");
        server.handle("move " + player + " 3 64 3");
        // Waits up to 5 for the win line on the console.
        assertTrue(server.waitUntil(() -> server.printed(player + " captured KOTH Hill!"), 5));
        // One more tick so the tick after the win runs before the caller checks inventories or
        // events.
        server.tick(1);
    }

    static JSONObject data(Map<String, JSONObject> events, String type) {
        // Fails the test with an exception if no event of that type was posted.
        return (JSONObject) events.get(type).get("data");
    }

    static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(MYSQL, "kothwars", "kothwars"); Statement s = c.createStatement()) {
            s.executeUpdate(statement);
        }
    }

    /**
     * The table name is joined into the SQL and is only ever one of the two fixed names; next()
     * moves onto the single row that COUNT(*) returns.
     */
    static int count(String table) throws Exception {
        try (Connection c = DriverManager.getConnection(MYSQL, "kothwars", "kothwars"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
