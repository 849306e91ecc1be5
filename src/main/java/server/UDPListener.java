/*
 * Receives 13-byte UDP datagrams on port 15730 and decodes their fields: a command byte whose low
 * bit marks an answer, a two-byte address and a value starting at byte 9. main calls listen and
 * printData in an endless loop, with one socket per datagram. run instead keeps one socket open
 * and copies decoded answers into matching Engine and Switch entries. Every getter reads the
 * shared buffer in, so it reflects the most recently received datagram.
 */
package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.xml.bind.DatatypeConverter;

public class UDPListener implements Runnable {
    private final static int port = 15730;

    /**
     * Sized for 4 identifier bytes, 1 DLC byte and 8 data bytes, the split printData uses; getData
     * hands out this array itself.
     */
    private byte[] in = new byte[13];

    public void listen(){
        try (DatagramSocket socket = new DatagramSocket(port)) {
            socket.setReuseAddress(true);

            DatagramPacket packet = new DatagramPacket(in,in.length);
            socket.receive(packet);
            in = packet.getData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] getData(){
        return in;
    }

    /**
     * Reads bytes 9 and 10 big-endian, masked so negative bytes don't sign-extend, e.g. 0x01, 0x2C
     * gives 256 + 44 = 300.
     */
    public int getEngineSpeed(){
        // Fahrstufe aus den Nutzdaten (Bytes 9 und 10)
        return (in[9] &0xff)*256 + (in[10] &0xff);
    }

    public int getEngineDirection(){
        // Lokrichtung aus den Nutzdaten (Byte 9)
        return in[9] &0xff;
    }

    public int getSwitchDirection(){
        // Weichenstellrichtung aus den Nutzdaten (Byte 9)
        return in[9] &0xff;
    }

    /**
     * Reads bytes 7 and 8 big-endian, e.g. 0x00, 0x05 gives address 5.
     */
    public int getAddress(){
        // Auslesen der Lok- bzw. Weichenadresse
        return (in[7] &0xff)*256 + (in[8] &0xff);
    }

    /**
     * Clears the answer bit, so byte 1 of 0x09 yields 0x08 and run matches requests and answers
     * with one value.
     */
    public int getCommand(){
        // Auslesen des ausgeführten Befehls (ohne Antwortbit)
        return (in[1] &0xff) &0xFE;
    }

    public boolean isAnswer(){
        // Ob das Antwortbit der Nachricht gesetzt ist
        if (((in[1] &0xFF) &0x01) == 0x01) {
            return true;
        }
        return false;
    }

    public void printData(byte[] in) {
        try {
            byte[] command = new byte[4];
            byte[] dlc = new byte[1];
            byte[] data = new byte[8];
            // Needs at least 13 bytes; a shorter array throws here and only a stack trace is
            // printed.
            System.arraycopy(in, 0, command, 0, 4);
            System.arraycopy(in, 4, dlc, 0, 1);
            System.arraycopy(in, 5, data, 0, 8);
            System.out.print("\n\n" +
                    "Kennung   DLC Nutzdaten\n" +
                    DatatypeConverter.printHexBinary(command) + "  " +
                    DatatypeConverter.printHexBinary(dlc) + "  " +
                    DatatypeConverter.printHexBinary(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        UDPListener listener = new UDPListener();
        while (true){
            listener.listen();
            listener.printData(listener.getData());
        }
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            socket.setReuseAddress(true);

            while (true) {
                // The packet writes into in itself, so bytes past a shorter datagram keep values
                // from an earlier one.
                DatagramPacket packet = new DatagramPacket(in, in.length);
                socket.receive(packet);
                in = packet.getData();

                // Only answers are handled, and each loop updates just the first entry whose ID
                // equals the address.
                if (isAnswer()) {
                    if (getCommand() == 0x08) {
                        // Antwort: Fahrstufe einer Lok
                        for (Engine e : Engine.engines) {
                            if (e.getEngineID() == getAddress()) {
                                e.engineSpeed = getEngineSpeed();
                                break;
                            }
                        }
                    } else if (getCommand() == 0x0a) {
                        // Antwort: Richtung einer Lok
                        for (Engine e : Engine.engines) {
                            if (e.getEngineID() == getAddress()) {
                                e.engineDirection = getEngineDirection();
                                break;
                            }
                        }
                    } else if (getCommand() == 0x16) {
                        // Antwort: Stellrichtung einer Weiche
                        for (Switch s : Switch.switches) {
                            if (s.getSwitchID() == getAddress()) {
                                s.switchDirection = getSwitchDirection();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed bind, ends the loop and the thread.
            e.printStackTrace();
        }
    }
}
