/*
 * Class loader for one decrypted plugin that defines classes from in-memory byte maps rather than
 * URLs, and serves resources from a byte map before normal lookup. Every loader gets the same map
 * from class name to owning loader, so a class that is not found locally is fetched through the
 * plugin that bundles it.
 */
package br.com.norterel.loading;

import br.com.norterel.license.BundledPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PluginClassLoader extends URLClassLoader {

    static {
        // This call must be made in this subclass's static initializer so that instances lock per
        // class name instead of on the whole loader when classes load in parallel.
        ClassLoader.registerAsParallelCapable();
    }

    private final Map<String, byte[]> classBytes;
    private final Map<String, byte[]> resourceBytes;
    private final Map<String, PluginClassLoader> loaders;
    final BundledPlugin plugin;
    private final AtomicBoolean closed = new AtomicBoolean();

    PluginClassLoader(
            final ClassLoader parent,
            final Map<String, byte[]> classBytes,
            final Map<String, byte[]> resourceBytes,
            final Map<String, PluginClassLoader> loaders,
            final BundledPlugin plugin
    ) {
        super(new URL[]{}, parent);

        this.classBytes = classBytes;
        this.resourceBytes = resourceBytes;
        this.loaders = loaders;
        this.plugin = plugin;
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        final byte[] bytes;
        // Removing the bytes releases them once the class is defined, and it means this loader
        // never calls defineClass twice for one name.
        bytes = this.classBytes.remove(name);

        if (bytes != null) return this.defineClass(name, bytes, 0, bytes.length);

        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            final var loader = this.loaders.get(name);

            if (loader != null && loader != this) {
                return loader.loadClass(name);
            }

            throw new ClassNotFoundException(name);
        }
    }

    public InputStream getEmbeddedResource(String path) {
        if (path.isEmpty())
            throw new IllegalStateException("Resource path cannot be empty!");

        final var res = this.resourceBytes.get(path);

        if (res != null) return new ByteArrayInputStream(res);

        // With an empty URL list, this fallback finds only what the parent class loader can
        // resolve.
        return super.getResourceAsStream(path);
    }

    /**
     * Busca um recurso deste plugin, ignorando uma '/' inicial.
     * */
    public InputStream getLocalResource(String path) {
        if (path.isEmpty())
            return super.getResourceAsStream(path);


        // Strips one leading slash so that "/config.yml" matches the key "config.yml", because
        // keys are stored exactly as zip entry names.
        if (path.charAt(0) == '/') path = path.substring(1);
        final var res = this.resourceBytes.get(path);

        if (res != null) return new ByteArrayInputStream(res);

        return super.getResourceAsStream(path);
    }

    @Override
    public InputStream getResourceAsStream(final String name) {
        // Routing through getEmbeddedResource means an empty name throws IllegalStateException
        // instead of returning null.
        return this.getEmbeddedResource(name);
    }

    @Override
    public void close() throws IOException {
        this.closed.set(true);
        super.close();
    }
}
