package stub;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.RoutingHandler;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * The one stub server: listens on port 80 and on 443 (TLS, the certificate in stubs/stub.jks) and hands each
 * request to the part that serves its Host. Parts register their routes in {@link #main}.
 */
public class StubServer {
    private final Map<String, RoutingHandler> hosts = new HashMap<>();
    private final Map<String, Integer> drops = new HashMap<>(); // path -> requests still to drop

    /** The routes of one or more hosts; a route is added with {@code .get(path, handler)}, {@code .post(...)} and so on. */
    public RoutingHandler routes(String... names) {
        RoutingHandler shared = null;
        for (String name : names) {
            if (hosts.containsKey(name)) shared = hosts.get(name);
        }
        if (shared == null) shared = new RoutingHandler().setFallbackHandler(StubServer::notFound);
        for (String name : names) hosts.put(name, shared);
        return shared;
    }

    static void notFound(HttpServerExchange exchange) {
        exchange.setStatusCode(404);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
        exchange.getResponseSender().send("no such path: " + exchange.getRequestPath());
    }

    private void dispatch(HttpServerExchange exchange) throws Exception {
        String host = exchange.getHostName();
        if ("/stub/ping".equals(exchange.getRequestPath())) {
            exchange.getResponseSender().send("pong " + host + " " + exchange.getRequestScheme());
            return;
        }
        if ("/stub/drop".equals(exchange.getRequestPath())) {
            // test hook: the next `count` requests to `path` (any host) lose their connection unanswered, as when the network fails
            Map<String, String> q = Http.query("?" + exchange.getQueryString());
            synchronized (drops) {
                drops.put(q.get("path"), Integer.parseInt(q.getOrDefault("count", "1")));
            }
            exchange.getResponseSender().send("ok");
            return;
        }
        synchronized (drops) {
            Integer left = drops.get(exchange.getRequestPath());
            if (left != null && left > 0) {
                drops.put(exchange.getRequestPath(), left - 1);
                exchange.getInputStream().readAllBytes();
                exchange.getConnection().close();
                return;
            }
        }
        RoutingHandler routes = hosts.get(host);
        if (routes == null) notFound(exchange); else routes.handleRequest(exchange);
    }

    public static void main(String[] args) throws Exception {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        File stubs = new File(args.length > 1 ? args[1] : "stubs");
        StubServer server = new StubServer();
        // the parts, one a server that the app names (each registers its routes through server.routes(hosts...))
        stub.chat.ChatServer.register(server.routes("app.chat-service.example", "dev-app.chat-service.example"));
        stub.backend.Backend.register(server);
        stub.graph.Graph.register(server);
        stub.images.ImageSearch.register(server);
        stub.cloud.Cloud.register(server);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(stubs, "stub.jks"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpHandler root = exchange -> {
            if (exchange.getRequestHeaders().contains(Headers.UPGRADE)) server.dispatch(exchange);
            else new BlockingHandler(server::dispatch).handleRequest(exchange);
        };
        Undertow.builder()
                .addHttpListener(80, bind)
                .addHttpsListener(443, bind, tls)
                .setHandler(root)
                .build().start();
        System.out.println("stub server on " + bind + ":80 and :443");
    }
}
