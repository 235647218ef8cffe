/*
 * Checks the kothwars placeholders as PlaceholderAPI resolves them for Alex, along with message
 * prefixes, colours and broadcasts read from messages.yml. Each test starts the server, makes Alex
 * an admin, and registers koths through koth(). The alex field must be set before papi is called,
 * because papi resolves for that player.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;
import Milavo.zcrys.time.T;
import standin.StandInPlayer;

class PlaceholderTest extends ServerTest {
    StandInPlayer alex;

    KD koth(String name) {
        // Every koth made here gets the same values, and the tests expect 12 64 12 to count as
        // inside it.
        KD koth = new KD(name, "world", 10, 60, 10, 14, 70, 14, 2, new ArrayList<>());
        plugin.getKothManager().addKoth(koth);
        return koth;
    }

    String papi(String text) {
        return PlaceholderAPI.setPlaceholders(alex, text);
    }

    @Test
    void playerKothAndClanKeysFollowACapture() throws Exception {
        config("clan.capturer-format", "<%clan%> %player%");
        start();
        alex = admin("Alex");
        koth("Castle");
        koth("Other");
        String keys = "%kothwars_active_koths%/%kothwars_total_koths% %kothwars_player_capturing% %kothwars_player_in_koth% "
                + "%kothwars_clan_capturer% %kothwars_castle_capturer% %kothwars_castle_remaining% "
                + "%kothwars_castle_progress% %kothwars_player_koth_progress%";
        // Before the start: 0 of 2 active, nobody capturing, and the remaining 2 equals the value
        // passed to koth.
        assertEquals("0/2 false None Nobody Nobody 2 0 0", papi(keys));
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        server.tick(20);
        // The sleep lets wall-clock time pass between ticks; the expected remaining 1 of 2 is
        // where the 50 percent comes from.
        Thread.sleep(1500);
        server.tick(20);
        assertEquals("1/2 true Castle Alex Alex 1 50 50", papi(keys));
        server.handle("clan Alex RED");
        // Once Alex has a clan, the capturer-format set before start wraps his name.
        assertEquals("<RED> Alex", papi("%kothwars_clan_capturer%"));
        server.handle("papi Alex %kothwars_nope_capturer% %kothwars_castle_unknown%");
        // An unknown koth name resolves to "KOTH not found", while an unknown field on an existing
        // koth is left as typed.
        assertTrue(server.printed("[papi] KOTH not found %kothwars_castle_unknown%"));
    }

    @Test
    void topCapturesAndScheduleKeys() {
        start();
        alex = admin("Alex");
        server.handle("join Bob");
        KD castle = koth("Castle");
        assertEquals("No data", papi("%kothwars_top_1_name%"));
        castle.registerCapture(alex);
        koth("Other").registerCapture(alex);
        castle.registerCapture(server.player("Bob"));
        // Alex has 2 captures (Castle and Other) and Bob 1; there is no third player; position 11
        // is rejected; Alex's sum across koths is 2, and Castle counts 2 captures.
        assertEquals("Alex 2 Bob 1 None Invalid position 2 2", papi("%kothwars_top_1_name% %kothwars_top_1_captures% "
                + "%kothwars_top_2_name% %kothwars_top_2_captures% %kothwars_top_3_name% %kothwars_top_11_name% "
                + "%kothwars_player_captures_all% %kothwars_castle_total_captures%"));

        String keys = "%kothwars_castle_schedule%|%kothwars_castle_time_schedule%|%kothwars_castle_day_schedule%|"
                + "%kothwars_castle_day_schedule_es%";
        assertEquals("No schedule|No schedule|No schedule|No schedule", papi(keys));
        String zone = "America/El_Salvador";
        // A day two days ahead in the schedule's zone is the next activation whatever the time is
        // now.
        DayOfWeek day = LocalDate.now(ZoneId.of(zone)).plusDays(2).getDayOfWeek();
        T schedule = plugin.getTimeManager().getOrCreateScheduler("Castle", zone);
        schedule.addTime(day, "12:00");
        schedule.setEnabled(true);
        String name = day.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        // The _es suffix gives the day's name in Spanish.
        assertEquals(name + " 12:00|12:00|" + name + "|" + day.getDisplayName(TextStyle.FULL, new Locale("es", "ES")),
                papi(keys));
    }

    @Test
    void messagesGetPrefixColoursAndTokensAndBroadcastsCanBeSilenced() throws Exception {
        start();
        server.stop();
        File file = new File(dir.toFile(), "plugins/KothWars/messages.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file);
        // The & codes, hex code included, must come out as colour in the output checked below.
        messages.set("prefix", "&#00FF00[Hill]&r");
        messages.set("invalid-arguments", "&cUse &#ABCDEF%usage%&l!");
        messages.save(file);
        start();
        alex = admin("Alex");
        koth("Castle");
        server.handle("say Alex /koth start");
        // %usage% is filled in and the colour codes are removed from the text the player sees.
        assertTrue(alex.getMessages().contains("[Hill] Use /koth start <nombre>!"), alex.getMessages().toString());
        server.handle("koth start Castle");
        assertTrue(server.printed("[broadcast] [Hill] KOTH Castle has started! Hold it for 2s to win."));

        server.stop();
        // With broadcasts off, the koth still starts but nothing is broadcast.
        config("settings.broadcast-messages", false);
        start();
        server.handle("koth start Castle");
        assertTrue(plugin.getKothManager().getKoth("Castle").isActive());
        assertFalse(server.printed("[broadcast]"));
    }
}
