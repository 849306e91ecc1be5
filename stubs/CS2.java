// Stand-in for the Märklin Central Station 2, a device that is not rebuilt here; not part of the Maven build.
// It takes the server's CAN frames on UDP 15731, prints each in hex and answers it with the same 13 bytes,
// answer bit set, to the sender's host at UDP 15730, as the Central Station confirms a command.
// Start: java stubs/CS2.java
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HexFormat;

public class CS2 {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(15731)) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[13], 13);
                socket.receive(packet);
                byte[] frame = packet.getData();
                System.out.println(HexFormat.of().withUpperCase().formatHex(frame));
                frame[1] |= 0x01;
                socket.send(new DatagramPacket(frame, frame.length, packet.getAddress(), 15730));
            }
        }
    }
}
