package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the DNS-over-HTTPS providers (not a real one): /dns-query answers RFC 8484 queries,
 * POST with an application/dns-message body or GET with ?dns=base64url, through the same
 * {@link DnsResponder#answer} as the UDP stand-in. The program takes only https DoH URLs, so
 * {@link #startHttps} also serves the route over TLS on another loopback port, with a certificate
 * for "localhost" and {@link #BOOTSTRAP_HOST} made at start and added to the JVM's default trust store.
 */
public class DnsRoutes implements StubServer.Routes {
    public static final String PATH = "/dns-query";
    /** A name only bootstrap addresses resolve (the providers' DoH hosts are such names). */
    public static final String BOOTSTRAP_HOST = "doh.stub.test";
    private static final String DNS_MESSAGE = "application/dns-message";
    private static HttpsServer sHttps;

    @Override
    public void register(StubServer server) {
        server.route(PATH, DnsRoutes::handle);
    }

    /** Starts (once) the TLS side and gives the DoH URL for the custom DoH setting. */
    public static synchronized String startHttps() throws IOException, GeneralSecurityException {
        if (sHttps == null) {
            HeldCertificate localhost = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName(BOOTSTRAP_HOST)
                    .build();
            HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                    .heldCertificate(localhost)
                    .build();
            trust(localhost);

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(certificates.sslContext()));
            https.setExecutor(Executors.newCachedThreadPool());
            https.createContext(PATH, DnsRoutes::handle);
            https.start();
            sHttps = https;
        }
        return "https://localhost:" + sHttps.getAddress().getPort() + PATH;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] query;
        if ("POST".equals(exchange.getRequestMethod())) {
            if (!DNS_MESSAGE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                StubServer.send(exchange, 415, "text/plain", new byte[0]);
                return;
            }
            query = StubServer.readBody(exchange);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            String raw = exchange.getRequestURI().getRawQuery();
            String dns = raw != null && raw.startsWith("dns=") ? raw.substring(4).split("&")[0] : null;
            if (dns == null) {
                StubServer.send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            query = Base64.getUrlDecoder().decode(dns);
        } else {
            StubServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }

        try {
            StubServer.send(exchange, 200, DNS_MESSAGE, DnsResponder.answer(query, "doh"));
        } catch (IOException malformed) {
            StubServer.send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    /** Points the JVM's default trust store at the JDK's own certificates plus the stand-in's. */
    private static void trust(HeldCertificate certificate) throws IOException, GeneralSecurityException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            trustStore.load(in, null);
        }
        trustStore.setCertificateEntry("stub-doh", certificate.certificate());
        File file = File.createTempFile("stub-trust", ".p12");
        file.deleteOnExit();
        char[] password = "stub-trust".toCharArray();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
    }
}
