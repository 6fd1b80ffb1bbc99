// Stand-in for the Bukkit API (1.12 era): the services manager, keeping real registrations.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // This stub fires no ServiceRegisterEvent, unlike Bukkit's manager, which fires one for
        // each registration.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // highest priority first; equal priorities keep their registration order
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> p) -> p.getPriority()).reversed());
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> found = new ArrayList<>();
        for (RegisteredServiceProvider<?> p : providers) {
            if (p.getService() == service) {
                found.add((RegisteredServiceProvider<T>) p);
            }
        }
        return found;
    }
}
