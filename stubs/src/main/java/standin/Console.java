// Stand-in server: one console line, either a server console command or an action of a player's client.
package standin;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Player actions fire events straight from the console thread and skip steps a real server takes,
 * such as the login events before join and the quit event on quit or ban.
 */
final class Console {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    private static final Pattern IP = Pattern.compile("[0-9A-Fa-f.:]+");

    private final StandInServer server;
    private final String line;
    private final String[] words;

    Console(StandInServer server, String line) {
        this.server = server;
        this.line = line.stripLeading();
        this.words = this.line.split(" ");
    }

    void run() {
        if (line.isBlank()) {
            return;
        }
        try {
            action();
        } catch (BadLine ex) {
            server.print("[standin] " + ex.getMessage());
        }
    }

    private void action() {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(usage(2, 3, "join NAME [IP]"));
            case "quit" -> {
                StandInPlayer player = online(usage(2, 2, "quit NAME")[1]);
                player.closeInventory();
                server.online.remove(player.getUniqueId());
                server.logger().info(player.getName() + " left the game");
            }
            case "as" -> server.dispatch(online(usage(3, -1, "as NAME COMMAND...")[1]), rest(2));
            case "tab" -> {
                String who = usage(3, -1, "tab NAME|console COMMAND...")[1];
                CommandSender sender = who.equalsIgnoreCase("console") ? server.console() : online(who);
                server.print(("[tab] " + String.join(", ", server.plugins.tabComplete(sender, rest(2)))).strip());
            }
            case "damage" -> {
                usage(4, 4, "damage ATTACKER VICTIM AMOUNT");
                // The event's damage and cancellation are not applied afterwards, unlike a real
                // server, where they change the victim's health.
                server.plugins.callEvent(new EntityDamageByEntityEvent(online(words[1]), online(words[2]), number(words[3])));
            }
            case "kill" -> kill(usage(2, 3, "kill VICTIM [KILLER]"));
            case "click" -> {
                StandInPlayer player = online(usage(3, 3, "click NAME SLOT")[1]);
                if (player.openView() == null) {
                    throw new BadLine(player.getName() + " has no inventory open");
                }
                server.plugins.callEvent(new InventoryClickEvent(player.openView(), player, (int) number(words[2])));
            }
            case "chat" -> chat(online(usage(3, -1, "chat NAME TEXT...")[1]), rest(2));
            case "money" -> money(usage(2, 3, "money NAME [AMOUNT]"));
            case "perm" -> {
                usage(4, 4, "perm NAME NODE true|false");
                if (!words[3].equals("true") && !words[3].equals("false")) {
                    throw new BadLine("usage: perm NAME NODE true|false");
                }
                server.permissions.computeIfAbsent(uuid(words[1]), ignored -> new HashMap<>()).put(words[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(words[3]));
            }
            case "op" -> server.ops.add(uuid(usage(2, 2, "op NAME")[1]));
            case "gamemode" -> online(usage(3, 3, "gamemode NAME MODE")[1]).gameMode(gameMode(words[2]));
            case "world" -> online(usage(3, 3, "world NAME WORLD")[1]).world(server.world(words[2]));
            case "ban" -> ban(server.offlinePlayer(usage(2, 2, "ban NAME")[1]));
            case "papi" -> server.print("[papi] " + StandInServer.plain(PlaceholderAPI.setPlaceholders(server.offlinePlayer(usage(3, -1, "papi NAME TEXT...")[1]), rest(2))));
            case "tick" -> tick((long) number(usage(2, 2, "tick N")[1]));
            case "stop" -> server.stop();
            default -> server.dispatch(server.console(), line);
        }
    }

    private void join(String[] args) {
        String name = args[1];
        if (!NAME.matcher(name).matches() || args.length > 2 && !IP.matcher(args[2]).matches()) {
            throw new BadLine("usage: join NAME [IP] (a name of letters, digits and _; an IP address)");
        }
        UUID uuid = StandInServer.offlineUuid(name);
        if (server.online.containsKey(uuid)) {
            throw new BadLine(name + " is already online");
        }
        if (server.banned.containsKey(uuid)) {
            server.logger().info(name + " could not join: You are banned from this server.");
            return;
        }
        server.known.put(uuid, name);
        server.saveUserCache();
        InetSocketAddress address = args.length > 2 ? new InetSocketAddress(args[2], 0) : server.loopback(uuid);
        StandInPlayer player = new StandInPlayer(server, uuid, address, server.world("world"));
        server.online.put(uuid, player);
        server.plugins.callEvent(new PlayerJoinEvent(player));
        server.logger().info(name + " joined the game");
    }

    private void kill(String[] args) {
        StandInPlayer victim = online(args[1]);
        victim.killer(args.length > 2 ? online(args[2]) : null);
        try {
            server.plugins.callEvent(new PlayerDeathEvent(victim));
        } finally {
            victim.killer(null);
        }
    }

    private void chat(StandInPlayer player, String text) {
        // This event is called synchronously here, though a real server fires it on a chat thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        server.plugins.callEvent(event);
        // The broadcast uses the typed text in the plain chat format and ignores any message or
        // format a handler set, unlike a real server, which applies them.
        if (!event.isCancelled()) {
            Component message = Component.text("<" + player.getName() + "> " + text);
            server.onlinePlayers().forEach(receiver -> receiver.sendMessage(message));
        }
    }

    /** Sets the balance through deposit or withdrawal, so it works with any Vault economy. */
    private void money(String[] args) {
        Object provider = server.services.get(Economy.class);
        if (!(provider instanceof Economy economy)) {
            throw new BadLine("no economy provider (started with --no-economy)");
        }
        OfflinePlayer player = server.offlinePlayer(args[1]);
        if (args.length > 2) {
            double change = number(args[2]) - economy.getBalance(player);
            if (change > 0) {
                economy.depositPlayer(player, change);
            } else if (change < 0) {
                economy.withdrawPlayer(player, -change);
            }
        }
        server.print("[money] " + player.getName() + ": " + economy.format(economy.getBalance(player)));
    }

    private void ban(OfflinePlayer target) {
        server.banned.put(target.getUniqueId(), target.getName());
        server.saveUserCache();
        StandInPlayer player = server.online.remove(target.getUniqueId());
        if (player != null) {
            player.closeInventory();
            server.logger().info(player.getName() + " was kicked: You are banned from this server.");
        }
    }

    private void tick(long count) {
        try {
            server.scheduler.tick(count);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private String[] usage(int min, int max, String usage) {
        if (words.length < min || max > 0 && words.length > max) {
            throw new BadLine("usage: " + usage);
        }
        return words;
    }

    /** The raw text after the first count words, spaces kept. */
    private String rest(int count) {
        return line.split(" ", count + 1)[count];
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) server.playerExact(name);
        if (player == null) {
            throw new BadLine(name + " is not online");
        }
        return player;
    }

    private UUID uuid(String name) {
        return server.offlinePlayer(name).getUniqueId();
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            throw new BadLine("not a number: " + text);
        }
    }

    private static GameMode gameMode(String text) {
        try {
            return GameMode.valueOf(text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new BadLine("no such game mode: " + text);
        }
    }

    private static final class BadLine extends RuntimeException {
        private BadLine(String message) {
            super(message);
        }
    }
}
