package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Stand-in for the public and custom DNS servers (not a real resolver): a UDP responder on port 53
 * of a loopback address (127.0.0.x, the custom-DNS setting takes only an address). Every program
 * host is a stand-in on this machine, so each A question is answered with 127.0.0.1; other types
 * get an empty answer. The answered questions are logged (see {@link #getLog}); the DNS-over-HTTPS
 * route answers through the same {@link #answer}.
 */
public class DnsResponder {
    static final long TTL_SEC = 60;
    private static final List<String> sLog = new ArrayList<>();
    private final DatagramSocket mSocket;

    private DnsResponder(DatagramSocket socket) {
        mSocket = socket;
        Thread thread = new Thread(this::serve, "DnsResponder");
        thread.setDaemon(true);
        thread.start();
    }

    /** Binds port 53 of a free 127.0.0.x address. */
    public static DnsResponder start() throws IOException {
        Random random = new Random();
        for (int i = 0; i < 50; i++) {
            String address = "127.0.0." + (2 + random.nextInt(250));
            if (address.equals("127.0.0.53")) {
                continue;
            }
            try {
                return new DnsResponder(new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 53)));
            } catch (SocketException busy) {
                // taken by another run: try the next address
            }
        }
        throw new IOException("No free loopback address for port 53");
    }

    /** The address for the custom-DNS setting. */
    public String getAddress() {
        return mSocket.getLocalAddress().getHostAddress();
    }

    public void stop() {
        mSocket.close();
    }

    /** The questions answered so far ("TRANSPORT NAME TYPE #ID"), oldest first. */
    public static List<String> getLog() {
        synchronized (sLog) {
            return new ArrayList<>(sLog);
        }
    }

    /** The wire answer to a wire query. */
    static byte[] answer(byte[] wire, String transport) throws IOException {
        Message query = new Message(wire);
        Record question = query.getQuestion();
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        if (question == null) {
            response.getHeader().setRcode(Rcode.FORMERR);
            return response.toWire();
        }

        response.addRecord(question, Section.QUESTION);
        if (question.getType() == Type.A) {
            response.addRecord(new ARecord(question.getName(), DClass.IN, TTL_SEC, InetAddress.getByName("127.0.0.1")), Section.ANSWER);
        }
        synchronized (sLog) {
            sLog.add(transport + " " + question.getName() + " " + Type.string(question.getType()) + " #" + query.getHeader().getID());
        }
        return response.toWire();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                byte[] query = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), query, 0, query.length);
                byte[] reply = answer(query, "udp");
                mSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // a closed socket ends the loop; a bad packet is dropped
            }
        }
    }
}
