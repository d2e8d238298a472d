// Stand-in for the Paper API's org.bukkit.Location: DirtBounties only passes it on to playSound.
package org.bukkit;

public class Location {
}
