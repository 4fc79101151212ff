package app.upnp;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * Settings of the app's UPnP stack: the library's defaults, with the stream server on a free port.
 * UpnpManager narrows the remote service types it retrieves. The HTTP client and server are
 * Jetty's: the library's own Jetty setup leaves the client without settings and the server
 * without a listening connector.
 */
public class UpnpConfiguration extends DefaultUpnpServiceConfiguration {

    public UpnpConfiguration() {
        // The library refuses its defaults on Android unless its runtime check is skipped.
        super(false);
    }

    @Override
    public StreamClient createStreamClient() {
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(new JettyContainer(), networkAddressFactory.getStreamListenPort()));
    }

    /**
     * One Jetty server per stream server: a connector for its address, and the library's servlet
     * for every path.
     */
    static class JettyContainer implements ServletContainerAdapter {
        private final Server server = new Server();

        @Override
        public void setExecutorService(ExecutorService executorService) {
        }

        @Override
        public synchronized int addConnector(String host, int port) throws IOException {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost(host);
            connector.setPort(port);
            connector.open();
            server.addConnector(connector);
            return connector.getLocalPort();
        }

        @Override
        public synchronized void registerServlet(String contextPath, Servlet servlet) {
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
            if (contextPath != null && contextPath.length() > 0)
                handler.setContextPath(contextPath);
            handler.addServlet(new ServletHolder(servlet), "/*");
            server.setHandler(handler);
        }

        @Override
        public synchronized void startIfNotRunning() {
            try {
                if (!server.isStarted() && !server.isStarting())
                    server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public synchronized void stopIfRunning() {
            try {
                if (!server.isStopped() && !server.isStopping())
                    server.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
