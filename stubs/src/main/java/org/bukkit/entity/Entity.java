// Stand-in for the Paper API's org.bukkit.entity.Entity: DirtBounties uses none of its members.
package org.bukkit.entity;

public interface Entity {
}
