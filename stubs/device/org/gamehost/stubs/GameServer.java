/*
 * Stand-in for the game's server at www.gamehost.example; not that server's code. An HTTPS file
 * server on 127.0.0.1:443 (bundle URLs may name no port) that serves one folder through Jetty's
 * ResourceHandler, which answers "Range: bytes=N-" with 206. Its certificate is the build's
 * system:gamehost entry, and stubs/hosts points the host name at this machine.
 */
package org.gamehost.stubs;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/** Starts the server stand-in; the caller stops the returned server. */
public final class GameServer {
    private GameServer() {}

    /** Serves folder, e.g. folder/bondle/archives/core/ab.zip as /bondle/archives/core/ab.zip. */
    public static Server start(Path folder) throws Exception {
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(System.getProperty("gamehost.keystore"));
        tls.setKeyStorePassword(DeviceCaStore.PASSWORD);
        tls.setCertAlias("system:gamehost");
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, tls);
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(server).newResource(folder));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
        return server;
    }
}
