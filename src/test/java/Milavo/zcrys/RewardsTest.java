/*
 * Checks what a capture hands out, driven by keys written into Castle's Reward YAML file. setUp
 * starts the server, adds a 3-diamond reward to Castle, and then edits that file; capture then
 * makes Alex win Castle. Starting Other is used to show that reward commands ran.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RewardsTest extends ServerTest {
    StandInPlayer alex;

    KD koth(String name) {
        KD koth = new KD(name, "world", 10, 60, 10, 14, 70, 14, 2, new ArrayList<>());
        plugin.getKothManager().addKoth(koth);
        return koth;
    }

    /** Castle with 3 diamonds, its Reward file edited with these values. */
    void setUp(Map<String, Object> values) throws IOException {
        // Order matters: the reward is added before the file is loaded and edited.
        start();
        koth("Castle");
        koth("Other");
        plugin.getKothManager().addKothReward("Castle", new ItemStack(Material.DIAMOND, 3));
        File file = new File(dir.toFile(), "plugins/KothWars/Reward/castle.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Each map key is a dotted YAML path.
        values.forEach(yaml::set);
        yaml.save(file);
    }

    /** Alex alone in Castle until he wins it, then one tick for the dispatched commands. */
    void capture() {
        alex = admin("Alex");
        server.handle("koth start Castle");
        server.handle("move Alex 12 64 12");
        // Waits up to 6 for any capture line on the console.
        assertTrue(server.waitUntil(() -> server.printed("captured KOTH"), 6));
        server.tick(1);
    }

    @Test
    void capturesHandOutCommandsActionsItemsSoundsMessagesAndTitle() throws IOException {
        // Map.of accepts at most ten pairs, and this call uses all ten.
        setUp(Map.of("reward.commands", List.of("koth start Other"),
                "reward.actions.broadcast.enabled", true,
                "reward.actions.broadcast.message", List.of("&e%player% &7took %koth_name%"),
                "reward.actions.chance-reward.enabled", true,
                "reward.actions.chance-reward.chance", 100.0,
                "reward.actions.chance-reward.command", "koth info %koth_name%",
                "reward.sounds", List.of("ENTITY_PLAYER_LEVELUP"),
                "reward.message", List.of("&aWell done %player%", "&#FFAA00Line two"),
                "reward.title.main", "&6Winner %player%",
                "reward.title.subtitle", "&e%koth_name%"));
        capture();
        // Other being active shows that the reward command ran.
        assertTrue(plugin.getKothManager().getKoth("Other").isActive());
        assertTrue(server.printed("[broadcast] Alex took Castle"));
        assertTrue(server.printed("KOTH Info: Castle"));
        assertEquals(new ItemStack(Material.DIAMOND, 3), alex.getInventory().getItem(0));
        assertEquals(List.of("ENTITY_PLAYER_LEVELUP"), alex.getSounds());
        assertTrue(alex.getMessages().containsAll(List.of("Well done Alex", "Line two")), alex.getMessages().toString());
        // The title shows as main and subtitle joined by " / ", with tokens replaced and colours
        // removed.
        assertEquals("Winner Alex / Castle", alex.getTitle());
    }

    @Test
    void randomCommandWithoutItemsAndNothingWhenRewardsAreOff() throws IOException {
        setUp(Map.of("reward.actions.random-command.enabled", true,
                "reward.actions.random-command.list", List.of("koth start Other"),
                "reward.give_item", false));
        capture();
        assertTrue(plugin.getKothManager().getKoth("Other").isActive());
        assertNull(alex.getInventory().getItem(0));
        // A title is still shown even though none was set in the file.
        assertFalse(alex.getTitle().isEmpty());

        server.stop();
        // With rewards off as a whole, no command, title or capture message follows a win.
        config("rewards.enabled", false);
        start();
        capture();
        assertFalse(plugin.getKothManager().getKoth("Other").isActive());
        assertEquals("", alex.getTitle());
        assertFalse(received(alex, "You captured the KOTH"));
    }
}
