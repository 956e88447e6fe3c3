package com.dortevo.sharedutils.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.dortevo.sharedutils.prefs.GlobalPreferences;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.diagnostics.Connections;
import com.dortevo.smartyoutubetv2.common.misc.MediaServiceManager;
import com.dortevo.youtubeapi.common.helpers.ApiClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import io.reactivex.disposables.Disposable;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import stubserver.DnsResponder;
import stubserver.DnsRoutes;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private StubServer mServer;
    private DnsResponder mDns;
    private GlobalPreferences mPrefs;

    @Before
    public void setUp() throws IOException {
        mServer = StubServer.start(0);
        mDns = DnsResponder.start();
        mPrefs = GlobalPreferences.instance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mPrefs.setPreferredDnsType(0);
        mPrefs.setPreferredDnsProtocol(0);
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        mServer.stop();
        mDns.stop();
    }

    /** With custom DNS set, the service's requests resolve its host through it (and their connections are timed). */
    @Test
    public void serviceResolvesThroughCustomDns() {
        mPrefs.setPreferredDnsType(6);
        mPrefs.setPreferredDnsProtocol(0);
        mPrefs.setCustomDnsPrimary(mDns.getAddress());
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://custom-dns.test:" + HttpUrl.get(mServer.getBaseUrl()).port());
        Connections.onPrepare();

        assertFalse(MediaServiceManager.instance().getContentService().getHomeObserve().blockingFirst().isEmpty());
        assertTrue(DnsResponder.getLog().stream().anyMatch(line -> line.startsWith("udp custom-dns.test. A")));
        assertEquals(Connections.Lookup.WORKING, Connections.getLookup());
    }

    /** DNS over HTTPS through the stand-in, and system DNS when the choice is back to 0. */
    @Test
    public void requestResolvesThroughDohAndSystem() throws Exception {
        mPrefs.setPreferredDnsType(6);
        mPrefs.setPreferredDnsProtocol(1);
        mPrefs.setCustomDohUrl(DnsRoutes.startHttps());

        assertEquals(200, get("doh.test"));
        assertTrue(DnsResponder.getLog().stream().anyMatch(line -> line.startsWith("doh doh.test. A")));

        mPrefs.setPreferredDnsType(0);
        assertEquals(200, get("localhost"));
    }

    @Test
    public void dnsChoiceFollowsPreferences() {
        PreferredDns dns = new PreferredDns();

        mPrefs.setPreferredDnsType(0);
        assertSame(Dns.SYSTEM, dns.current());
        mPrefs.setPreferredDnsType(7);
        assertSame(Dns.SYSTEM, dns.current());
        mPrefs.setPreferredDnsType(1);
        assertTrue(dns.current() instanceof OkHttpDNSSelector);

        // A provider's resolver is kept, one per protocol.
        mPrefs.setPreferredDnsType(3);
        Dns plain = dns.current();
        assertTrue(plain instanceof PublicDnsResolver);
        assertSame(plain, dns.current());
        mPrefs.setPreferredDnsProtocol(1);
        assertNotSame(plain, dns.current());

        // Custom servers that don't parse (blank, or a DoH URL that isn't https) fall back to the system.
        mPrefs.setPreferredDnsType(6);
        mPrefs.setCustomDohUrl("http://localhost/dns-query");
        assertSame(Dns.SYSTEM, dns.current());
        mPrefs.setPreferredDnsProtocol(0);
        mPrefs.setCustomDnsPrimary(" ");
        mPrefs.setCustomDnsSecondary("::1");
        assertSame(Dns.SYSTEM, dns.current());
    }

    /** RFC 8484: POST of the query with id 0; the answer gets the caller's id back. */
    @Test
    public void dohSendsWireQueries() throws Exception {
        OkHttpDohResolver resolver = new OkHttpDohResolver(HttpUrl.get(DnsRoutes.startHttps()), Collections.emptyList());
        Message query = Message.newQuery(Record.newRecord(Name.fromString("wire.test."), Type.A, DClass.IN));
        int id = query.getHeader().getID();

        Message answer = resolver.send(query);

        assertEquals(id, answer.getHeader().getID());
        ARecord record = (ARecord) answer.getSection(Section.ANSWER).get(0);
        assertEquals(InetAddress.getByName("127.0.0.1"), record.getAddress());
        assertTrue(DnsResponder.getLog().contains("doh wire.test. A #0"));

        // A provider's DoH host is reached through its bootstrap addresses only.
        String bootstrapped = DnsRoutes.startHttps().replace("localhost", DnsRoutes.BOOTSTRAP_HOST);
        Resolver provider = PublicDnsResolver.dohServer(bootstrapped, Collections.singletonList("127.0.0.1"));
        assertEquals(id, provider.send(query).getHeader().getID());
    }

    @Test
    public void ipv6AnswersDroppedWhileIpv6Fails() throws IOException {
        InetAddress v4 = InetAddress.getByName("10.0.0.1");
        InetAddress v6 = InetAddress.getByName("2001:db8::1");
        Boolean working = Ipv6CheckDns.sIpv6Working;
        try {
            Ipv6CheckDns.sIpv6Working = false;
            assertTrue(OkHttpManager.isIpv6Disabled());
            assertEquals(Collections.singletonList(v4), new Ipv6CheckDns(host -> Arrays.asList(v6, v4)).lookup("a"));
            // An IPv6-only host keeps its addresses.
            assertEquals(Collections.singletonList(v6), new Ipv6CheckDns(host -> Collections.singletonList(v6)).lookup("a"));

            Ipv6CheckDns.sIpv6Working = true;
            List<InetAddress> both = Arrays.asList(v6, v4);
            assertEquals(both, new Ipv6CheckDns(host -> both).lookup("a"));
        } finally {
            Ipv6CheckDns.sIpv6Working = working;
        }
    }

    @Test
    public void requestScopeCancelsItsCalls() {
        RequestScope scope = new RequestScope();
        RequestScope previous = scope.enter();
        try {
            scope.cancel();
            get("localhost");
            fail("A call started in a cancelled scope must not run");
        } catch (IOException expected) {
            assertTrue(scope.isCancelled());
        } finally {
            scope.exit(previous);
        }
    }

    /** A load disposed (its screen closed) cancels its HTTP call at once: the server sees the connection closed. */
    @Test
    public void disposedLoadCancelsItsCall() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            Disposable load = RxHelper.execute(MediaServiceManager.instance().getContentService().getHomeObserve(), groups -> {}, error -> {});
            try (Socket call = silent.accept()) {
                call.setSoTimeout(5_000);
                Thread.sleep(500); // the request sent, the call waits for its answer
                load.dispose();
                while (call.getInputStream().read() >= 0) {
                    // the request, then the end of the stream once the call is cancelled
                }
            }
        }
    }

    private int get(String host) throws IOException {
        byte[] query = Message.newQuery(Record.newRecord(Name.root, Type.NS, DClass.IN)).toWire();
        String url = "http://" + host + ":" + HttpUrl.get(mServer.getBaseUrl()).port() + DnsRoutes.PATH
                + "?dns=" + Base64.getUrlEncoder().withoutPadding().encodeToString(query);
        try (Response response = OkHttpManager.instance().getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.code();
        }
    }
}
