// Stand-in for the Paper API's org.bukkit.command.CommandSender: only what DirtBounties calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    String getName();

    boolean hasPermission(String name);
}
