/*
 * Signs a second user into the test server over a plain socket, so a test can send raw XMPP
 * stanzas as that user and check what came back. A reader thread appends every received chunk to a
 * shared buffer, and got searches it by substring, so checks see everything received since the
 * connection opened.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Another user of the stand-in server on a raw socket: it signs in, sends stanzas and keeps all
 * it receives.
 */
public class Peer {
    private final Socket socket;
    /**
     * StringBuffer is synchronized, so the reader thread can write while the test thread reads
     * through got.
     */
    private final StringBuffer received = new StringBuffer();

    public Peer(String user) throws Exception {
        socket = new Socket("127.0.0.1", Phone.server.getPort());
        new Thread(() -> {
            try {
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                // Reading ends when the server closes the stream.
                for (int n; (n = in.read(buf)) > 0;) {
                    received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        // Opens the stream and signs in with a jabber:iq:auth query in the same write; presence
        // follows only after the reply with id a1, so the user comes online after authentication.
        send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                + "<iq type='set' id='a1'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>secret</password><resource>peer</resource></query></iq>");
        Phone.waitFor(() -> got("id='a1'"));
        send("<presence/>");
    }

    public void send(String xml) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Matches over the whole history, so a text once received stays found.
     */
    public boolean got(String text) {
        return received.indexOf(text) >= 0;
    }
}
