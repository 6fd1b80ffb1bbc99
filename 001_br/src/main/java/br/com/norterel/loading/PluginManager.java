/*
 * Turns encrypted plugin blobs into running plugin instances. loadPlugins decrypts every blob with
 * AES-GCM, unpacks each zip into class and resource byte maps, gives each its own
 * PluginClassLoader and parses its descriptor. It then orders the plugins so dependencies come
 * first, instantiates each main class and calls onLoad. loadedPlugins keeps that order;
 * enablePlugins walks it to enable each plugin, and disablePlugins walks it to disable and unload
 * each one before closing the class loaders. Once any plugin's loader is registered, a second
 * loadPlugins call is rejected.
 */
package br.com.norterel.loading;

import br.com.norterel.license.BundledPlugin;
import br.com.norterel.license.EncryptedPlugin;
import br.com.norterel.lib.gson.Gson;
import br.com.norterel.lib.gson.JsonObject;
import br.com.norterel.lib.snakeyaml.Yaml;
import br.com.norterel.lifecycle.PluginLifecycle;
import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.platform.Platform;
import br.com.norterel.platform.WrappedPlugin;
import br.com.norterel.platform.yPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;

/**
 * Decrypts, loads, enables and disables the bundled plugins.
 * */
@RequiredArgsConstructor
public class PluginManager implements PluginLifecycle {

    private final Yaml yaml = new Yaml();
    private final Gson gson = new Gson();
    /**
     * Maps plugin name to its class loader, comparing names without regard to case; a non-empty
     * map is what marks loadPlugins as already run.
     */
    private final Map<String, PluginClassLoader> classLoaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Insertion order is the dependency order from loadPlugins, which enablePlugins and
     * disablePlugins then follow.
     */
    private final Map<String, WrappedPlugin> loadedPlugins = new LinkedHashMap<>();
    private final Map<String, yPlugin> mainInstances = new LinkedHashMap<>();
    private final Platform platform;
    /**
     * Static and non-final, so it is shared by every instance and left out of the generated
     * constructor, which takes platform and then logger.
     */
    public static HashMap<String, PluginDescriptor> descriptors = new HashMap<>();
    private final LoggingProvider logger;

