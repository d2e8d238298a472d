// Stand-in for the Paper API's org.bukkit.inventory.Inventory: only what DirtBounties calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    void setItem(int index, ItemStack item);

    ItemStack getItem(int index);

    InventoryHolder getHolder();
}
