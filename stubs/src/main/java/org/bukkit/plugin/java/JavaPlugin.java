// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPlugin: only what DirtBounties calls; the server hands it its context.
package org.bukkit.plugin.java;

import standin.PluginContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final PluginContext context = PluginContext.handOff();

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return context.description().getName();
    }

    public Logger getLogger() {
        return context.logger();
    }

    public File getDataFolder() {
        return context.dataFolder();
    }

    public PluginDescriptionFile getDescription() {
        return context.description();
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return context.commands().get(name.toLowerCase(Locale.ROOT));
    }

    /** Read from the plugin's own jar or classes folder only; null when it has no such file. */
    public InputStream getResource(String filename) {
        URL url = context.loader().findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            // A rebuilt jar must not be read through a stale cached copy.
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File target = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + getName());
            }
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            getLogger().severe("Could not save " + target.getName() + " to " + target + ": " + ex);
        }
    }
}
