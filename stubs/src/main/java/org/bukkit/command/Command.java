// Stand-in for the Paper API's org.bukkit.command.Command: only what DirtBounties calls.
package org.bukkit.command;

public abstract class Command {
}
