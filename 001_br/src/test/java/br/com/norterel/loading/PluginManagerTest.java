/*
 * Drives PluginLifecycle from loadPlugins onward, using plugins built inside the test. Source
 * strings are compiled with the system javac, zipped with a descriptor and optional resources, and
 * encrypted with a fresh AES-GCM key into an EncryptedPlugin. The compiled hooks append
 * "NAME:hook" to the static EVENTS list, TestPlatform records host calls in platformCalls, and
 * TestLogger records severe messages in errors. Each test compares these three lists with the
 * expected order. setUp clears EVENTS and makes a new manager for every test, because EVENTS is
 * static and one manager accepts only one loadPlugins call.
 */
package br.com.norterel.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.norterel.license.EncryptedPlugin;
import br.com.norterel.license.PluginInfo;
import br.com.norterel.lifecycle.PluginLifecycle;
import br.com.norterel.logging.LoggingProvider;
import br.com.norterel.platform.Platform;
import br.com.norterel.platform.WrappedPlugin;
import br.com.norterel.platform.yPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;

/**
 * Loading from PluginManager.loadPlugins on, as LicenseManager hands it a licence's plugins: each
 * plugin here is compiled, zipped with its descriptor and encrypted as the server would send it.
 */
public class PluginManagerTest {
    /** What the bundled plugins' hooks report; their loaders reach it through the parent loader. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Entries read "create NAME v1 mainClass", "load NAME v1" or "unload NAME v1". The version is
     * always "1", because plugin() sets it.
     */
    private final List<String> platformCalls = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Which descriptor entry the manager looks for. reportsCircularDependencies switches it to
     * velocity-plugin.json before loading.
     */
    private String resourceName = "plugin.yml";
    private PluginLifecycle manager;

    @Before
    public void setUp() {
        EVENTS.clear();
        // A fresh manager per test, since loadsOnlyOnce shows that a second loadPlugins on the
        // same manager throws.
        this.manager = PluginLifecycle.create(new TestPlatform(), new TestLogger());
    }

    @Test
    public void loadsEnablesAndDisablesAnEncryptedPlugin() throws Exception {
        final var classes = compile(Map.of("a.Main", main("a", "A", "")));

        this.manager.loadPlugins(List.of(plugin("A", yml("A", "a.Main", ""), classes, "a.Main")));
        this.manager.enablePlugins();
        this.manager.disablePlugins();

        assertEquals(List.of("A:load", "A:enable", "A:disable"), EVENTS);
        // createPluginFrom runs during loadPlugins, the host load during enablePlugins and the
        // unload during disablePlugins.
        assertEquals(List.of("create A v1 a.Main", "load A v1", "unload A v1"), this.platformCalls);
        assertEquals(List.of(), this.errors);
    }

    @Test
    public void loadsADependencyBeforeItsDependent() throws Exception {
        // A is listed first but depends on B. B's soft dependency on the absent Missing does not
        // stop it loading.
        final var classes = compile(Map.of("a.Main", main("a", "A", ""), "b.Main", main("b", "B", "")));

        this.manager.loadPlugins(List.of(
                plugin("A", yml("A", "a.Main", "depends: [B]\n"), classes, "a.Main"),
                plugin("B", yml("B", "b.Main", "softdepends: [Missing]\n"), classes, "b.Main")
        ));

        assertEquals(List.of("B:load", "A:load"), EVENTS);
    }

    @Test
    public void reportsCircularDependencies() throws Exception {
        // Must be set before plugin() is called, so that the manager reads the JSON descriptors
        // that json() produces.
        this.resourceName = "velocity-plugin.json";
        final var classes = compile(Map.of("a.Main", main("a", "A", ""), "b.Main", main("b", "B", "")));

        final var e = loadFails(List.of(
                plugin("A", json("A", "a.Main", "B"), classes, "a.Main"),
                plugin("B", json("B", "b.Main", "A"), classes, "b.Main")
        ));

        // Loading fails before any onLoad runs, and the message names both plugins in the cycle.
        assertTrue(e.getMessage(), e.getMessage().contains("dependência circular") && e.getMessage().contains("A") && e.getMessage().contains("B"));
        assertEquals(List.of(), EVENTS);
    }

