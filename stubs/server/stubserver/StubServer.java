package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to (video service, media hosts, sign-in, releases, report submit,
 * settings sync...), on a loopback port. Not the real services: each area adds its routes in a class of its own
 * (registered in {@link #start}), computing every answer from the catalog in stubs/data and from its own state.
 */
public class StubServer {
    /** One area's routes. */
    public interface Routes {
        void register(StubServer server);
    }

    private final HttpServer mServer;
    private final List<String> mLog = new ArrayList<>();

    private StubServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer server = new StubServer(http);
        for (Routes routes : new Routes[] {new SubmitRoutes(), new MediaRoutes(), new StorageRoutes(), new DnsRoutes(), new SabrRoutes(),
                new ReleasesRoutes(), new AiSListRoutes(),
                new ServiceRoutes(),
        }) {
            routes.register(server);
        }
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stub server on " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void route(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, exchange -> {
            synchronized (mLog) {
                mLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The requests served so far ("METHOD /path?query"). */
    public List<String> getLog() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
