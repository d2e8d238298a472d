// Stand-in for the Paper API's org.bukkit.Material: only the item types DirtBounties uses.
package org.bukkit;

public enum Material {
    PLAYER_HEAD,
    ARROW,
    GOLD_INGOT,
    EMERALD,
    BARRIER,
    PAPER,
    NAME_TAG,
    LIME_CONCRETE,
    RED_CONCRETE,
    BOOK,
    REDSTONE
}
