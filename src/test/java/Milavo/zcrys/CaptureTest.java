/*
 * Drives one zone, Castle, through the plugin's capture loop with text commands to the test
 * server, and checks who holds it, what the countdown shows and which events other plugins
 * receive. zone sets up the world and the two players, capture starts Castle with Alex inside, and
 * counting waits until the timer has fallen below its full 30 so that a later reset can be seen.
 * Listener classes registered during a test record the custom events in order and can cancel
 * completion or start.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CaptureTest extends ServerTest {
    KD castle;
    StandInPlayer alex;
    StandInPlayer bob;

    /** Castle at 10..14 with Alex and Bob outside. */
    void zone(int seconds) {
        start();
        // Corners 10,60,10 and 14,70,14, so 12 64 12 and 13 64 13 lie inside and 30 64 30 lies
        // outside.
        castle = new KD("Castle", "world", 10, 60, 10, 14, 70, 14, seconds, new ArrayList<>());
        plugin.getKothManager().addKoth(castle);
        server.handle("join Alex");
        server.handle("join Bob");
        alex = server.player("Alex");
        bob = server.player("Bob");
    }

    /** Starts Castle with Alex alone inside. */
    void capture() {
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        // Twenty ticks, one second of game time, let the zone check notice Alex before anything is
        // asserted.
        server.tick(20);
    }

    UUID capturer() {
        return castle.getCurrentCapturer();
    }

    /**
     * Meant for 30-second zones: passes once the remaining time drops below 30, showing the
     * countdown has begun, and fails if that does not happen within the limit.
     */
    void counting() {
        assertTrue(server.waitUntil(() -> castle.getRemainingTime() < 30, 3));
    }

    @Test
    void leavingHandsTheCaptureToTheOneInsideAndTheLastOneLeavingResetsIt() {
        zone(30);
        capture();
        // Bob enters while Alex is capturing, so two players are inside and Alex still holds the
        // capture.
        server.handle("move Bob 13 64 13");
        counting();
        server.handle("move Alex 30 64 30");
        server.tick(20);
        assertTrue(server.printed("Alex lost control of Castle"));
        assertTrue(server.printed("Bob is capturing Castle"));
        // Handing over keeps the countdown, which is still below 30 after Bob takes over; only the
        // last player leaving restores the full 30.
        assertEquals(bob.getUniqueId(), capturer());
        assertTrue(castle.getRemainingTime() < 30);
        server.handle("move Bob 30 64 30");
        server.tick(20);
        assertNull(capturer());
        assertEquals(30, castle.getRemainingTime());
    }

    @Test
    void capturerQuittingOrTeleportingOutResetsTheCapture() {
        zone(30);
        capture();
        server.handle("move Bob 13 64 13");
        counting();
        // Unlike walking out, quitting resets the timer to 30 even though Bob inherits the
        // capture; a teleport out below does the same when Alex takes over.
        server.handle("quit Alex");
        server.tick(20);
        assertEquals(bob.getUniqueId(), capturer());
        assertEquals(30, castle.getRemainingTime());
        // Alex must be inside again after rejoining, or he could not become the capturer when Bob
        // teleports away.
        server.handle("join Alex");
        counting();
        server.handle("tp Bob 30 64 30");
        server.tick(20);
        assertEquals(alex.getUniqueId(), capturer());
        assertEquals(30, castle.getRemainingTime());
    }

    /**
     * Records entry, exit and completion by name, and cancels every completion so the test can
     * check that no capture is announced.
     */
    public static class Watcher implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void enter(KE.PlayerEnterKothEvent e) { seen.add("enter " + e.getPlayer().getName()); }

        @EventHandler
        public void leave(KE.PlayerLeaveKothEvent e) { seen.add("leave " + e.getPlayer().getName()); }

        @EventHandler
        public void complete(KE.PlayerCompleteKothEvent e) {
            seen.add("complete " + e.getKoth().getName());
            e.setCancelled(true);
        }
    }

    @Test
    void eventsReachOtherPluginsAndACancelledCompletionWinsNothing() {
        zone(2);
        Watcher watcher = new Watcher();
        server.getPluginManager().registerEvents(watcher, plugin);
        capture();
        // The 2-second zone completes quickly; the cancelled completion must leave Castle active
        // and print no capture message.
        assertTrue(server.waitUntil(() -> watcher.seen.contains("complete Castle"), 5));
        server.tick(20);
        assertTrue(castle.isActive());
        assertFalse(server.printed("captured KOTH"));
        server.handle("move Alex 30 64 30");
        server.tick(20);
        // distinct() drops any repeated entries, such as further completion attempts while Alex
        // stays inside, so only first occurrences and their order are compared.
        assertEquals(List.of("enter Alex", "complete Castle", "leave Alex"), watcher.seen.stream().distinct().toList());
    }

    /**
     * Logs each start with its initiator's name, or null when there is none, and each stop with
     * its reason and initiator; cancelStart decides whether starts are vetoed.
     */
    public static class StartStopWatcher implements Listener {
        final List<String> seen = new ArrayList<>();
        boolean cancelStart;

        @EventHandler
        public void start(KE.KothStartEvent e) {
            seen.add("start " + (e.getInitiator() == null ? null : e.getInitiator().getName()));
            e.setCancelled(cancelStart);
        }

        @EventHandler
        public void stop(KE.KothStopEvent e) {
            seen.add("stop " + e.getReason() + " " + (e.getInitiator() == null ? null : e.getInitiator().getName()));
        }
    }

    @Test
    void startAndStopEventsTellTheInitiatorAndReasonAndACancelledStartStaysStopped() {
        zone(2);
        StartStopWatcher watcher = new StartStopWatcher();
        server.getPluginManager().registerEvents(watcher, plugin);
        // The first, console-issued start is vetoed: it is still logged as start null, but Castle
        // stays inactive.
        watcher.cancelStart = true;
        server.handle("koth start Castle");
        assertFalse(castle.isActive());
        watcher.cancelStart = false;
        server.handle("op Alex");
        // Alex, now op, starts Castle by command and stops it through the menu (13 opens the list,
        // 10 opens Castle's Manage menu, 10 toggles it), giving start Alex and stop ADMIN_COMMAND
        // Alex.
        server.handle("say Alex /koth start Castle");
        server.handle("say Alex /koth");
        server.handle("click Alex 13");
        server.handle("click Alex 10");
        server.handle("click Alex 10");
        assertFalse(castle.isActive());
        // capture() runs the 2 s zone to completion (stop COMPLETED null); the last start is then
        // ended by server.stop as PLUGIN_DISABLE.
        capture();
        assertTrue(server.waitUntil(() -> !castle.isActive(), 5));
        server.handle("koth start Castle");
        server.stop();
        assertEquals(List.of("start null", "start Alex", "stop ADMIN_COMMAND Alex", "start null", "stop COMPLETED null",
                "start null", "stop PLUGIN_DISABLE null"), watcher.seen);
    }

    @Test
    void captureGlowsShowsTheBarRestartsAfterItsDelayAndIsCountedAcrossRestarts() {
        zone(2);
        // Glow and a 1 s auto-restart are set before the capture so both apply to this run.
        plugin.getKothManager().setKothGlow("Castle", true);
        castle.setAutoRestartTime(1);
        capture();
        assertTrue(alex.getEffects().containsKey(PotionEffectType.GLOWING));
        assertTrue(server.getBossBars().stream().anyMatch(b -> b.isVisible() && b.getPlayers().contains(alex)
                && b.getTitle().contains("capturing")));
        assertTrue(server.waitUntil(() -> server.printed("Alex captured KOTH Castle!"), 5));
        server.handle("move Alex 30 64 30");
        // Leaving after completion removes the glow with no tick in between, and Castle is already
        // inactive until the auto-restart fires.
        assertFalse(alex.getEffects().containsKey(PotionEffectType.GLOWING));
        assertFalse(castle.isActive());
        assertTrue(server.waitUntil(() -> server.printed("KOTH 'Castle' auto-started again after 1 seconds."), 3));
        assertTrue(castle.isActive());
        // The per-player capture count is read from the zone reloaded after restart(), so it must
        // have been stored, not just kept on the old object.
        restart();
        assertEquals(1, plugin.getKothManager().getKoth("Castle").getPlayerCaptureCount(alex.getUniqueId()));
    }
}
