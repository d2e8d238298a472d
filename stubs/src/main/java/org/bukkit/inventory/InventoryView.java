// Stand-in for the Paper API's org.bukkit.inventory.InventoryView: only what DirtBounties calls.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
