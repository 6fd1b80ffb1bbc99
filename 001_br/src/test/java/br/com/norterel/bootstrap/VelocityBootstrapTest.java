/*
 * Runs VelocityBootstrap inside StandInVelocity in the same JVM. It loads the bootstrap under the
 * id yplugins, fires the initialize event, and checks the settings file, the values read, that the
 * refused licence stopped the proxy, and the registered channel and listener. It then fires the
 * shutdown event.
 */
package br.com.norterel.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norterel.yminas.proxy.VelocityManager;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.velocity.StandInVelocity;

public class VelocityBootstrapTest {
    @Rule public TemporaryFolder run = new TemporaryFolder();

    @Test
    public void startsInTheProxyAndIsStoppedByTheRefusedLicence() {
        final var proxy = new StandInVelocity(run.getRoot(), 25579);
        // load returns the created instance, so the cast gives direct access to the getters and
        // the channelIdentifier field.
        final var loader = (VelocityBootstrap) proxy.load("yplugins", VelocityBootstrap.class);

        proxy.fire(new ProxyInitializeEvent());

        assertTrue(new File(run.getRoot(), "plugins/yplugins/settings.json").isFile());
        assertEquals(List.of(1, 0), List.of(loader.getAutoUpdate(), loader.getUseSSL()));
        // Here the port is the one passed to the StandInVelocity constructor.
        assertEquals(25579, loader.getPort());
        assertFalse(proxy.isRunning());
        assertEquals(Set.of("yplugins:main"), proxy.getChannels());
        assertEquals("yplugins:main", loader.channelIdentifier.getId());
        // The second listener registered with the proxy must be a VelocityManager.
        assertTrue(proxy.getListeners().get(1) instanceof VelocityManager);

        proxy.fire(new ProxyShutdownEvent());
    }
}
