// Stand-in for the Paper API's org.bukkit.entity.HumanEntity: only what DirtBounties calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {
    String getName();

    InventoryView openInventory(Inventory inventory);

    /** With no menu open, a view whose top inventory is empty and has no holder. */
    InventoryView getOpenInventory();

    void closeInventory();
}
