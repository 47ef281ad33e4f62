/*
 * Stand-in for the servers that the splash (welcomeJava) asks: its network check site and its six
 * lines. It is not those servers. Each address it is told of is answered, on the host and port that
 * the name table (stubs/hosts) gives, with the status code it is told; https addresses are served
 * with the key in javax.net.ssl.keyStore. An address it is not told of refuses connections.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class LineServer implements Closeable {

    private final List<HttpServer> servers = new ArrayList<>();

    /**
     * Answers every request to the address's host and port with the given status code.
     * @param address an http or https address, such as one of the app's lines
     * @param code the status code to answer with
     */
    public LineServer answer(String address, final int code) throws IOException, GeneralSecurityException {
        URL url = new URL(address);
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(url.getHost()), port);
        HttpServer server;
        if ("https".equals(url.getProtocol())) {
            HttpsServer https = HttpsServer.create(at, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = https;
        } else {
            server = HttpServer.create(at, 0);
        }
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return this;
    }

    /** Stops answering: every address refuses connections again. */
    @Override
    public void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }
}