    @Test
    public void refusesAClassInTwoPlugins() throws Exception {
        final var classes = compile(Map.of(
                "a.Main", main("a", "A", ""), "b.Main", main("b", "B", ""),
                "shared.Util", "package shared; public class Util {}"
        ));

        // shared.Util is packed into both zips. The collision may be wrapped, so the check
        // searches the whole cause chain.
        final var e = loadFails(List.of(
                plugin("A", yml("A", "a.Main", ""), classes, "a.Main", "shared.Util"),
                plugin("B", yml("B", "b.Main", ""), classes, "b.Main", "shared.Util")
        ));

        assertTrue(causes(e), causes(e).contains("Collision found for class \"shared.Util\""));
    }

    @Test
    public void refusesAPluginEncryptedWithAnotherKey() throws Exception {
        final var classes = compile(Map.of("a.Main", main("a", "A", "")));
        final var good = plugin("A", yml("A", "a.Main", ""), classes, "a.Main");
        // good's bytes were sealed with another random key, so GCM tag verification fails. Name
        // "A" and version "1" make the "A v1" in the message.
        final var wrongKey = new PluginInfo("A", "1", key());

        final var e = loadFails(List.of(new EncryptedPlugin(wrongKey, good.getBytes())));

        assertTrue(causes(e), causes(e).contains("Não foi possível decriptar o plugin A v1"));
        assertEquals(List.of(), EVENTS);
    }

    @Test
    public void loadsOnlyOnce() throws Exception {
        final var classes = compile(Map.of("a.Main", main("a", "A", "")));
        final var plugin = plugin("A", yml("A", "a.Main", ""), classes, "a.Main");

        this.manager.loadPlugins(List.of(plugin));

        try {
            // The second call must throw IllegalStateException. EVENTS shows that onLoad did not
            // run again.
            this.manager.loadPlugins(List.of(plugin));
            fail("a second loadPlugins must fail");
        } catch (IllegalStateException expected) {
        }
        assertEquals(List.of("A:load"), EVENTS);
    }

    @Test
    public void findsClassesAndResourcesAcrossPluginLoaders() throws Exception {
        // A's onLoad reads config.yml through its own loader's getLocalResource and gets "alpha".
        // It then calls b.Api.config(), which reads through Api's class and gets B's "beta". The
        // extra code runs before "A:load" is added, so "alpha+beta" falls between the two load
        // events.
        final var classes = compile(Map.of(
                "a.Main", main("a", "A",
                        "br.com.norterel.loading.PluginManagerTest.EVENTS.add(read(((br.com.norterel.loading.PluginClassLoader) getClass().getClassLoader()).getLocalResource(\"/config.yml\")) + \"+\" + b.Api.config());"),
                "b.Main", main("b", "B", ""),
                "b.Api", "package b; public class Api { public static String config() {"
                        + " return br.com.norterel.loading.PluginManagerTest.read(Api.class.getResourceAsStream(\"/config.yml\")); } }"
        ));

        this.manager.loadPlugins(List.of(
                plugin("A", yml("A", "a.Main", "depends: [B]\n"), classes, "a.Main", "config.yml=alpha"),
                plugin("B", yml("B", "b.Main", ""), classes, "b.Main", "b.Api", "config.yml=beta")
        ));

        assertEquals(List.of("B:load", "alpha+beta", "A:load"), EVENTS);
    }

