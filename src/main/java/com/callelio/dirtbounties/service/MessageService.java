/*
 * Turns message templates from the messages config into chat components and sends them to one
 * sender, to every online player plus the console, or back to the caller as components or legacy
 * strings. Each path fills in the placeholders through apply, which always supplies "prefix", then
 * formats colours through ColorUtil. play looks up a sound named in the main config and plays it
 * to a player.
 */
package com.callelio.dirtbounties.service;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.util.ColorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageService {
    private final ConfigService configService;

    public MessageService(ConfigService configService) {
        this.configService = configService;
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        String raw = configService.messages().getString(path);
        // A missing or blank message sends nothing, which lets a message be turned off by leaving
        // it empty in config.
        if (raw == null || raw.isBlank()) {
            return;
        }
        sender.sendMessage(component(raw, placeholders));
    }

    public void sendLines(CommandSender sender, String path, Map<String, String> placeholders) {
        List<String> lines = configService.messages().getStringList(path);
        // A path holding a single string, not a list, yields an empty list, so it is sent as one
        // line instead.
        if (lines.isEmpty()) {
            send(sender, path, placeholders);
            return;
        }
        for (String line : lines) {
            sender.sendMessage(component(line, placeholders));
        }
    }

    public void broadcast(String path, Map<String, String> placeholders) {
        String raw = configService.messages().getString(path);
        if (raw == null || raw.isBlank()) {
            return;
        }
        // The component is built once and the same one is sent to every online player and the
        // console.
        Component component = component(raw, placeholders);
        Bukkit.getOnlinePlayers().forEach(player -> player.sendMessage(component));
        Bukkit.getConsoleSender().sendMessage(component);
    }

    public Component component(String raw, Map<String, String> placeholders) {
        return ColorUtil.component(apply(raw, placeholders));
    }

    public String legacy(String raw, Map<String, String> placeholders) {
        return ColorUtil.legacySection(apply(raw, placeholders));
    }

    public List<Component> components(List<String> lines, Map<String, String> placeholders) {
        return lines.stream().map(line -> component(line, placeholders)).toList();
    }

    /**
     * Returns the template unformatted, with no placeholders or colours applied.
     */
    public String raw(String path, String fallback) {
        return configService.messages().getString(path, fallback);
    }

    public void play(Player player, String configPath) {
        String soundName = configService.main().getString(configPath, "");
        // An empty value or "none" turns the sound off without a warning.
        if (soundName == null || soundName.isBlank() || soundName.equalsIgnoreCase("none")) {
            return;
        }
        Sound sound = resolveSound(soundName);
        if (sound != null) {
            // Played at the player's own location at volume 1.0 and pitch 1.0, so only that player
            // hears it; an unknown name is only logged when debug is on.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } else if (configService.debug()) {
            Bukkit.getLogger().warning("[DirtBounties] Unknown sound in config: " + soundName);
        }
    }

    private Sound resolveSound(String soundName) {
        String normalized = soundName.toLowerCase(Locale.ROOT);
        // A name without a namespace is treated as an enum-style name: "ENTITY_PLAYER_LEVELUP"
        // becomes "entity_player_levelup" and then the key minecraft:entity.player.levelup. A name
        // with ":" is parsed as a full key as given.
        NamespacedKey key = normalized.contains(":") ? NamespacedKey.fromString(normalized) : NamespacedKey.minecraft(normalized.replace('_', '.'));
        return key == null ? null : Registry.SOUNDS.get(key);
    }

    private String apply(String raw, Map<String, String> placeholders) {
        Map<String, String> merged = new HashMap<>();
        // "prefix" is put first so a caller's own "prefix" placeholder, added by putAll below,
        // overrides it.
        merged.put("prefix", configService.messages().getString("prefix", ""));
        if (placeholders != null) {
            merged.putAll(placeholders);
        }
        return ColorUtil.replace(raw, merged);
    }
}
