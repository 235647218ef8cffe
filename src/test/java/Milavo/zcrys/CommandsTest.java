/*
 * Exercises /koth subcommands from the console, ops and plain players, checking broadcast and
 * reply texts, permission refusals, names matched regardless of case or containing spaces, and
 * that delete and reload reach the state checked here: the manager, the Reward folder, the SQLite
 * tables, boss bars, messages and the time scheduler.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import Milavo.zcrys.time.T;
import standin.StandInPlayer;

class CommandsTest extends ServerTest {

    /**
     * Each castle carries three diamonds as its reward, which info lists as 3x.
     */
    KD castle(int seconds) {
        KD koth = new KD("Castle", "world", 10, 60, 10, 14, 70, 14, seconds, List.of(new ItemStack(Material.DIAMOND, 3)));
        plugin.getKothManager().addKoth(koth);
        return koth;
    }

    /**
     * Used to prove that a capture bar appears and that delete, or the unknown-command effect
     * after its delay, removes it again.
     */
    boolean barShown(StandInPlayer player, String title) {
        return server.getBossBars().stream().anyMatch(b -> b.isVisible() && b.getPlayers().contains(player) && b.getTitle().contains(title));
    }

    @Test
    void menuForPlayersAndHelpByPermission() {
        start();
        StandInPlayer alex = admin("Alex");
        // The menu is closed first so that each alias is checked against a menu it opened itself.
        for (String command : new String[] {"/koth", "/kw"}) {
            server.handle("close Alex");
            server.handle("say Alex " + command);
            assertTrue(alex.getOpenMenu().getTitle().contains("KothWars Menu"));
        }
        // From the console, bare /koth prints help rather than a menu, including admin lines such
        // as reload.
        server.handle("koth");
        assertTrue(server.printed("KothWars Help"));
        assertTrue(server.printed("/koth reload - Reload the configuration"));
        assertTrue(server.printed("/koth info <name> - Show KOTH details"));
        server.handle("join Steve");
        StandInPlayer steve = server.player("Steve");
        // Steve is not op, so his help lists player commands such as list but no start.
        server.handle("say Steve /koth help");
        assertTrue(received(steve, "/koth list - List all KOTHs"));
        assertFalse(received(steve, "/koth start"));
    }

    @Test
    void startAndStopBroadcastAndRefuseBadRequests() {
        start();
        KD castle = castle(2);
        server.handle("koth start Castle");
        assertTrue(castle.isActive());
        assertTrue(server.printed("[broadcast] KOTH » KOTH Castle has started! Hold it for 2s to win."));
        // Lower-case castle still stops Castle, because names are matched without regard to case.
        server.handle("koth stop castle");
        assertFalse(castle.isActive());
        assertTrue(server.printed("[broadcast] KOTH » KOTH Castle has been stopped."));

        server.handle("koth start Nowhere");
        assertTrue(server.printed("No KOTH found with that name."));
        // A stop with no name prints the usage line and changes no zone.
        server.handle("koth stop");
        assertTrue(server.printed("Invalid arguments. Correct usage: /koth stop <nombre>"));
        server.handle("join Steve");
        server.handle("say Steve /koth start Castle");
        assertTrue(received(server.player("Steve"), "You lack permission to use this command."));
        assertFalse(castle.isActive());
    }

    @Test
    void commandsNameAKothWhoseNameHasSpaces() {
        start();
        KD redHill = new KD("Red Hill", "world", 10, 60, 10, 14, 70, 14, 30, new ArrayList<>());
        plugin.getKothManager().addKoth(redHill);
        // The words after the subcommand are taken together as one name, so Red Hill works
        // unquoted for start, info, stop and delete, and no not-found message may appear at any
        // step.
        server.handle("koth start Red Hill");
        assertTrue(redHill.isActive());
        server.handle("koth info red hill");
        assertTrue(server.printed("KOTH Info: Red Hill"));
        server.handle("koth stop Red Hill");
        assertFalse(redHill.isActive());
        server.handle("koth delete Red Hill");
        assertNull(plugin.getKothManager().getKoth("Red Hill"));
        assertFalse(server.printed("No KOTH found"));
    }

    @Test
    void listAndInfo() {
        start();
        castle(30);
        server.handle("koth list");
        assertTrue(server.printed("KOTH List:"));
        assertTrue(server.printed("- Castle (30s) Inactive"));
        server.handle("join Alex");
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        server.tick(20);
        server.handle("koth info castle");
        // The Area line joins the corners with "hasta", and Capturer shows Alex with 30s left
        // after the 20 ticks inside.
        for (String line : new String[] {"KOTH Info: Castle", "World: world", "Area: 10,60,10 hasta 14,70,14",
                "Capture time: 30s", "Status: Active", "Capturer: Alex (30s left)", "Rewards:", "3x "}) {
            assertTrue(server.printed(line), line);
        }
    }

    @Test
    void deleteRemovesTheKothEverywhere() throws Exception {
        start();
        KD castle = castle(30);
        // Storing the rewards creates Reward/castle.yml under the lower-cased name, so delete can
        // be checked to remove it.
        plugin.getKothManager().setKothRewards("Castle", castle.getRewards());
        File data = new File(dir.toFile(), "plugins/KothWars");
        File rewards = new File(data, "Reward/castle.yml");
        assertTrue(rewards.isFile());
        server.handle("join Alex");
        StandInPlayer alex = server.player("Alex");
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        server.tick(20);
        assertTrue(barShown(alex, "Castle"));

        // Deleting by the lower-case name must clear the manager, the reward file, Alex's capture
        // bar and both database tables.
        server.handle("koth delete castle");
        assertTrue(server.printed("KOTH 'castle' deleted."));
        assertNull(plugin.getKothManager().getKoth("Castle"));
        assertFalse(rewards.exists());
        assertFalse(barShown(alex, "Castle"));
        // Adding the two counts checks koths and koth_rewards in one query; a leftover row in
        // either makes the sum non-zero.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "kothwars.db"));
                ResultSet rows = db.createStatement().executeQuery(
                        "SELECT (SELECT COUNT(*) FROM koths) + (SELECT COUNT(*) FROM koth_rewards)")) {
            assertEquals(0, rows.getInt(1));
        }
    }

    @Test
    void reloadReadsMessagesAndTimeZoneAgain() throws Exception {
        start();
        // The scheduler is fetched before the reload; the last assertion shows the reload changes
        // this same object's zone rather than replacing it.
        T schedule = plugin.getTimeManager().getOrCreateScheduler("Castle", plugin.getConfigManager().getTimeZone());
        File file = new File(dir.toFile(), "plugins/KothWars/messages.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        messages.set("koth-not-found", "&cNo such hill.");
        messages.save(file);
        // Both files are edited on disk before koth reload, so the new message and the new zone
        // can only come from reading them again.
        config("timezone", "Asia/Tokyo");
        server.handle("koth reload");
        assertTrue(server.printed("Configuration reloaded successfully."));
        server.handle("koth info Nowhere");
        assertTrue(server.printed("No such hill."));
        assertEquals("Asia/Tokyo", schedule.getTimeZoneId());
    }

    @Test
    void unknownSubcommandShowsEffectsToPlayersAndAMessageToTheConsole() {
        start();
        server.handle("join Alex");
        StandInPlayer alex = server.player("Alex");
        // For a player an unknown subcommand brings a bar, a title, a thunder sound and cloud
        // particles; after 100 ticks, five seconds, the bar is gone.
        server.handle("say Alex /koth dance");
        assertTrue(barShown(alex, "Unknown command"));
        assertTrue(alex.getTitle().contains("UNKNOWN COMMAND"));
        assertTrue(alex.getSounds().contains("ENTITY_LIGHTNING_BOLT_THUNDER"));
        assertTrue(alex.getParticles().containsKey(Particle.CLOUD));
        server.tick(100);
        assertFalse(barShown(alex, "Unknown command"));
        // From the console the same input prints a text hint instead.
        server.handle("koth dance");
        assertTrue(server.printed("Unknown command. Use /koth help for more information."));
    }
}
