// Stand-in server: what a JavaPlugin gets from the server, handed over before its no-arg constructor runs.
package standin;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public record PluginContext(PluginDescriptionFile description, File dataFolder, Logger logger, URLClassLoader loader, Map<String, PluginCommand> commands) {
    private static final ThreadLocal<PluginContext> LOADING = new ThreadLocal<>();

    static JavaPlugin instantiate(PluginContext context, String mainClass) throws ReflectiveOperationException {
        // The ThreadLocal is set only during this call, so a JavaPlugin built any other way, or on
        // another thread, fails in handOff.
        LOADING.set(context);
        try {
            return Class.forName(mainClass, true, context.loader()).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    /** Read by JavaPlugin's constructor. */
    public static PluginContext handOff() {
        PluginContext context = LOADING.get();
        if (context == null) {
            throw new IllegalStateException("A JavaPlugin is created only by the stand-in server, from its plugin.yml.");
        }
        return context;
    }
}
