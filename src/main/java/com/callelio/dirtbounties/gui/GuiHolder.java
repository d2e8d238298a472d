/*
 * Marks a Bukkit inventory with the screen type, page number and optional target player, so click
 * handlers can read that context back from the holder. getInventory returns null until
 * inventory(...) is called, so that setter must follow creation of the inventory.
 */
package com.callelio.dirtbounties.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GuiHolder implements InventoryHolder {
    private final GuiType type;
    private final int page;
    private final UUID targetUuid;
    private Inventory inventory;

    public GuiHolder(GuiType type, int page, UUID targetUuid) {
        this.type = type;
        this.page = page;
        this.targetUuid = targetUuid;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public GuiType type() {
        return type;
    }

    public int page() {
        return page;
    }

    public UUID targetUuid() {
        return targetUuid;
    }
}
