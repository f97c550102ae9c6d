package com.beltalio.djanjingbanget;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 that serves given bytes with a given Content-Type per path. */
public class LocalHttpServer implements Closeable {

    private final HttpServer server;
    private volatile Headers lastHeaders;

    /** Port 0 takes any free port. */
    public LocalHttpServer(int port) throws IOException {
        this.server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
            0
        );
        this.server.start();
    }

    public LocalHttpServer serve(String path, String contentType, byte[] body) {
        // A path served again answers with the new body
        try {
            this.server.removeContext(path);
        }
        catch (IllegalArgumentException ex) {
            // Not served yet
        }
        this.server.createContext(path, exchange -> {
            this.lastHeaders = exchange.getRequestHeaders();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /** The request headers of the last request served. */
    public Headers lastHeaders() {
        return this.lastHeaders;
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
