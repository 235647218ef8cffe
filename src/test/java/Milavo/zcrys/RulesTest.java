/*
 * Tests the rules beneath commands and menus, mostly by calling plugin classes directly. Some
 * tests start the full server and plugin; others build their own server object and world, with
 * output discarded, just to place players. Menu tests drive the admin menu through "click" and
 * "say" server commands and read the last chat line the player received.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import Milavo.zcrys.time.T;
import standin.StandInBossBar;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

/** The rules under the commands and menus: messages, schedules, zones, stored stats, placeholders, chat inputs, displays. */
class RulesTest extends ServerTest {

    @Test
    void messagesGetOnePrefixTokensInOrderAndColours() throws Exception {
        // The file is written before start so the plugin loads these keys.
        File file = new File(dir.toFile(), "plugins/KothWars/messages.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "prefix: '&#FFB347P&l>'\ntwice: '&#FFB347P&l> hi'\nchain: '%a% &cx'\n"
                + "gui-name: g\nsome-title: t\nenter-custom-time: e\n");
        start();
        CM cm = plugin.getConfigManager();
        // The formatted prefix in section-sign form, with one space added after it.
        String prefix = "§x§F§F§B§3§4§7P§l> ";
        // The "twice" text already begins with the prefix text, yet the prefix appears only once.
        assertEquals(prefix + "hi", cm.getFormattedMessage("twice"));
        // Replacements run as pairs in order: %a% becomes %b%, then %b% becomes z, so "%a% &cx"
        // ends up as "z §cx".
        assertEquals(prefix + "z §cx", cm.getFormattedMessage("chain", "%a%", "%b%", "%b%", "z"));
        assertEquals("g", cm.getFormattedMessage("gui-name"));
        assertEquals("t", cm.getFormattedMessage("some-title"));
        // These three keys come back without the prefix.
        assertEquals("e", cm.getFormattedMessage("enter-custom-time"));
        String missing = cm.getFormattedMessage("nope");
        assertTrue(missing.startsWith(prefix) && missing.endsWith("Message not found: nope"), missing);

        ((FileConfiguration) EnableTest.field(CM.class, cm, "messagesConfig")).set("prefix", null);
        assertEquals("%a% §cx", cm.getFormattedMessage("chain"));
    }

    @Test
    void timeFormatNextActivationAndZoneFallback() {
        for (String ok : new String[] {"00:00", "23:59"}) {
            assertTrue(T.isValidTime(ok), ok);
        }
        // Times need two digits on each side of the colon; null returns false rather than
        // throwing.
        for (String bad : new String[] {"24:00", "12:60", "1:30", "12:5", null, "ab:cd"}) {
            assertFalse(T.isValidTime(bad), bad);
        }

        // A zone where it is about noon now, so 09:00 has passed today and 15:00 has not.
        T t = new T(ZoneOffset.ofHours(12 - LocalDateTime.now(ZoneOffset.UTC).getHour()).getId());
        t.setEnabled(true);
        DayOfWeek today = t.getCurrentDateTime().getDayOfWeek();
        String todayName = today.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        t.addTime(today, "09:00");
        // 09:00 today has already passed, so the next run is the same day next week.
        assertEquals(todayName + " 09:00", t.getNextActivation());
        t.addTime(today.minus(1), "09:00");
        // Yesterday's weekday comes around in six days, sooner than the seven for today's.
        assertEquals(today.minus(1).getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " 09:00", t.getNextActivation());
        t.addTime(today, "15:00");
        // 15:00 today has not passed yet, so it wins.
        assertEquals(todayName + " 15:00", t.getNextActivation());

        T zoned = new T("Nowhere/Zone");
        // An unknown zone falls back to this one.
        assertEquals("America/El_Salvador", zoned.getTimeZoneId());
        zoned.updateTimeZone("Europe/Paris");
        zoned.updateTimeZone("Bad/Zone");
        // A bad zone in updateTimeZone keeps the previous one.
        assertEquals("Europe/Paris", zoned.getTimeZoneId());
    }

