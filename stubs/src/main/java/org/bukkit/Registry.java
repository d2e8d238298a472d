// Stand-in for the Paper API's org.bukkit.Registry: only the sound registry that DirtBounties reads.
package org.bukkit;

public interface Registry<T> {
    /** Stands in for the game's sound registry: every minecraft: key names a sound. */
    Registry<Sound> SOUNDS = key -> key.toString().startsWith("minecraft:") ? new Sound() { } : null;

    T get(NamespacedKey key);
}
