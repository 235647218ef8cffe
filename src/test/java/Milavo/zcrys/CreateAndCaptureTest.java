/*
 * Walks one zone through its whole life: created through the command wizard, given a named reward
 * with lore through the menu, captured by Alex, then loaded again after a restart with the
 * reward's meta intact. The default capture time set in config is checked as the new zone's
 * capture time.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CreateAndCaptureTest extends ServerTest {

    @Test
    void createRewardCaptureAndFindItAfterRestart() throws Exception {
        // Asserted below as the new zone's capture time of 3.
        config("settings.default-capture-time", 3);
        start();
        StandInPlayer alex = admin("Alex");
        createKoth("Alex", "Castle", "0 63 0", "4 66 4");
        assertTrue(received(alex, "KOTH 'Castle' created successfully!"));
        KD castle = plugin.getKothManager().getKoth("castle");
        assertEquals(3, castle.getCaptureTime());

        ItemStack crown = new ItemStack(Material.DIAMOND, 5);
        ItemMeta meta = crown.getItemMeta();
        meta.setDisplayName("Crown");
        meta.setLore(List.of("Shiny"));
        crown.setItemMeta(meta);
        // Clicks 13, 10 and 16 open the list, Castle's Manage menu and its rewards; with the
        // 54-slot menu on top, 81 is hotbar slot 0 (54 menu slots plus 27 main slots), so the
        // shift-click adds the crown.
        alex.getInventory().setItem(0, crown);
        server.handle("say Alex /koth");
        server.handle("click Alex 13");
        server.handle("click Alex 10");
        server.handle("click Alex 16");
        server.handle("click Alex 81 shift");
        server.handle("close Alex");
        assertEquals(Material.DIAMOND, castle.getRewards().get(0).getType());

        server.handle("koth start Castle");
        server.handle("move Alex 2 64 2");
        assertTrue(server.waitUntil(() -> server.printed("captured KOTH"), 8));
        assertTrue(server.printed("Alex is capturing Castle"));
        assertTrue(server.printed("Alex captured KOTH Castle!"));
        server.tick(1);
        // 10 is the 5 diamonds Alex still holds plus the 5 awarded, stacked in slot 0; one tick is
        // run before the check.
        assertEquals(10, alex.getInventory().getItem(0).getAmount());
        assertTrue(alex.getTitle().contains("KOTH CAPTURED!"));

        restart();
        KD again = plugin.getKothManager().getKoth("Castle");
        assertNotNull(again);
        assertEquals(Material.DIAMOND, again.getRewards().get(0).getType());
        assertEquals(5, again.getRewards().get(0).getAmount());
        assertEquals("Crown", again.getRewards().get(0).getItemMeta().getDisplayName());
        assertEquals(List.of("Shiny"), again.getRewards().get(0).getItemMeta().getLore());
    }
}
