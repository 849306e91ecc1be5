/*
 * Bridges one TCP client at a time to the station at UDP port 15731. main registers the engines
 * and switches, starts a UDPListener thread, then accepts clients in a loop. For each client, one
 * thread writes a full state() snapshot every 100 ms while the main thread turns each 6-byte
 * command into a 13-byte frame and sends it. state() reads the static lists, whose volatile fields
 * let values written on another thread show up in the snapshot.
 */
package server;

import gui.model.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Server {
    private final static int CS2_PORT = 15731;

    public static void main(String[] args) throws Exception {
        // Adresse der Central Station, Port für den Client
        String host = args.length > 0 ? args[0] : "localhost";
        // With no second argument, the port comes from a fresh Settings, which gives 4711 by
        // default.
        int port = args.length > 1 ? Integer.parseInt(args[1])
                : ((InetSocketAddress) new Settings().getSocketAddress().get()).getPort();

        for (int id : new int[] {2, 16389, 16391}) {
            Engine.engines.add(new Engine(id));
        }
        // i runs from 4 to 15 without 7 and 11, which gives ten switches with IDs 12291 (0x3003)
        // to 12302 (0x300E), leaving out 12294 and 12298.
        for (int i = 4; i <= 15; i++) {
            if (i != 11 && i != 7) {
                Switch.switches.add(new Switch(12291 + (i - 4)));
            }
        }
        new Thread(new UDPListener()).start();

        try (ServerSocket server = new ServerSocket(port); DatagramSocket cs2 = new DatagramSocket()) {
            InetSocketAddress cs2Address = new InetSocketAddress(host, CS2_PORT);
            while (true) {
                // Try-with-resources closes each client before the next accept; a failure is
                // printed and the loop goes on to the next client.
                try (Socket client = server.accept()) {
                    OutputStream out = client.getOutputStream();
                    Thread updates = new Thread(() -> {
                        try {
                            while (true) {
                                out.write(state());
                                Thread.sleep(100);
                            }
                        } catch (Exception e) {
                            // client gone
                        }
                    });
                    updates.start();

                    InputStream in = client.getInputStream();
                    byte[] command;
                    // The loop stops at end of stream (fewer than 6 bytes) or at command code
                    // 0xFF, which ends the session without sending a frame.
                    while ((command = in.readNBytes(6)).length == 6 && command[3] != (byte) 0xFF) {
                        byte[] frame = frame(command);
                        cs2.send(new DatagramPacket(frame, frame.length, cs2Address));
                    }
                    updates.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Befehl des Clients (FE idHi idLo cmd d1 d2) als CAN-Frame für die Central Station
    static byte[] frame(byte[] command) {
        // Example: FE 40 05 03 01 F4 sets the speed of 0x4005 and gives 00 08 47 11 06 00 00 40 05
        // 01 F4 00 00; any code other than 0, 1, 3 and 6 falls to the default.
        int[] can = switch (command[3]) {
            // CAN-Befehl, DLC, Nutzdaten ab Byte 9
            case 0x00, 0x01 -> new int[] {0x00, 5, command[3], 0};  // Stopp, Go
            case 0x03 -> new int[] {0x04, 6, command[4], command[5]};  // Fahrstufe
            case 0x06 -> new int[] {0x05, 5, command[4], 0};  // Richtung
            default -> new int[] {0x0B, 6, command[4], 1};  // 0x08: Weiche oder Drehteller, Strom an
        };
        byte[] frame = new byte[13];
        // The command goes in shifted left one bit, so the low bit, which answers set, stays 0
        // here.
        frame[1] = (byte) (can[0] << 1);
        frame[2] = 0x47;
        frame[3] = 0x11;
        frame[4] = (byte) can[1];
        frame[7] = command[1];
        frame[8] = command[2];
        frame[9] = (byte) can[2];
        frame[10] = (byte) can[3];
        return frame;
    }

    // Zustand aller Loks und Weichen: FE FE idHi idLo speedHi speedLo Richtung bzw. Stellung
    static byte[] state() {
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        for (Engine e : Engine.engines) {
            state.writeBytes(update(e.getEngineID(), e.engineSpeed, e.engineDirection));
        }
        for (Switch s : Switch.switches) {
            state.writeBytes(update(s.getSwitchID(), 0, s.switchDirection));
        }
        return state.toByteArray();
    }

    private static byte[] update(int id, int speed, int direction) {
        // ID and speed are written big-endian, so speed 500 for 0x4005 going backward gives FE FE
        // 40 05 01 F4 02.
        return new byte[] {(byte) 0xFE, (byte) 0xFE, (byte) (id >> 8), (byte) id, (byte) (speed >> 8), (byte) speed, (byte) direction};
    }
}
