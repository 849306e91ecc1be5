/*
 * Runs Server.main on a daemon thread with a free TCP port and tests it from both sides. A client
 * socket writes commands and reads snapshots, while a UDP socket on 15731 receives the frames and
 * sends answers to 15730. All tests share that one server, which serves their clients one after
 * another.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

    static final HexFormat HEX = HexFormat.of().withUpperCase();
    static DatagramSocket cs2;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // in place of the Central Station
        cs2 = new DatagramSocket(15731);
        cs2.setSoTimeout(5000);
        // Opens and closes a socket on port 0 only to learn a free port for the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[] {"localhost", String.valueOf(port)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The thread is a daemon so the server's endless accept loop does not keep the JVM alive.
        server.setDaemon(true);
        server.start();
    }

    static Socket connect() throws Exception {
        // The server binds on its own thread, so a refused connect is retried every 50 ms, up to
        // 101 tries.
        for (int i = 0; ; i++) {
            try {
                Socket client = new Socket("localhost", port);
                client.setSoTimeout(5000);
                return client;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    void commandsGiveTheirFrames() throws Exception {
        // All frames are 13 bytes, so one receive per command is enough.
        String[][] commandAndFrame = {
            {"FE40050301F4", "00084711060000400501F40000"},
            {"FE4005060200", "000A4711050000400502000000"},
            {"FE3003080100", "00164711060000300301010000"},
            {"FE0000000000", "00004711050000000000000000"},
            {"FE0000010000", "00004711050000000001000000"},
        };
        try (Socket client = connect()) {
            for (String[] c : commandAndFrame) {
                client.getOutputStream().write(HEX.parseHex(c[0]));
                DatagramPacket frame = new DatagramPacket(new byte[13], 13);
                cs2.receive(frame);
                assertEquals(c[1], HEX.formatHex(frame.getData()));
            }
        }
    }

    @Test
    void answersComeBackInTheUpdates() throws Exception {
        // speed 500 and backward for 16389, position 1 for 12302
        String[] answers = {"00094711060000400501F40000", "000B4711050000400502000000", "00174711060000300E01010000"};
        try (Socket client = connect()) {
            InputStream in = client.getInputStream();
            String update = "";
            // Repeats for up to 50 rounds, since datagrams sent before the listener binds are
            // lost; each read takes 91 bytes, the size of one snapshot of 13 entries of 7 bytes.
            for (int i = 0; i < 50 && !(update.contains("FEFE400501F402") && update.contains("FEFE300E000001")); i++) {
                for (String a : answers) {
                    cs2.send(new DatagramPacket(HEX.parseHex(a), 13, InetAddress.getLoopbackAddress(), 15730));
                }
                update = HEX.formatHex(in.readNBytes(13 * 7));
            }
            assertTrue(update.contains("FEFE400501F402") && update.contains("FEFE300E000001"), update);
        }
    }

    @Test
    void ffEndsTheClientAndTheNextIsServed() throws Exception {
        try (Socket client = connect()) {
            // readAllBytes returns only at end of stream, so the test waits here until the server
            // closes the socket.
            client.getOutputStream().write(HEX.parseHex("FE0000FF0000"));
            client.getInputStream().readAllBytes();
        }
        try (Socket next = connect()) {
            // A full 91-byte snapshot shows that the next client is served.
            assertEquals(13 * 7, next.getInputStream().readNBytes(13 * 7).length);
        }
    }
}