    @Test
    public void unloadsAPluginWhoseLoadOrEnableFailsAndEnablesTheRest() throws Exception {
        // A's onEnable throws after reporting, so "A:enable" is still recorded. C's onLoad throws
        // first. It uses "if (true)" because a bare throw would make the following EVENTS.add
        // unreachable, which javac rejects.
        final var classes = compile(Map.of(
                "a.Main", main("a", "A", "").replace("\"A:enable\");", "\"A:enable\"); throw new IllegalStateException(\"boom\");"),
                "b.Main", main("b", "B", ""),
                "c.Main", main("c", "C", "if (true) throw new IllegalStateException(\"bad\");")
        ));

        this.manager.loadPlugins(List.of(
                plugin("A", yml("A", "a.Main", ""), classes, "a.Main"),
                plugin("B", yml("B", "b.Main", "depends: [A]\n"), classes, "b.Main"),
                plugin("C", yml("C", "c.Main", "depends: [B]\n"), classes, "c.Main")
        ));
        this.manager.enablePlugins();

        // C fails in onLoad and A fails in onEnable, yet B, which depends on A, is still enabled.
        assertEquals(List.of("A:load", "B:load", "A:enable", "B:enable"), EVENTS);
        // Indexes 0 to 2 are the three create calls, in load order A, B, C. Then come C's unload
        // after its failed load, A's host load and unload after its failed enable, and B's load.
        assertEquals(List.of("unload C v1", "load A v1", "unload A v1", "load B v1"), this.platformCalls.subList(3, 7));
        assertEquals(List.of("Não foi possível carregar o plugin C v1.: bad", "Não foi possível ativar o plugin A v1: boom"), this.errors);
    }

