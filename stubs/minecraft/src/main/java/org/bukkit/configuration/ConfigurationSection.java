// Stand-in for the Bukkit API's ConfigurationSection (1.12 era): the members the project calls.
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {

    Object get(String path);

    String getString(String path);

    int getInt(String path);

    boolean getBoolean(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
