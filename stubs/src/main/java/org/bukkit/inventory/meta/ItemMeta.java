// Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta: only what DirtBounties calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    void displayName(Component displayName);

    Component displayName();

    void lore(List<Component> lore);

    List<Component> lore();
}
