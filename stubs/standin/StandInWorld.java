// Stand-in server: a world, its players, the particles shown in it and the items dropped in it.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final String name;
    private final StandInServer server;
    private final List<Item> droppedItems = new CopyOnWriteArrayList<>();

    public StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() { return name; }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Reaches every player in this world regardless of distance, whereas the server limits
        // particles to nearby players.
        for (Player player : getPlayers()) {
            player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
        }
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Only recorded here, and no entity spawns in the world.
        Item dropped = () -> item;
        droppedItems.add(dropped);
        return dropped;
    }

    public Block getBlockAt(int x, int y, int z) {
        Location location = new Location(this, x, y, z);
        return new Block() {
            @Override
            public Location getLocation() { return location.clone(); }

            @Override
            public World getWorld() { return StandInWorld.this; }
        };
    }
}
