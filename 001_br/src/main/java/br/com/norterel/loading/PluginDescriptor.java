/*
 * Immutable holder for one plugin's parsed name, main class, declared dependencies and resource
 * bytes, built only inside this package.
 */
package br.com.norterel.loading;

import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PluginDescriptor {
    private final String name;
    private final String mainClass;
    private final Set<String> dependencies;
    private final Map<String, byte[]> resources;
}
