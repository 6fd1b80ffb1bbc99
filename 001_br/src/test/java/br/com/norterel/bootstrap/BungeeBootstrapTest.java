/*
 * Runs the Bungee bootstrap inside a proxy in a separate JVM and checks what it reports. The test
 * jars its own compiled main classes into plugins/loader.jar and starts a child java process whose
 * class path leaves out those classes. The child runs this class's main, which loads the plugins,
 * reads port, auto-update and useSSL by reflection, disables the plugins and prints one line. The
 * parent then asserts on that line, the exit code and the settings file. The temporary folder is
 * the child's working directory, so both JVMs share plugins/ and whatever the loader writes there.
 */
package br.com.norterel.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.bungee.StandInBungee;

/**
 * bungeecord-api's PluginClassloader must load the loader from its jar, so the proxy runs in a
 * child JVM whose class path lacks the loader's classes.
 */
public class BungeeBootstrapTest {
    /**
     * The root of this folder is the proxy's working directory in both the parent and the child
     * process.
     */
    @Rule public TemporaryFolder run = new TemporaryFolder();

    @Test
    public void startsInTheProxyAndIsStoppedByTheRefusedLicence() throws Exception {
        // The directory holding the main classes, resolved from BungeeBootstrap's code source
        // location.
        final var classes = Path.of(BungeeBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final var classPath = new ArrayList<String>();
        // Uses surefire's class path when that property is set, else the JVM's own. The main
        // classes entry is dropped, so the child can reach the loader only through loader.jar.
        for (final var entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            if (!Path.of(entry).equals(classes)) classPath.add(entry);
        }
        new StandInBungee(run.getRoot(), 25578);
        // plugins/ must already exist here, because FileOutputStream does not create missing
        // parent directories.
        jar(classes, new File(run.getRoot(), "plugins/loader.jar"));

        final var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-cp", String.join(File.pathSeparator, classPath), BungeeBootstrapTest.class.getName())
                .directory(run.getRoot()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe. Stderr is
        // merged in so failures show in the assertion messages.
        final var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(output, 0, process.waitFor());
        // "running false" is the proxy stopped by the refused licence, and "disabled" shows main
        // ran to its end.
        assertTrue(output, output.contains("loaded, running false, port 25578, auto-update 1, useSSL 0, disabled"));
        assertTrue(new File(run.getRoot(), "plugins/yPlugins/settings.json").isFile());
    }

    /** In the child JVM: the proxy loads plugins/, then is stopped as the licence asks. */
    public static void main(final String[] args) throws Exception {
        final var proxy = new StandInBungee(new File("."), 25577);
        proxy.loadPlugins();
        // The plugin's class comes from the proxy's plugin class loader and is not on this class
        // path, so its getters are reached by reflection.
        final var loader = proxy.getPluginManager().getPlugin("yPlugins");
        final var seen = "loaded, running " + proxy.isRunning()
                + ", port " + loader.getClass().getMethod("getPort").invoke(loader)
                + ", auto-update " + loader.getClass().getMethod("getAutoUpdate").invoke(loader)
                + ", useSSL " + loader.getClass().getMethod("getUseSSL").invoke(loader);
        proxy.disablePlugins();
        System.out.println(seen + ", disabled");
    }

    /**
     * Each regular file under classes becomes one entry, named by its relative path with '/'
     * separators. For example a/B.class on Windows becomes "a/B.class" rather than "a\B.class".
     * Directories get no entries of their own.
     */
    private static void jar(final Path classes, final File jar) throws Exception {
        try (final var out = new ZipOutputStream(new FileOutputStream(jar)); final var files = Files.walk(classes)) {
            // The stream is adapted to an Iterable so the loop body can throw the checked
            // IOException from readAllBytes.
            for (final Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }
}
