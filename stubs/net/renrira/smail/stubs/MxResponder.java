/*
 * Stand-in for the DNS server that MxLookupTask asks for a domain's MX hosts, which cannot be
 * reached here: a small responder on loopback (UDP) that answers MX queries from a map of domain
 * to MX hosts and gives NXDOMAIN for every other name. MxLookupTask uses it when the system
 * property "smail.dns.server" holds its address (getAddress()).
 */
package net.renrira.smail.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class MxResponder implements Runnable {
    private final DatagramSocket socket;
    private final Map<String, List<String>> mxHosts = new ConcurrentHashMap<String, List<String>>();

    public MxResponder() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "MxResponder");
        thread.setDaemon(true);
        thread.start();
    }

    /** "127.0.0.1:port". */
    public String getAddress() {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** The MX hosts of domain, in order of preference. */
    public void put(String domain, String... hosts) {
        mxHosts.put(domain.toLowerCase(), Arrays.asList(hosts));
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.getHeader().setFlag(Flags.AA);
                reply.addRecord(question, Section.QUESTION);
                String domain = question.getName().toString(true).toLowerCase();
                List<String> hosts = mxHosts.get(domain);
                if (hosts == null) {
                    reply.getHeader().setRcode(Rcode.NXDOMAIN);
                } else if (question.getType() == Type.MX) {
                    for (int i = 0; i < hosts.size(); i++) {
                        reply.addRecord(new MXRecord(question.getName(), DClass.IN, 60, 10 * (i + 1),
                                Name.fromString(hosts.get(i) + ".")), Section.ANSWER);
                    }
                }
                byte[] wire = reply.toWire();
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a malformed query: go on with the next one
            }
        }
    }
}
