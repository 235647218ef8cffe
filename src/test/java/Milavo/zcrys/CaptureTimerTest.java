/*
 * Checks two timing and display settings: a custom update interval still registers a player who
 * enters between checks, and the boss bar builds its own title when messages.yml lacks
 * bossbar-title.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInBossBar;

class CaptureTimerTest extends ServerTest {

    @Test
    void updateIntervalSetsHowOftenZonesAreCheckedAndShortIntervalsStillCount() throws Exception {
        // With an interval of 5, Alex enters after 25 ticks and is noticed within the next 5,
        // showing that zones are checked on this period.
        config("settings.update-interval", 5);
        start();
        plugin.getKothManager().addKoth(new KD("Castle", "world", 10, 60, 10, 14, 70, 14, 2, new ArrayList<>()));
        server.handle("join Alex");
        server.handle("koth start Castle");
        server.tick(25);
        server.handle("move Alex 12 64 12");
        server.tick(5);
        assertTrue(server.printed("Alex is capturing Castle"));
        assertTrue(server.waitUntil(() -> server.printed("Alex captured KOTH Castle!"), 5));
    }

    @Test
    void bossBarKeepsItsOwnTitleWhenTheMessageIsMissing() throws Exception {
        start();
        File messages = new File(dir.toFile(), "plugins/KothWars/messages.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(messages);
        // Removing the key and reloading makes the title lookup miss; the bar must still read
        // "Alex capturing Castle - ..." with no missing-message text.
        yaml.set("bossbar-title", null);
        yaml.save(messages);
        server.handle("koth reload");
        plugin.getKothManager().addKoth(new KD("Castle", "world", 10, 60, 10, 14, 70, 14, 30, new ArrayList<>()));
        server.handle("join Alex");
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        server.tick(20);
        // Exactly one bar is shown to Alex, and the newest bar in the list is taken as that bar
        // for the title check.
        assertEquals(1, server.getBossBars().stream().filter(b -> b.getPlayers().contains(server.player("Alex"))).count());
        StandInBossBar bar = server.getBossBars().get(server.getBossBars().size() - 1);
        String title = ChatColor.stripColor(bar.getTitle());
        assertTrue(title.startsWith("Alex capturing Castle - "), title);
        assertFalse(title.contains("Message not found"));
    }
}
