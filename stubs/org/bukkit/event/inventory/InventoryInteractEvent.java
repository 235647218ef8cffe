// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends Event implements Cancellable {
    protected final InventoryView transaction;
    /**
     * A plain flag. Bukkit keeps an Event.Result instead, so setResult and getResult are absent
     * here.
     */
    private boolean cancelled;

    public InventoryInteractEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() { return transaction; }

    public Inventory getInventory() { return transaction.getTopInventory(); }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
