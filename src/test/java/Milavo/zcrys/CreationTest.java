/*
 * Checks the creation wizard's refusals and cancellations. The wizard is opened from main-menu
 * slot 11, the name is typed in chat, and a stick is then given for the corner clicks. Each
 * refusal or cancel must take the stick back and leave no zone behind, even when confirm is tried
 * afterwards.
 */
package Milavo.zcrys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CreationTest extends ServerTest {

    /**
     * The wand is recognised as any stick in the inventory.
     */
    boolean hasWand(StandInPlayer player) {
        return Arrays.stream(player.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.STICK);
    }

    void begin(String name) {
        server.handle("say Alex /koth");
        server.handle("click Alex 11");
        server.handle("say Alex " + name);
    }

    @Test
    void emptyOrTakenNamesAndCornersInTwoWorldsAreRefused() {
        start();
        StandInPlayer alex = admin("Alex");
        plugin.getKothManager().addKoth(new KD("Castle", "world", 10, 60, 10, 14, 70, 14, 2, new ArrayList<>()));
        // The empty name is refused, but the next chat line is still read as a name, so castle is
        // refused as taken despite its case, and no wand is given.
        begin("");
        assertTrue(received(alex, "Invalid arguments"));
        server.handle("say Alex castle");
        assertTrue(received(alex, "A KOTH with that name already exists."));
        assertFalse(hasWand(alex));

        begin("Tower");
        assertTrue(hasWand(alex));
        server.handle("left Alex 20 63 20");
        // Alex moves to world_nether between the two corner clicks, so the corners fall in
        // different worlds.
        server.handle("tp Alex world_nether 0 64 0");
        server.handle("right Alex 24 66 24");
        assertTrue(received(alex, "Both positions must be in the same world."));
        assertFalse(hasWand(alex));
        // confirmcreate after the refusal must not create Tower.
        server.handle("say Alex /koth confirmcreate");
        assertNull(plugin.getKothManager().getKoth("Tower"));
    }

    @Test
    void cancelInChatOrByCommandAbortsTheCreation() {
        start();
        StandInPlayer alex = admin("Alex");
        // Lower-case cancel, upper-case CANCELAR and the command all cancel; the three rounds must
        // give exactly three cancellation messages.
        for (String cancel : new String[] {"cancel", "CANCELAR", "/koth cancelcreate"}) {
            begin("Tower");
            server.handle("left Alex 20 63 20");
            server.handle("right Alex 24 66 24");
            server.handle("say Alex " + cancel);
            assertFalse(hasWand(alex));
        }
        assertEquals(3, alex.getMessages().stream().filter(m -> m.contains("KOTH creation cancelled.")).count());
        // Neither chat confirm nor the command can bring back the cancelled session.
        server.handle("say Alex confirm");
        server.handle("say Alex /koth confirmcreate");
        assertNull(plugin.getKothManager().getKoth("Tower"));
    }
}
