// Stand-in for the Velocity API: a "namespace:name" channel of Minecraft 1.13 and later.
package com.velocitypowered.api.proxy.messages;

import java.util.regex.Pattern;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private static final Pattern VALID = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static MinecraftChannelIdentifier create(String namespace, String name) {
        if (!VALID.matcher(namespace).matches() || !VALID.matcher(name).matches()) {
            throw new IllegalArgumentException("invalid channel " + namespace + ":" + name);
        }
        return new MinecraftChannelIdentifier(namespace, name);
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