    @Test
    void zoneBoundsAreInclusiveAndProgressIsAPercentage() {
        StandInServer standIn = new StandInServer(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        StandInWorld world = standIn.getStandInWorld("world");
        KD kd = new KD("k", new Location(world, 4, 66, 4), new Location(world, 0, 63, 0), 10);
        // Bounds count whole blocks at both ends: 5 on X (0 to 4) × 4 on Y (63 to 66) × 5 on Z =
        // 100, with the corners given in either order.
        assertEquals(100, kd.getVolume());
        StandInPlayer p = new StandInPlayer(standIn, "P", new Location(world, 0, 63, 0));
        assertTrue(kd.isPlayerInside(p));
        // 4.9 is still inside block 4.
        p.setLocation(new Location(world, 4.9, 66.9, 4.9));
        assertTrue(kd.isPlayerInside(p));
        // Each point leaves the bounds on one axis: below X, past X, above Y, below Y, past Z.
        for (double[] out : new double[][] {{-0.1, 63, 0}, {5, 66, 4}, {4, 67, 4}, {2, 62, 2}, {2, 64, 5}}) {
            p.setLocation(new Location(world, out[0], out[1], out[2]));
            assertFalse(kd.isPlayerInside(p), out[0] + " " + out[1] + " " + out[2]);
        }
        p.setLocation(new Location(standIn.getStandInWorld("world_nether"), 2, 64, 2));
        // Matching numbers in another world do not count.
        assertFalse(kd.isPlayerInside(p));

        // While active, a new capture time keeps the remaining time: 10 left of 20 is half.
        assertEquals(0, kd.getProgressPercentage());
        kd.setActive(true);
        kd.setCaptureTime(20);
        assertEquals(50, kd.getProgressPercentage());
        kd.setCaptureTime(5);
        // 10 remaining of 5 would be below zero, and the test expects 0.
        assertEquals(0, kd.getProgressPercentage());
        kd.setCaptureTime(0);
        assertEquals(100, kd.getProgressPercentage());
        KD done = new KD("d", "world", 0, 0, 0, 1, 1, 1, 0, null);
        done.setActive(true);
        done.setCaptureTime(8);
        // Built with 0 and then set to 8 while active, so 0 remains and progress is 100.
        assertEquals(100, done.getProgressPercentage());
    }

    @Test
    void antiFarmingCountsFromTheWinnersOwnLastWin() {
        StandInServer standIn = new StandInServer(dir.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        StandInWorld world = standIn.getStandInWorld("world");
        StandInPlayer a = new StandInPlayer(standIn, "A", new Location(world, 0, 63, 0));
        StandInPlayer b = new StandInPlayer(standIn, "B", new Location(world, 0, 63, 0));
        KD kd = new KD("k", "world", 0, 63, 0, 4, 66, 4, 10, null);
        kd.setActive(true);
        kd.setSetting("anti_farming_time", 60);
        kd.registerCapture(a);
        // A just won, so within 60 he may not capture again.
        assertFalse(kd.canPlayerCapture(a));
        kd.setLastCaptureTimes(Map.of(a.getUniqueId(), System.currentTimeMillis() - 120_000));
        kd.registerCapture(b);
        // A's own last win is 120 s old, past the 60 s limit, even though the koth was just won by
        // B.
        assertTrue(kd.canPlayerCapture(a));
        assertFalse(kd.canPlayerCapture(b));
    }

    @Test
    void captureStatsRoundTripAndABadEntryKeepsTheOnesBefore() throws Exception {
        start();
        DB db = plugin.getDatabase();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        KD kd = new KD("hill", "world", 0, 0, 0, 1, 1, 1, 10, null);
        kd.setPlayerCaptures(Map.of(a, 3, b, 1));
        kd.setLastCaptureTimes(Map.of(a, 1700000000123L, b, 5L));
        db.saveKoth(kd);
        assertEquals(Map.of(a, 3, b, 1), load(db).getPlayerCaptures());
        assertEquals(Map.of(a, 1700000000123L, b, 5L), load(db).getLastCaptureTimes());

        try (Statement st = db.getConnection().createStatement()) {
            // B's count is not a number; A's entry comes before it and must still load as 2.
            st.executeUpdate("UPDATE koths SET player_captures='" + a + ":2;" + b + ":x;" + UUID.randomUUID() + ":4' WHERE name='hill'");
        }
        assertEquals(2, load(db).getPlayerCaptures().get(a));
    }

    private static KD load(DB db) {
        // Throws if "hill" did not come back from the database.
        return db.loadAllKoths().stream().filter(k -> k.getName().equals("hill")).findFirst().orElseThrow();
    }

    @Test
    void placeholderTopSumsAcrossKothsAndRejectsBadRequests() {
        start();
        UUID alex = server.join("Alex").getUniqueId();
        UUID bob = server.join("Bob").getUniqueId();
        KD one = new KD("one", "world", 0, 0, 0, 1, 1, 1, 10, null);
        KD two = new KD("two", "world", 5, 0, 5, 6, 1, 6, 10, null);
        one.setPlayerCaptures(Map.of(alex, 3, bob, 2));
        two.setPlayerCaptures(Map.of(bob, 2));
        plugin.getKothManager().addKoth(one);
        plugin.getKothManager().addKoth(two);
        T t = plugin.getTimeManager().getOrCreateScheduler("one", "UTC");
        t.addTime(DayOfWeek.MONDAY, "12:00");
        t.setEnabled(true);

        // Totals add up across koths: Bob 2+2 = 4 comes before Alex's 3; positions 0 and 11 are
        // rejected, unknown types are rejected, and the suffixes _es and _de give the day name in
        // Spanish and German.
        Map<String, String> expected = Map.of("top_1_name", "Bob", "top_1_captures", "4", "top_2_player", "Alex",
                "top_3_name", "None", "top_0_name", "Invalid position", "top_11_name", "Invalid position",
                "top_1_bogus", "Invalid type", "nokoth_capturer", "KOTH not found",
                "one_day_schedule_es", "lunes", "one_day_schedule_de", "Montag");
        expected.forEach((key, value) -> assertEquals(value, plugin.getPlaceholderHandler().onPlaceholderRequest(null, key), key));
    }

    @Test
    void chatInputsRefuseBadNumbersAndZeroOnlyTurnsAutoRestartOff() {
        start();
        StandInPlayer alex = admin("Alex");
        KD kd = new KD("Hill", "world", 0, 63, 0, 4, 66, 4, 30, null);
        plugin.getKothManager().addKoth(kd);
        kd.setAutoRestartTime(7);
        // Zero and negative capture times are refused, as is text; each time the value stays 30.
        String[][] captureTime = {{"0", "Invalid time: 0"}, {"-5", "Invalid time: -5"}, {"abc", "Invalid number: abc"}};
        for (String[] c : captureTime) {
            openAdminMenu();
            server.handle("click Alex 12");
            server.handle("click Alex 24");
            server.handle("say Alex " + c[0]);
            assertTrue(last(alex).endsWith(c[1]), last(alex));
            assertEquals(30, kd.getCaptureTime());
        }
        // For auto-restart, only 0 is accepted among these, and it turns the feature off; the
        // other inputs keep 7.
        String[][] autoRestart = {{"-5", "Invalid time: -5", "7"}, {"abc", "Invalid number: abc", "7"},
                {"0", "Auto-start disabled for KOTH 'Hill'", "0"}};
        for (String[] c : autoRestart) {
            openAdminMenu();
            server.handle("click Alex 22");
            server.handle("say Alex " + c[0]);
            assertTrue(last(alex).endsWith(c[1]), last(alex));
            assertEquals(Integer.parseInt(c[2]), kd.getAutoRestartTime());
        }
    }

    private void openAdminMenu() {
        // The menu is opened anew for each input, so every reply starts from the same menu.
        server.handle("say Alex /koth");
        server.handle("click Alex 13");
        server.handle("click Alex 10");
    }

    private static String last(StandInPlayer player) {
        // Throws if the player has received no messages.
        return player.getMessages().get(player.getMessages().size() - 1);
    }

    @Test
    void displayTypeCyclesAndBossBarColourFollowsProgress() {
        start();
        admin("Alex");
        KD kd = new KD("Hill", "world", 0, 63, 0, 4, 66, 4, 100, null);
        plugin.getKothManager().addKoth(kd);
        openAdminMenu();
        server.handle("click Alex 20");
        File config = new File(dir.toFile(), "plugins/KothWars/config.yml");
        for (String type : List.of("actionbar_animated", "actionbar_styled", "bossbar_normal")) {
            // Each click moves the display type on by one step and writes it into config.yml under
            // the koth's key.
            server.handle("click Alex 13");
            assertEquals(type, YamlConfiguration.loadConfiguration(config).getString("koths.hill.display-type"));
        }

        server.handle("koth start Hill");
        server.handle("move Alex 2 64 2");
        server.tick(20);
        // The most recently created boss bar.
        StandInBossBar bar = server.getBossBars().get(server.getBossBars().size() - 1);
        assertEquals(BarColor.BLUE, bar.getColor());
        // 100 s remain; a new capture time while active moves the percentage to each side of 25, 50, 75.
        int[][] steps = {{131, 24}, {133, 25}, {196, 49}, {200, 50}, {384, 74}, {400, 75}};
        // The colour changes at 25, 50 and 75 percent: BLUE below 25, GREEN from 25, YELLOW from
        // 50, RED from 75.
        BarColor[] colours = {BarColor.BLUE, BarColor.GREEN, BarColor.GREEN, BarColor.YELLOW, BarColor.YELLOW, BarColor.RED};
        for (int i = 0; i < steps.length; i++) {
            kd.setCaptureTime(steps[i][0]);
            plugin.getKothManager().getBossBarManager().updateDisplay(kd);
            assertEquals(steps[i][1], kd.getProgressPercentage());
            assertEquals(colours[i], bar.getColor(), steps[i][1] + "%");
        }
    }
}