    /**
     * AssertionError is not a RuntimeException, so it escapes this catch when loadPlugins
     * succeeds.
     */
    private RuntimeException loadFails(final List<EncryptedPlugin> plugins) {
        try {
            this.manager.loadPlugins(plugins);
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("loadPlugins must fail");
    }

    /**
     * Joins each message from the outermost exception to the root cause, for example "outer <-
     * inner <- ".
     */
    private static String causes(Throwable t) {
        final var sb = new StringBuilder();
        for (; t != null; t = t.getCause()) sb.append(t.getMessage()).append(" <- ");
        return sb.toString();
    }

    /**
     * Public so that the compiled plugin sources can import it statically. try (in) closes the
     * stream after reading.
     */
    public static String read(final InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A main class whose hooks report "NAME:hook"; extra runs at the start of onLoad. */
    public static String main(final String pkg, final String name, final String extra) {
        // An unfinished statement that each hook completes with "load\");" and so on. For example,
        // main("a", "A", "") gives an onLoad body of EVENTS.add("A:load");. Names are fully
        // qualified, so the source needs no imports beyond read.
        final var events = "br.com.norterel.loading.PluginManagerTest.EVENTS.add(\"" + name + ":";
        return "package " + pkg + "; import static br.com.norterel.loading.PluginManagerTest.read;"
                + " public class Main extends br.com.norterel.platform.yPlugin {"
                + " public void onLoad() { " + extra + events + "load\"); }"
                + " public void onEnable() { " + events + "enable\"); }"
                + " public void onDisable() { " + events + "disable\"); } }";
    }

    public static String yml(final String name, final String main, final String more) {
        // The "plugin.yml=" prefix makes plugin() store the rest as an entry called plugin.yml.
        // yml("A", "a.Main", "depends: [B]\n") gives "name: A\nmain: a.Main\ndepends: [B]\n".
        return "plugin.yml=name: " + name + "\nmain: " + main + "\n" + more;
    }

    private static String json(final String id, final String main, final String dependency) {
        // Each descriptor names exactly one dependency by id, which is enough to make a cycle of
        // two.
        return "velocity-plugin.json={\"id\":\"" + id + "\",\"main\":\"" + main + "\",\"dependencies\":[{\"id\":\"" + dependency + "\"}]}";
    }

    /** Compiles the sources against the loader's classes and this test; returns class name to bytes. */
    public static Map<String, byte[]> compile(final Map<String, String> sources) throws IOException {
        // The class path holds yPlugin's classes and this test's classes, so the sources can
        // extend yPlugin and call PluginManagerTest and PluginClassLoader.
        final var src = Files.createTempDirectory("plugin-sources");
        final var dir = Files.createTempDirectory("plugin-classes");
        final var args = new ArrayList<>(List.of("-d", dir.toString(), "-cp",
                location(yPlugin.class) + java.io.File.pathSeparator + location(PluginManagerTest.class)));

        for (final var source : sources.entrySet()) {
            // The file path mirrors the class name, for example b.Api becomes b/Api.java.
            final var file = src.resolve(source.getKey().replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source.getValue());
            args.add(file.toString());
        }
        // run returns 0 only when compilation succeeds. Its messages go to the default streams
        // because null is passed.
        assertEquals("javac", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

        final var classes = new LinkedHashMap<String, byte[]>();
        try (final var files = Files.walk(dir)) {
            // Turns paths back into class names, for example b/Api.class becomes b.Api, matching
            // the keys plugin() entries use.
            for (final Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                classes.put(dir.relativize(p).toString().replace(java.io.File.separatorChar, '.').replace(".class", ""), Files.readAllBytes(p));
        }
        return classes;
    }

    private static String location(final Class<?> clazz) throws IOException {
        try {
            return Path.of(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Zips a plugin and encrypts it as PluginManager.Decryptor reads it: a 12-byte IV, then the
     * AES/GCM ciphertext. Each entry is a compiled class name or "path=content".
     */
    public static EncryptedPlugin plugin(final String name, final String descriptor, final Map<String, byte[]> classes, final String... entries) throws Exception {
        // The zip is built in memory. The descriptor comes first, then each listed entry.
        final var zip = new ByteArrayOutputStream();

        try (final var out = new ZipOutputStream(zip)) {
            for (final var entry : prepend(descriptor, entries)) {
                // With "config.yml=alpha", split is 10, giving entry config.yml with content
                // alpha. With "b.Api", indexOf returns -1, so the entry is b/Api.class holding the
                // compiled bytes.
                final var split = entry.indexOf('=');
                out.putNextEntry(new ZipEntry(split > 0 ? entry.substring(0, split) : entry.replace('.', '/') + ".class"));
                out.write(split > 0 ? entry.substring(split + 1).getBytes(StandardCharsets.UTF_8) : classes.get(entry));
                out.closeEntry();
            }
        }

        // A new key per plugin, handed to the manager through PluginInfo so it can decrypt only
        // this plugin.
        final var key = key();
        final var iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal appends 16 tag bytes to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        final var sealed = cipher.doFinal(zip.toByteArray());
        // The output layout is IV then sealed bytes. A 100-byte zip gives 12 + 116 = 128 bytes.
        final var bytes = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, bytes, 0, iv.length);
        System.arraycopy(sealed, 0, bytes, iv.length, sealed.length);

        return new EncryptedPlugin(new PluginInfo(name, "1", key), bytes);
    }

    private static List<String> prepend(final String first, final String... rest) {
        final var all = new ArrayList<>(List.of(first));
        all.addAll(List.of(rest));
        return all;
    }

    /**
     * 16 random bytes, which makes an AES-128 key.
     */
    private static byte[] key() {
        final var key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * The minimal WrappedPlugin that TestPlatform hands back for each plugin.
     */
    private static class TestWrapped extends WrappedPlugin {
        TestWrapped(final PluginInfo info) {
            super(info);
        }
    }

    /** The host, as the three bootstraps are to PluginManager. */
    private class TestPlatform implements Platform {
        /**
         * Each host callback is recorded but does nothing else, and saveSettings is ignored.
         */
        @Override public void shutdownServer() { platformCalls.add("shutdown"); }
        @Override public void printMessage(final String message) { platformCalls.add("print " + message); }
        @Override public String getPluginResourceName() { return resourceName; }
        @Override public int getPort() { return 25565; }
        @Override public void saveSettings() { }

        @Override
        public WrappedPlugin createPluginFrom(final PluginInfo info, final String mainClass) {
            platformCalls.add("create " + info.getFullName() + " " + mainClass);
            return new TestWrapped(info);
        }

        @Override
        public boolean loadPlugin(final WrappedPlugin target) {
            platformCalls.add("load " + target.getFullName());
            return true;
        }

        @Override
        public void unloadPlugin(final WrappedPlugin target) {
            platformCalls.add("unload " + target.getFullName());
        }
    }

    /**
     * info is dropped. severe with a throwable records "message: cause message", the form that the
     * errors assertions expect.
     */
    private class TestLogger implements LoggingProvider {
        @Override public void info(final String message) { }
        @Override public void severe(final String message) { errors.add(message); }
        @Override public void severe(final String message, final Throwable t) { errors.add(message + ": " + t.getMessage()); }
    }
}
