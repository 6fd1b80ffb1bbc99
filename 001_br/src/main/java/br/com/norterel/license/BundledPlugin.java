package br.com.norterel.license;

import lombok.Getter;

/**
 * A decrypted plugin: its info and the bytes of its jar.
 */
@Getter
public class BundledPlugin extends PluginInfo {
    private final byte[] bytes;

    private BundledPlugin(final PluginInfo info, final byte[] bytes) {
        super(info.getName(), info.getVersion(), info.getKey());
        this.bytes = bytes;
    }

    public static BundledPlugin create(final EncryptedPlugin encrypted, final byte[] bytes) {
        return new BundledPlugin(encrypted.getInfo(), bytes);
    }
}
