// Base of the stand-ins of the cluster's servers (Nomad, Vault, Consul, a Spark master): an HTTPS
// server on this machine with a self-signed certificate, or a plain HTTP one, whose requests a
// subclass answers.
package standins;

import com.mileren.lrmi.nio.filters.SelfSignedCertificate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class HttpsStandIn {
    private HttpServer server;

    /** A request: its method, path, query parameters, headers and body. */
    protected static class Call {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final HttpExchange exchange;
        final String body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** An answer: a status, a content type and a body. */
    protected static class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(String body) {
            return new Reply(200, body, "application/json");
        }

        static Reply error(int status, String message) {
            return new Reply(status, message, "text/plain");
        }
    }

    protected abstract Reply handle(Call call) throws Exception;

    public void start(int port) throws Exception {
        KeyStore keyStore = SelfSignedCertificate.keystore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "foo".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Unlike the real servers, it listens only on the loopback address, so it is reachable
        // from this machine alone.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
    }

    /** Starts it over plain HTTP. */
    public void startHttp(int port) throws IOException {
        serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    private void serve(HttpServer server) {
        this.server = server;
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                reply = handle(new Call(exchange));
            } catch (Exception e) {
                // A handler's exception becomes a 500 whose plain-text body is the exception's
                // text.
                reply = Reply.error(500, String.valueOf(e));
            }
            byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            extraHeaders(exchange);
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            exchange.close();
        });
        server.start();
    }

    protected void extraHeaders(HttpExchange exchange) {
    }

    public void stop() {
        server.stop(0);
    }
}
