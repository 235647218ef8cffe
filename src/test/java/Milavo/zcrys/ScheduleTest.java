package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ScheduleTest extends ServerTest {
    StandInPlayer alex;

    /**
     * Adds Castle only when the koth manager returns null, so calling this again after
     * server.stop() reuses what the restarted plugin holds.
     */
    KD startWithCastle() {
        start();
        alex = admin("Alex");
        KD castle = plugin.getKothManager().getKoth("Castle");
        if (castle == null) {
            castle = new KD("Castle", "world", 10, 60, 10, 14, 70, 14, 2, new ArrayList<>());
            plugin.getKothManager().addKoth(castle);
        }
        return castle;
    }

    /**
     * Clicks 13, 10 and 14 in turn from the /koth menu; the title check fails if any click reaches
     * another page.
     */
    Inventory openSchedule() {
        server.handle("say Alex /koth");
        server.handle("click Alex 13");
        server.handle("click Alex 10");
        server.handle("click Alex 14");
        assertEquals("§6Time Schedule - Castle", alex.getOpenMenu().getTitle());
        return alex.getOpenMenu().getTopInventory();
    }

    @Test
    void menuTogglesAddsChecksAndClearsTimesKeptInConfigAcrossARestart() {
        startWithCastle();
        openSchedule();
        server.handle("click Alex 8");
        assertTrue(received(alex, "Time-based auto-start enabled for KOTH 'Castle'"));
        // A day click closes the menu to wait for a time typed in chat; a rejected time leaves the
        // menu closed, so each try reopens it.
        for (String bad : new String[] {"25:00", "abc"}) {
            server.handle("click Alex 19");
            assertNull(alex.getOpenMenu());
            server.handle("say Alex " + bad);
            assertTrue(received(alex, "Invalid time format: " + bad));
            openSchedule();
        }
        server.handle("click Alex 19");
        server.handle("say Alex 14:30");
        assertTrue(received(alex, "Time schedule added: 14:30 on MONDAY for KOTH 'Castle'"));
        server.handle("click Alex 21");
        server.handle("say Alex 09:15");
        // Right-clicking Wednesday's slot 21 clears the 09:15 just added, so no WEDNESDAY key is
        // saved.
        server.handle("click Alex 21 right");
        assertTrue(received(alex, "All times cleared for Wednesday in KOTH 'Castle'"));

        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dir.toFile(), "plugins/KothWars/config.yml"));
        assertTrue(config.getBoolean("koths.castle.schedule.enabled"));
        assertEquals(List.of("14:30"), config.getStringList("koths.castle.schedule.MONDAY"));
        assertFalse(config.contains("koths.castle.schedule.WEDNESDAY"));

        server.stop();
        startWithCastle();
        Inventory menu = openSchedule();
        // The reloaded menu shows lime dye for enabled, and lime or red concrete for a day with or
        // without times.
        assertEquals(Material.LIME_DYE, menu.getItem(8).getType());
        assertEquals(Material.LIME_CONCRETE, menu.getItem(19).getType());
        assertTrue(menu.getItem(19).getItemMeta().getLore().toString().contains("14:30"));
        assertEquals(Material.RED_CONCRETE, menu.getItem(21).getType());
    }

    @Test
    void disableWritesTheLiveScheduleAndDeletingTheKothRemovesIt() throws Exception {
        startWithCastle();
        server.stop();
        config("koths.castle.schedule.enabled", true);
        config("koths.castle.schedule.MONDAY", List.of("25:99", "10:00"));
        File file = new File(dir.toFile(), "plugins/KothWars/config.yml");
        // After this start and stop the file holds only 10:00; the invalid 25:99 is not written
        // back.
        startWithCastle();
        server.stop();
        assertEquals(List.of("10:00"), YamlConfiguration.loadConfiguration(file).getStringList("koths.castle.schedule.MONDAY"));

        startWithCastle();
        server.handle("koth delete Castle");
        assertFalse(plugin.getTimeManager().hasScheduler("Castle"));
        server.stop();
        assertFalse(YamlConfiguration.loadConfiguration(file).contains("koths.castle.schedule"));
    }

    @Test
    void startsTheKothAtAScheduledMinuteInTheConfiguredTimeZoneSilentlyWithoutBroadcasts() throws Exception {
        config("timezone", "Asia/Tokyo");
        KD castle = startWithCastle();
        openSchedule();
        server.handle("click Alex 8");
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Tokyo"));
        // Each time finds its own day slot, so at 23:59 on Sunday the current minute uses slot 25
        // and 00:00 uses Monday's slot 19; scheduling both minutes keeps a start due whichever
        // minute the check lands in.
        for (ZonedDateTime time : List.of(now, now.plusMinutes(1))) {
            server.handle("click Alex " + (18 + time.getDayOfWeek().getValue()));
            server.handle("say Alex " + time.format(DateTimeFormatter.ofPattern("HH:mm")));
        }
        assertFalse(castle.isActive());
        server.tick(1200);
        assertTrue(castle.isActive());
        assertTrue(server.printed("[broadcast] KOTH » KOTH 'Castle' started by its time schedule."));

        server.handle("koth stop Castle");
        // The broadcast setting is read again by koth reload; clearing the output leaves only
        // lines printed during the next minute.
        config("settings.broadcast-messages", false);
        server.handle("koth reload");
        server.getOutput().clear();
        server.tick(1200);
        assertTrue(castle.isActive());
        assertFalse(server.printed("[broadcast]"));
    }
}
