package com.callelio.dirtbounties.config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds config.yml and messages.yml from the data folder. Every reader calls main() or messages()
 * at use time, so a load() on reload takes effect everywhere at once.
 */
public final class ConfigService {
    private final JavaPlugin plugin;
    private FileConfiguration main;
    private FileConfiguration messages;

    public ConfigService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        main = loadFile("config.yml");
        messages = loadFile("messages.yml");
    }

    public FileConfiguration main() {
        return main;
    }

    public FileConfiguration messages() {
        return messages;
    }

    public boolean debug() {
        return main.getBoolean("debug", false);
    }

    private FileConfiguration loadFile(String name) {
        File file = new File(plugin.getDataFolder(), name);
        // The bundled copy is written only when missing, so an admin's edits are never replaced.
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }
}
