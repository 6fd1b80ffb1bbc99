package br.com.norterel.license;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One plugin the licence grants: its name, version and the AES key its jar is encrypted with.
 */
@Getter
@AllArgsConstructor
public class PluginInfo {
    private final String name;
    private final String version;
    private final byte[] key;

    public String getFullName() {
        return this.name + " v" + this.version;
    }
}
