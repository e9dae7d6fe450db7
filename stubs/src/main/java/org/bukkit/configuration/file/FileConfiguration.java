// Stand-in for Bukkit's FileConfiguration: top-level keys of a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    private Map<String, Object> values = Map.of();

    public void load(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            Map<String, Object> loaded = new Yaml().load(reader);
            values = loaded == null ? Map.of() : loaded;
        }
    }

    public String getString(String path, String def) {
        // Only top-level keys: unlike Bukkit, a dotted path is not split into sections.
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }
}