    @Override
    public void loadPlugins(final Collection<EncryptedPlugin> encryptedPlugins) {
        if (!this.classLoaders.isEmpty()) throw new IllegalStateException("Os plugins já foram carregados!");

        final var plugins = encryptedPlugins.stream()
                .map(encryptedPlugin -> {
                    try {
                        // Decrypting everything first means one bad blob aborts the whole load
                        // before any class loader exists.
                        return Decryptor.decrypt(encryptedPlugin);
                    } catch (Exception e) {
                        throw new RuntimeException(
                                "Não foi possível decriptar o plugin " + encryptedPlugin.getFullName(),
                                e
                        );
                    }
                })
                .collect(Collectors.toCollection(ArrayList::new));

        // This is the loader of this class, used as the parent, so any class it can resolve is
        // taken from there before a plugin's own bytes.
        final var systemClassLoader = this.getClass().getClassLoader();
        // Local map from class name to the plugin loader that bundles it; every loader gets it for
        // cross-plugin lookup, and it shadows the field of the same name.
        final var classLoaders = new HashMap<String, PluginClassLoader>();
        // Keyed by the bundled plugin name rather than the name inside the descriptor.
        final Map<String, PluginDescriptor> pluginsByName = new HashMap<>();

        plugins.forEach(plugin -> {
            try {
                final var zipStream = new ZipInputStream(new ByteArrayInputStream(plugin.getBytes()));

                try {
                    final var clazzes = new HashMap<String, byte[]>();
                    final var resources = new HashMap<String, byte[]>();
                    final var buffer = new byte[8192];

                    for (ZipEntry entry; (entry = zipStream.getNextEntry()) != null; ) {
                        if (entry.isDirectory()) continue;

                        final var baos = new ByteArrayOutputStream();

                        int read;
                        // read returns -1 at the end of the current entry, which ends the copy;
                        // getNextEntry then moves on to the next entry.
                        while ((read = zipStream.read(buffer)) > 0)
                            baos.write(buffer, 0, read);

                        final var bytes = baos.toByteArray();
                        final var zipEntryName = entry.getName();

                        // Class entries become binary names: "org/demo/Main.class" has 19
                        // characters, keeps the first 13 and becomes "org.demo.Main". Every other
                        // entry stays a resource under its full zip path.
                        if (zipEntryName.endsWith(".class"))
                            clazzes.put(
                                    zipEntryName
                                            .replace('/', '.')
                                            .substring(
                                                    0,
                                                    zipEntryName.length() - ".class".length()
                                            ),
                                    bytes
                            );
                        else
                            resources.put(zipEntryName, bytes);
                    }

                    final var classLoader = new PluginClassLoader(
                            systemClassLoader,
                            clazzes,
                            resources,
                            classLoaders,
                            plugin
                    );

                    // Registering each class name in the shared map lets other plugins' loaders
                    // find it. A name already owned by an earlier plugin aborts loading, after put
                    // has already replaced the earlier mapping.
                    clazzes.forEach((className, classBytes) -> {
                        final var previousLoader = classLoaders.put(className, classLoader);

                        if (previousLoader != null) throw new RuntimeException(
                                "Collision found for class"
                                        + " \"" + className + "\"!"
                                        + " (loaded by "
                                        + previousLoader.plugin.getFullName()
                                        + ")"
                        );
                    });
                    // Registered before the descriptor is read, so the once-only guard holds from
                    // this point on.
                    this.classLoaders.put(plugin.getName(), classLoader);
                    final var resourceName = this.platform.getPluginResourceName();
                    // getEmbeddedResource checks this plugin's own resources before the parent, so
                    // the plugin's own descriptor is found first.
                    final var is = classLoader.getEmbeddedResource(resourceName);

                    try {
                        if (is == null) throw new RuntimeException(
                                "Não foi possível encontrar o arquivo "
                                        + "\"" + resourceName + "\"!"
                        );

                        final String pluginName, main;
                        final var dependencies = new HashSet<String>();

                        // The extension of the platform-chosen resource name selects the
                        // descriptor format; any other extension is rejected.
                        if (resourceName.endsWith(".yml")) {
                            final var map = (Map<String, Object>) this.yaml.load(is);

                            pluginName = (String) map.get("name");
                            // A YAML descriptor must name the same plugin the license bundled,
                            // compared with case.
                            if (!plugin.getName().equals(pluginName)) throw new RuntimeException(
                                    "Os nomes não são iguais! "
                                            + plugin.getName()
                                            + " != "
                                            + pluginName
                            );
                            main = (String) map.get("main");

                            // Hard and soft dependencies go into one set, so the ordering step
                            // treats both as must-load-first whenever the dependency is bundled.
                            // Values that are not collections, and null items, are ignored.
                            if (map.containsKey("depends")) {
                                final var obj = map.get("depends");

                                if (obj instanceof Collection<?> list)
                                    list.forEach(o -> {
                                        if (o != null)
                                            dependencies.add(o.toString());
                                    });
                            }
                            if (map.containsKey("softdepends")) {
                                final var obj = map.get("softdepends");

                                if (obj instanceof Collection<?> list)
                                    list.forEach(o -> {
                                        if (o != null)
                                            dependencies.add(o.toString());
                                    });
                            }
                        } else if (resourceName.endsWith(".json")) {
                            try (final var bufferedReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                                // Only the first line is parsed, so a JSON descriptor has to sit
                                // on a single line.
                                final var json = bufferedReader.readLine();

                                if (json == null) throw new RuntimeException("Raw json is null!");

                                final var jsonObj = this.gson.fromJson(
                                        json,
                                        JsonObject.class
                                );

                                pluginName = jsonObj.get("id").getAsString();
                                main = jsonObj.get("main").getAsString();

                                // Each dependency is an object, and only its id is taken.
                                if (jsonObj.has("dependencies"))
                                    jsonObj.get("dependencies").getAsJsonArray()
                                            .forEach(element -> dependencies.add(
                                                    element.getAsJsonObject()
                                                            .get("id")
                                                            .getAsString()
                                            ));
                            }
                        } else throw new UnsupportedOperationException(
                                "Unsupported plugin resource name! "
                                        + resourceName
                        );

                        // Both maps get separate descriptors holding the same data; pluginsByName
                        // drives the ordering below, while descriptors stays readable from
                        // outside.
                        pluginsByName.put(plugin.getName(), new PluginDescriptor(
                                pluginName,
                                main,
                                dependencies,
                                resources
                        ));

                        descriptors.put(pluginName, new PluginDescriptor(
                                pluginName,
                                main,
                                dependencies,
                                resources
                        ));
                    } finally {
                        // Closes the stream even when parsing throws; for JSON, the reader has
                        // already closed it.
                        if (is != null)
                            is.close();
                    }
                } finally {
                    if (zipStream != null)
                        zipStream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(
                        "Não foi possível ler os dados do plugin " + plugin.getFullName(),
                        e
                );
            } catch (Exception e) {
                // This also catches the RuntimeExceptions thrown above, such as a class collision
                // or a name mismatch, and rewraps them with the plugin name while keeping the
                // original as the cause.
                throw new RuntimeException(
                        "Erro desconhecido ao preparar o carregamento do plugin " + plugin.getFullName(),
                        e
                );
            }
        });

        // Orders plugins by repeated passes: each pass adds every not-yet-placed plugin whose
        // bundled dependencies are all placed, and loaders records the order in which they were
        // placed.
        final var loadedNames = new HashSet<String>();
        final var loaders = new LinkedHashSet<PluginClassLoader>();
        int lastSize = 0;

        while (true) {
            pluginsByName.values().stream()
                    .filter(pd -> !loadedNames.contains(pd.getName()))
                    .forEach(pluginDescriptor -> {
                        final var pluginName = pluginDescriptor.getName();
                        final var deps = this.resolveDependencies(pluginsByName, pluginDescriptor);

                        // loadedNames grows during a pass, so a plugin can follow its dependency
                        // in the same pass. Example: B needs nothing and A needs B; if A is met
                        // first it waits, B is added, and A joins on the next pass.
                        if (deps.isEmpty() || loadedNames.containsAll(deps)) {
                            loadedNames.add(pluginName);
                            loaders.add(this.classLoaders.get(pluginName));
                        }
                    });

            final var size = loadedNames.size();

            // A pass that adds nothing ends the loop: if every plugin is placed the loop breaks,
            // otherwise the leftovers wait on plugins that never get placed and are reported as
            // circular. With no plugins both sizes are 0 and the loop ends at once.
            if (lastSize == size) {
                if (loadedNames.size() != pluginsByName.size()) {
                    final var culprits = pluginsByName.keySet()
                            .stream()
                            .filter(s -> !loadedNames.contains(s))
                            .collect(Collectors.toSet());

                    throw new RuntimeException(
                            "Erro de dependência circular detectado."
                                    + " Plugins culpados: " + culprits + "."
                    );
                }

                break;
            }

            lastSize = size;
        }

        // Instantiates in dependency order, so onLoad has already been attempted for each plugin's
        // dependencies.
        loaders.forEach(loader -> {
            final var plugin = loader.plugin;

            try {
                final var mainClassName = pluginsByName.get(plugin.getName()).getMainClass();
                final var wrapper = this.platform.createPluginFrom(plugin, mainClassName);

                try {
                    // Loading through the plugin's own loader defines the main class from its
                    // bytes; that class needs a public no-argument constructor.
                    final var clazz = (Class<? extends yPlugin>) loader.loadClass(mainClassName);
                    final var ctr = clazz.getConstructor();
                    final var mainInstance = ctr.newInstance();

                    // The wrapper and the main instance are linked to each other before onLoad
                    // runs.
                    mainInstance.setPluginInstance(wrapper);
                    wrapper.setPluginInstance(mainInstance);

                    // Registered before onLoad, so a plugin whose onLoad fails is unloaded from
                    // the platform and removed from these maps.
                    this.mainInstances.put(plugin.getName(), mainInstance);
                    this.loadedPlugins.put(plugin.getName(), wrapper);

                    try {
                        wrapper.onLoad();
                    } catch (Throwable th) {
                        this.logger.severe(
                                "Não foi possível carregar o plugin "
                                        + plugin.getFullName()
                                        + ".",
                                th
                        );
                        this.platform.unloadPlugin(wrapper);
                        this.mainInstances.remove(plugin.getName());
                        this.loadedPlugins.remove(plugin.getName());
                    }
                } catch (NoClassDefFoundError | ClassNotFoundException e) {
                    // A missing main class or constructor, or any other reflection error, is not
                    // recovered; it reaches the outer catch and stops the remaining plugins.
                    throw new RuntimeException(
                            "A classe main (" + mainClassName + ")"
                                    + " não foi encontrada para o plugin "
                                    + plugin.getFullName()
                            , e
                    );
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(
                            "O constructor " + mainClassName + "() não foi encontrado.",
                            e
                    );
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Erro desconhecido de reflexão.", e);
                }
            } catch (Exception e) {
                // Logs a hint before rethrowing; the exception leaves forEach and ends
                // loadPlugins.
                this.logger.severe(
                        "Certifique-se de ter removido a jar"
                                + " do plugin " + plugin.getFullName()
                                + " da pasta do servidor."
                );
                throw new RuntimeException(
                        "Erro desconhecido ao carregar o plugin "
                                + plugin.getFullName()
                        , e
                );
            }
        });
    }

    /**
     * Keeps only dependencies that are among the plugins being loaded, minus a self-reference, so
     * absent or self dependencies never block ordering. Example: plugin A declaring [A, Missing,
     * X] with only X also bundled gives {X}.
     */
    private Set<String> resolveDependencies(
            final Map<String, PluginDescriptor> pluginsByName,
            final PluginDescriptor pluginDescriptor
    ) {
        final var name = pluginDescriptor.getName();

        return pluginDescriptor.getDependencies()
                .stream()
                .filter(s -> !s.equals(name) && pluginsByName.containsKey(s))
                .collect(Collectors.toSet());
    }

    @Override
    public void enablePlugins() {
        this.loadedPlugins.values().forEach(plugin -> {
            // platform.loadPlugin decides whether the plugin is accepted; a refused or failing
            // plugin is unloaded but stays in loadedPlugins.
            if (this.platform.loadPlugin(plugin)) {
                try {
                    plugin.onEnable();
                } catch (Throwable ex) {
                    this.logger.severe("Não foi possível ativar o plugin " + plugin.getFullName(), ex);
                    this.platform.unloadPlugin(plugin);
                }
            } else {
                this.platform.unloadPlugin(plugin);
            }
        });
    }

    @Override
    public void disablePlugins() {
        this.loadedPlugins.values().forEach(plugin -> {
            try {
                // The finally block unloads each plugin even when onDisable throws, so one failure
                // does not stop the others.
                plugin.onDisable();
            } catch (Throwable ex) {
                this.logger.severe(
                        "Não foi possível desativar o plugin "
                                + plugin.getFullName(),
                        ex
                );
            } finally {
                this.platform.unloadPlugin(plugin);
            }
        });

        // Loaders close only after every plugin's onDisable has run, since disable code may still
        // load classes. An IOException from one loader stops the closing of the rest.
        this.classLoaders.values().forEach(loader -> {
            try {
                loader.close();
            } catch (IOException e) {
                throw new RuntimeException("Não foi possível liberar o class loader.");
            }
        });
    }

    /**
     * Decoder class for plugin decryption.
     * */
    public static class Decryptor {
        private final static String ALGORITHM = "AES";
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        /**
         * Input layout is a 12-byte IV followed by the ciphertext; 13 is the smallest length that
         * leaves at least one byte after the IV.
         */
        private static final int MIN_LENGTH = 12/* IV size*/ + 1/* text size*/;

        public static BundledPlugin decrypt(final EncryptedPlugin encrypted) {
            final Cipher cipher;

            try {
                // A new Cipher per call keeps decryptions independent of each other, since a
                // Cipher holds state.
                cipher = Cipher.getInstance(TRANSFORMATION);
            } catch (Exception e) {
                throw new RuntimeException(TRANSFORMATION + " not supported!", e);
            }

            final var rawBytes = encrypted.getBytes();

            if (rawBytes.length < MIN_LENGTH)
                throw new RuntimeException("Invalid length! " + rawBytes.length + " < " + MIN_LENGTH);

            // Example: a 1000-byte blob gives IV bytes 0 to 11 and 988 data bytes, the last 16 of
            // which are the 128-bit GCM tag.
            final var iv = Arrays.copyOfRange(rawBytes, 0, 12);
            final var data = Arrays.copyOfRange(rawBytes, 12, rawBytes.length);
            final var key = encrypted.getInfo().getKey();
            // init throws InvalidKeyException for an AES key whose length is not 16, 24 or 32
            // bytes.
            final var keySpec = new SecretKeySpec(key, ALGORITHM);
            final var gcmSpec = new GCMParameterSpec(128, iv);

            try {
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Invalid key!", e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException("Invalid algorithm parameter!", e);
            }

            final byte[] bytes;

            try {
                // doFinal checks the tag over all the data; a wrong key or altered bytes raise
                // AEADBadTagException, a BadPaddingException, which is reported as "Bad padding!".
                bytes = cipher.doFinal(data);
            } catch (IllegalBlockSizeException e) {
                throw new RuntimeException("Illegal block size!", e);
            } catch (BadPaddingException e) {
                throw new RuntimeException("Bad padding!", e);
            } catch (Exception e) {
                throw new RuntimeException("Decryption error!", e);
            }

            // The decrypted bytes are the plugin zip that loadPlugins unpacks.
            return BundledPlugin.create(encrypted, bytes);
        }
    }
}
