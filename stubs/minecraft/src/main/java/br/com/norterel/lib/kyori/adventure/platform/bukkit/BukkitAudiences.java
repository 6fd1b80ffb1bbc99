// Stand-in for adventure-platform-bukkit's BukkitAudiences (relocated as the loader imports it); the real one needs a real server's internals.
package br.com.norterel.lib.kyori.adventure.platform.bukkit;

import org.bukkit.plugin.Plugin;

public final class BukkitAudiences {
    public static BukkitAudiences create(Plugin plugin) {
        return new BukkitAudiences();
    }

    public void close() {
    }
}
