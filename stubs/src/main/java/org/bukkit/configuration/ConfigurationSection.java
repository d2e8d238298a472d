// Stand-in for the Paper API's org.bukkit.configuration.ConfigurationSection: only what DirtBounties calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    /** Dotted paths, in file order; deep includes the sections' own paths. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    /** A nested map comes back as a ConfigurationSection. */
    Object get(String path);

    String getString(String path);

    /** Any value but a section gives its text, so a number gives "5". */
    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** Never null; numbers and booleans in the list become strings. */
    List<String> getStringList(String path);

    List<?> getList(String path, List<?> def);

    /** Null when the path holds no section. */
    ConfigurationSection getConfigurationSection(String path);

    /** Creates the sections on the way; null removes the value. */
    void set(String path, Object value);
}
