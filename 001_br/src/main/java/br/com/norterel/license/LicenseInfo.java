package br.com.norterel.license;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * The licence server's answer: the machine's IP, the names of the licensed plugins and the
 * plugins themselves, encrypted.
 */
@Getter
public class LicenseInfo {
    private String ip;
    private String pluginsNames;
    private Collection<String> activatedPlugins = List.of();
    private Collection<EncryptedPlugin> plugins = List.of();
}
