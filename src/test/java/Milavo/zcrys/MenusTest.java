/*
 * Drives the inventory menus with simulated clicks and chat. Main-menu slot 13 opens the paged
 * list, a zone's slot there opens its Manage menu, and from Manage slot 10 starts or stops, 12
 * opens times, 16 rewards, 20 display, 22 auto-start, 24 glow and 40 delete. Each test checks the
 * menu title, the zone's state in memory and, where changes are saved, the database and the Reward
 * file, so both showing and saving paths are covered.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MenusTest extends ServerTest {
    StandInPlayer alex;

    /**
     * Every zone here has the same corners and a 2 s capture; only the name differs.
     */
    KD koth(String name) {
        KD koth = new KD(name, "world", 10, 60, 10, 14, 70, 14, 2, new ArrayList<>());
        plugin.getKothManager().addKoth(koth);
        return koth;
    }

    /** Starts with Alex (op) and Castle, Castle's admin menu open. */
    KD manageCastle() {
        start();
        KD castle = koth("Castle");
        openManageCastle();
        return castle;
    }

    /**
     * Slots 13 then 10 open the list and its first entry, which is Castle when Castle is the only
     * zone.
     */
    void openManageCastle() {
        alex = admin("Alex");
        server.handle("say Alex /koth");
        server.handle("click Alex 13");
        server.handle("click Alex 10");
    }

    String title() {
        return alex.getOpenMenu() == null ? null : alex.getOpenMenu().getTitle();
    }

    /**
     * Returns null for an empty reward slot, so tests can check gaps by index.
     */
    Material type(List<ItemStack> rewards, int i) {
        return rewards.get(i) == null ? null : rewards.get(i).getType();
    }

    @Test
    void rewardsMenuAddsByShiftPlaceAndDragTakesOutAndClears() {
        KD castle = manageCastle();
        // With the 54-slot menu on top, 81 to 83 are hotbar slots 0 to 2 (54 plus 27 main slots),
        // where these three stacks are clicked.
        server.handle("give Alex DIAMOND 5");
        server.handle("give Alex EMERALD 4");
        server.handle("give Alex GOLD_INGOT 2");
        server.handle("click Alex 16");
        assertEquals("§6Rewards - Castle", title());
        // Reward slots run in rows of seven, 10 to 16 then 19 to 25, so slot 12 is index 2 and the
        // drag over 19 and 20 fills indexes 7 and 8, leaving index 1 empty.
        server.handle("click Alex 81 shift");
        server.handle("click Alex 82");
        server.handle("click Alex 12");
        server.handle("click Alex 83");
        server.handle("drag Alex 19 20");
        List<ItemStack> rewards = castle.getRewards();
        assertEquals(Material.DIAMOND, type(rewards, 0));
        assertEquals(Material.EMERALD, type(rewards, 2));
        assertEquals(4, rewards.get(2).getAmount());
        assertEquals(Material.GOLD_INGOT, type(rewards, 7));
        assertEquals(Material.GOLD_INGOT, type(rewards, 8));
        assertNull(rewards.get(1));
        File file = new File(dir.toFile(), "plugins/KothWars/Reward/castle.yml");
        // The file holds 4 entries, one per filled slot: diamond, emerald and the two gold stacks.
        assertEquals(4, ((List<?>) YamlConfiguration.loadConfiguration(file).get("reward.items")).size());

        // Slot 10 lifts the diamonds onto the cursor and leaves index 0 empty; the stored list
        // drops the gap, so the database holds 3 with the emerald first.
        server.handle("click Alex 10");
        assertEquals(Material.DIAMOND, alex.getOpenMenu().getCursor().getType());
        assertNull(castle.getRewards().get(0));
        KD stored = plugin.getDatabase().loadAllKoths().get(0);
        assertEquals(3, stored.getRewards().size());
        assertEquals(Material.EMERALD, type(stored.getRewards(), 0));

        // Slot 50 clears everything; the 3 counted are the rewards left after the diamonds were
        // taken out.
        server.handle("click Alex 50");
        assertTrue(received(alex, "Cleared 3 rewards."));
        assertTrue(castle.getRewards().isEmpty());
        assertTrue(plugin.getDatabase().loadAllKoths().get(0).getRewards().isEmpty());
        assertTrue(((List<?>) YamlConfiguration.loadConfiguration(file).get("reward.items")).isEmpty());
    }

    @Test
    void listMenuPagesStatusesAndOpensAKothForAdminsOrShowsItToPlayersWhateverItsName() {
        start();
        alex = admin("Alex");
        // 20 Zone names plus 4 others make 24; a page holds 21 (three rows of seven), so ZoneT,
        // the 24th, lands third on page 2 in slot 12.
        for (int i = 0; i < 20; i++) {
            koth("Zone" + (char) ('A' + i));
        }
        String[] names = {"Backyard", "Next Door", "Red Hill", "Volcano"};
        for (String name : names) {
            koth(name);
        }
        server.handle("koth start Volcano");
        server.handle("say Alex /koth");
        server.handle("click Alex 13");
        assertEquals("§6KOTHs List (1/2)", title());
        Inventory top = alex.getOpenMenu().getTopInventory();
        // Names are sorted, so Backyard sits in slot 10, red for inactive, and Volcano in slot 13,
        // lime because it was started above.
        assertEquals(Material.RED_CONCRETE, top.getItem(10).getType());
        assertEquals(Material.LIME_CONCRETE, top.getItem(13).getType());
        List<String> stats = top.getItem(4).getItemMeta().getLore();
        assertTrue(stats.contains("§7Total: §f24") && stats.contains("§7Active: §a1"), stats.toString());
        // The first page has no previous-page arrow in slot 45.
        assertNotEquals(Material.SPECTRAL_ARROW, top.getItem(45).getType());
        server.handle("click Alex 53");
        assertEquals("§6KOTHs List (2/2)", title());
        assertTrue(alex.getOpenMenu().getTopInventory().getItem(12).getItemMeta().getDisplayName().endsWith("ZoneT"));
        server.handle("click Alex 45");
        assertEquals("§6KOTHs List (1/2)", title());
        server.handle("click Alex 49");
        assertTrue(title().contains("KothWars Menu"));

        server.handle("join Bob");
        StandInPlayer bob = server.player("Bob");
        // The four named zones sit in slots 10 to 13 of page 1; for each, Alex as op gets its
        // Manage menu while Bob gets no menu and the info text instead.
        for (int i = 0; i < names.length; i++) {
            for (String player : new String[] {"Alex", "Bob"}) {
                server.handle("say " + player + " /koth");
                server.handle("click " + player + " 13");
                server.handle("click " + player + " " + (10 + i));
            }
            assertEquals("§6Manage - " + names[i], title());
            assertNull(bob.getOpenMenu());
            assertTrue(received(bob, "KOTH Info: " + names[i]));
        }
        // Volcano, started earlier, is reported to Bob as active.
        assertTrue(received(bob, "Status: Active"));
    }

    @Test
    void adminMenuStartsStopsSetsTimesGlowAutoRestartAndDeletes() {
        KD castle = manageCastle();
        // Slot 10 toggles: the first click starts Castle, the second stops it with the stop
        // message.
        server.handle("click Alex 10");
        assertTrue(castle.isActive());
        server.handle("click Alex 10");
        assertFalse(castle.isActive());
        assertTrue(received(alex, "KOTH Castle has been stopped."));

        // In the time menu, 11 sets 60 and 16 sets 900, each returning to Manage; 24 closes the
        // menu for a number typed in chat, after which Manage reopens.
        server.handle("click Alex 12");
        assertEquals("§6Time - Castle", title());
        server.handle("click Alex 11");
        assertEquals(60, castle.getCaptureTime());
        server.handle("click Alex 12");
        server.handle("click Alex 16");
        assertEquals(900, castle.getCaptureTime());
        server.handle("click Alex 12");
        server.handle("click Alex 24");
        assertNull(title());
        server.handle("say Alex 45");
        assertEquals(45, castle.getCaptureTime());
        assertTrue(received(alex, "Custom capture time set to 45 seconds for KOTH 'Castle'"));
        assertEquals("§6Manage - Castle", title());

        // Slot 24 flips glow on each click.
        server.handle("click Alex 24");
        assertTrue(castle.isGlowEnabled());
        server.handle("click Alex 24");
        assertFalse(castle.isGlowEnabled());
        assertTrue(received(alex, "Glow effect disabled for KOTH 'Castle'"));

        // Slot 22 closes the menu for a chat prompt; typing 0 turns auto-start off.
        server.handle("click Alex 22");
        assertNull(title());
        assertTrue(received(alex, "Enter custom auto-start time in seconds:"));
        server.handle("say Alex 30");
        assertEquals(30, castle.getAutoRestartTime());
        server.handle("click Alex 22");
        server.handle("say Alex 0");
        assertEquals(0, castle.getAutoRestartTime());
        assertTrue(received(alex, "Auto-start disabled for KOTH 'Castle'"));
        // The typed numbers go to the prompts and never show as public chat, which would print
        // <Alex>.
        assertFalse(server.printed("<Alex>"));

        // Deleting from Manage removes Castle from memory and the database and reopens the list,
        // now empty, as page 1 of 1.
        server.handle("click Alex 40");
        assertNull(plugin.getKothManager().getKoth("Castle"));
        assertTrue(plugin.getDatabase().loadAllKoths().isEmpty());
        assertEquals("§6KOTHs List (1/1)", title());
    }

    @Test
    void everyStoredRewardIsShownAndKeptBesideTheClearAllButton() {
        manageCastle();
        List<ItemStack> rewards = new ArrayList<>();
        for (int i = 1; i <= 27; i++) {
            rewards.add(new ItemStack(Material.DIAMOND, i));
        }
        // 27 stacks of 1 to 27 diamonds are stored, and restart reloads them from storage.
        plugin.getKothManager().setKothRewards("Castle", rewards);
        restart();
        openManageCastle();
        server.handle("click Alex 16");
        // Slot 40 is index 24 (rows start at 10, 19, 28 and 37, and 37 plus 3 is index 24),
        // holding the stack of 25, so all 27 rewards are shown next to the clear button at 50.
        assertEquals(25, alex.getOpenMenu().getTopInventory().getItem(40).getAmount());
        server.handle("click Alex 10");
        // Taking one out and saving leaves 26, showing none of the 27 was dropped on load or save.
        assertEquals(26, plugin.getDatabase().loadAllKoths().get(0).getRewards().size());
    }

    @Test
    void menusRefuseDragsWhileOtherInventoriesNamedLikeThemStayUsable() {
        manageCastle();
        // A cursor stack dragged across menu slots 11 and 13 is refused: nothing lands and the
        // cursor keeps both items.
        alex.getOpenMenu().setCursor(new ItemStack(Material.DIAMOND, 2));
        server.handle("drag Alex 11 13");
        assertNull(alex.getOpenMenu().getTopInventory().getItem(11));
        assertEquals(2, alex.getOpenMenu().getCursor().getAmount());

        server.handle("give Alex EMERALD 3");
        // A plain chest whose title shares words with the menu titles must stay usable: with 27
        // chest slots on top, 54 is hotbar slot 0, so clicking 54 then 0 moves the emeralds in.
        Inventory chest = Bukkit.createInventory(null, 27, "Time Rewards Chest");
        alex.openInventory(chest);
        server.handle("click Alex 54");
        server.handle("click Alex 0");
        assertEquals(Material.EMERALD, chest.getItem(0).getType());
    }

    @Test
    void displayMenuTogglesAndCyclesTypesAndOffOrTheBossbarSwitchHidesIt() throws Exception {
        manageCastle();
        // In the display menu, 13 cycles the type and 11 toggles the display; two cycles reach
        // Styled ActionBar and a third reaches Normal BossBar.
        server.handle("click Alex 20");
        assertEquals("§6Display - Castle", title());
        server.handle("click Alex 13");
        server.handle("click Alex 13");
        assertTrue(received(alex, "Display type for KOTH 'Castle' set to Styled ActionBar"));
        server.handle("click Alex 13");
        assertTrue(received(alex, "set to Normal BossBar"));
        server.handle("click Alex 11");
        assertTrue(received(alex, "Display disabled for KOTH 'Castle'"));
        assertFalse(showsBar());
        server.handle("click Alex 11");
        assertTrue(showsBar());

        // After one more cycle and switching off, nothing is shown; switching back on during a
        // capture makes the action bar name Castle.
        server.handle("click Alex 13");
        server.handle("click Alex 11");
        assertFalse(showsBar());
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        server.tick(20);
        server.handle("click Alex 11");
        server.tick(20);
        assertTrue(alex.getActionBar().contains("Castle"));

        server.stop();
        // With bossbar.enabled false, the restarted plugin shows neither a bar nor an action bar
        // to Alex.
        config("bossbar.enabled", false);
        start();
        alex = admin("Alex");
        assertFalse(showsBar());
    }

    /**
     * Runs a 40-tick capture and reports whether any visible bar or action bar reached Alex, then
     * stops Castle and moves him out to 0.5 64 0.5 so the next call starts from outside.
     */
    boolean showsBar() {
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        server.tick(40);
        boolean shown = !alex.getActionBar().isEmpty()
                || server.getBossBars().stream().anyMatch(b -> b.isVisible() && b.getPlayers().contains(alex));
        server.handle("koth stop Castle");
        server.handle("move Alex 0.5 64 0.5");
        return shown;
    }
}
