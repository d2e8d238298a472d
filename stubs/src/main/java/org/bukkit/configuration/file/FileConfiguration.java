// Stand-in for the Paper API's org.bukkit.configuration.file.FileConfiguration: a root section that saves to a file.
package org.bukkit.configuration.file;

import standin.MapSection;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public abstract class FileConfiguration extends MapSection {
    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public abstract void save(File file) throws IOException;
}
