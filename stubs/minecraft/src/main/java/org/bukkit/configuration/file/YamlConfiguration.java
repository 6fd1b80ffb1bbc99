// Stand-in for the Bukkit API's YamlConfiguration: a configuration read from YAML with snakeyaml.
package org.bukkit.configuration.file;

import br.com.norterel.lib.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.MemorySection;

public class YamlConfiguration extends MemorySection {

    public void load(Reader reader) {
        Object root = new Yaml().load(reader);
        // This stub leaves the configuration empty when the YAML root is not a map, unlike Bukkit,
        // which throws InvalidConfigurationException.
        load(root instanceof Map ? (Map<?, ?>) root : null);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
