// Stand-in server: a chest menu or a player's inventory, slot by slot.
package standin;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory, PlayerInventory {
    private final ItemStack[] slots;
    private final String title;
    private final InventoryHolder holder;
    private int heldSlot;

    public StandInInventory(int size, String title, InventoryHolder holder) {
        this.slots = new ItemStack[size];
        this.title = title;
        this.holder = holder;
    }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null element fails here with NullPointerException, where CraftBukkit rejects it
            // with IllegalArgumentException.
            int left = items[i].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int s = 0; s < slots.length && left > 0; s++) {
                    ItemStack slot = slots[s];
                    if (pass == 0 && slot != null && slot.isSimilar(items[i]) && slot.getAmount() < slot.getMaxStackSize()) {
                        int moved = Math.min(left, slot.getMaxStackSize() - slot.getAmount());
                        slot.setAmount(slot.getAmount() + moved);
                        left -= moved;
                    } else if (pass == 1 && slot == null) {
                        ItemStack placed = items[i].clone();
                        placed.setAmount(Math.min(left, placed.getMaxStackSize()));
                        slots[s] = placed;
                        left -= placed.getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public void remove(ItemStack item) {
        for (int s = 0; s < slots.length; s++) {
            if (item.equals(slots[s])) {
                slots[s] = null;
            }
        }
    }

    @Override
    public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public ItemStack getItemInMainHand() { return slots[heldSlot]; }

    @Override
    public int getHeldItemSlot() { return heldSlot; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }
}
