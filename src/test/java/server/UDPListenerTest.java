/*
 * Tests UDPListener without the server: listen runs on its own thread until it takes one frame,
 * and printData on getData must then print that frame in hex.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class UDPListenerTest {

    @Test
    void listenTakesAFrameAndPrintDataShowsIt() throws Exception {
        UDPListener listener = new UDPListener();
        Thread listening = new Thread(listener::listen);
        listening.start();
        byte[] frame = HexFormat.of().parseHex("00094711060000400501F40000");
        try (DatagramSocket cs2 = new DatagramSocket()) {
            // until the listener has bound UDP 15730 and taken the frame
            for (int i = 0; i < 100 && listening.isAlive(); i++) {
                // UDP drops datagrams sent before the bind, so the frame is resent every 50 ms, up
                // to 100 times, until the thread ends.
                cs2.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 15730));
                listening.join(50);
            }
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to capture printData's output and restored right after the call.
        System.setOut(new PrintStream(printed));
        listener.printData(listener.getData());
        System.setOut(out);
        // The expected ending splits the 13 bytes into 4, 1 and 8: the first four bytes, the DLC
        // byte 06, then the data.
        assertTrue(printed.toString().endsWith("00094711  06  0000400501F40000"), printed.toString());
    }
}
