package br.com.norterel.license;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A plugin jar as the licence server sends it: a 12-byte IV, then the AES/GCM ciphertext.
 */
@Getter
@AllArgsConstructor
public class EncryptedPlugin {
    private final PluginInfo info;
    private final byte[] bytes;

    public String getFullName() {
        return this.info.getFullName();
    }
}
