// Stand-in server: the map-backed ConfigurationSection behind FileConfiguration, with Bukkit's dotted paths and conversions.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Unlike Bukkit's MemorySection, no defaults are consulted, so a key missing from the map reads as
 * the given default or null, and the path separator is always a dot.
 */
public class MapSection implements ConfigurationSection {
    private final Map<String, Object> map;

    public MapSection(Map<String, Object> map) {
        this.map = map;
    }

    protected final Map<String, Object> map() {
        return map;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return raw(path) != null;
    }

    @Override
    public Object get(String path) {
        Object value = raw(path);
        return value instanceof Map<?, ?> section ? new MapSection(cast(section)) : value;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = raw(path);
        // A nested section gives def here, where Bukkit would give the section's toString.
        return value == null || value instanceof Map ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return raw(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return raw(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return raw(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return raw(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (raw(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
                    strings.add(value.toString());
                }
            }
        }
        return strings;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return raw(path) instanceof List<?> list ? list : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return raw(path) instanceof Map<?, ?> section ? new MapSection(cast(section)) : null;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = cast(next);
        }
        if (value == null) {
            current.remove(parts[parts.length - 1]);
        } else {
            current.put(parts[parts.length - 1], normalize(value));
        }
    }

    private Object raw(String path) {
        Object current = map;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section)) {
                return null;
            }
            current = section.get(part);
        }
        return current;
    }

    /** Sections are stored as plain maps with string keys, so SnakeYAML writes them as they are. */
    private static Object normalize(Object value) {
        if (value instanceof MapSection section) {
            value = section.map;
        }
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> copy = new LinkedHashMap<>();
            source.forEach((key, nested) -> copy.put(String.valueOf(key), normalize(nested)));
            return copy;
        }
        return value;
    }

    private static void collectKeys(Map<String, Object> section, String prefix, boolean deep, Set<String> keys) {
        section.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof Map<?, ?> nested) {
                collectKeys(cast(nested), prefix + key + ".", true, keys);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
