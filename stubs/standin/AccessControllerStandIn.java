/*
 * Stand-in for the access controller (a device): a UDP server that answers the three commands that
 * KoView32BitAC sends (0xB0 last record, 0x40 remote open, 0x30 set time) to its serial number, and
 * prints what it does. Its swipes, "card:door", come from the command line and then from standard input,
 * one a line; the last one is its last record. Run it in the namespace of stubs/controller-netns.sh:
 *   ip netns exec koview-ac java -cp target/classes standin.AccessControllerStandIn 10.211.0.2 60000 223100269 12345:1
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccessControllerStandIn {
    private final long serial;
    private long clockOffsetMillis = 0;
    private int swipeCount = 0;
    private long lastCard;
    private int lastDoor;
    private Calendar lastSwipeTime;

    public AccessControllerStandIn(long serial) {
        this.serial = serial;
    }

    public static void main(String[] args) throws Exception {
        final AccessControllerStandIn controller = new AccessControllerStandIn(Long.parseLong(args[2]));
        for (int i = 3; i < args.length; i++) {
            controller.swipe(args[i]);
        }
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        System.out.println("listening on " + args[0] + ":" + args[1]);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = in.readLine()) != null; ) {
                        controller.swipe(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            socket.receive(packet);
            byte[] reply = controller.answer(packet.getData());
            if (reply != null) {
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }

    private Calendar now() {
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(System.currentTimeMillis() + clockOffsetMillis);
        return clock;
    }

    public synchronized void swipe(String cardColonDoor) {
        String[] parts = cardColonDoor.split(":");
        lastCard = Long.parseLong(parts[0]);
        lastDoor = Integer.parseInt(parts[1]);
        lastSwipeTime = now();
        swipeCount++;
        System.out.println("swipe: card " + lastCard + " door " + lastDoor);
    }

    public synchronized byte[] answer(byte[] in) {
        if ((in[0] & 0xFF) != 0x17 || getLittleEndian(in, 4) != serial) {
            return null;
        }
        byte[] out = new byte[64];
        System.arraycopy(in, 0, out, 0, 8);
        switch (in[1] & 0xFF) {
            case 0xB0:
                if (swipeCount > 0) {
                    putLittleEndian(out, 8, swipeCount);
                    out[12] = 1; // record type: card
                    out[13] = 1; // allowed
                    out[14] = (byte) lastDoor;
                    out[15] = 1; // in
                    putLittleEndian(out, 16, lastCard);
                    putBcd(out, 20, lastSwipeTime);
                    out[27] = 1; // reason
                }
                System.out.println("last record: " + (swipeCount > 0 ? "card " + lastCard + " door " + lastDoor : "none"));
                return out;
            case 0x40:
                System.out.println("opened door " + in[8]);
                out[8] = 1;
                return out;
            case 0x30:
                Calendar clock = Calendar.getInstance();
                clock.clear();
                clock.set(bcd(in[8]) * 100 + bcd(in[9]), bcd(in[10]) - 1, bcd(in[11]), bcd(in[12]), bcd(in[13]), bcd(in[14]));
                clockOffsetMillis = clock.getTimeInMillis() - System.currentTimeMillis();
                System.out.println("clock set to " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(clock.getTime()));
                out[8] = 1;
                return out;
            default:
                return null;
        }
    }

    private static long getLittleEndian(byte[] buffer, int at) {
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (buffer[at + i] & 0xFF);
        }
        return value;
    }

    private static void putLittleEndian(byte[] buffer, int at, long value) {
        for (int i = 0; i < 4; i++) {
            buffer[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static int bcd(byte b) {
        return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
    }

    private static void putBcd(byte[] buffer, int at, Calendar time) {
        int[] fields = {time.get(Calendar.YEAR) / 100, time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1,
                time.get(Calendar.DATE), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND)};
        for (int i = 0; i < fields.length; i++) {
            buffer[at + i] = (byte) (fields[i] / 10 << 4 | fields[i] % 10);
        }
    }
}
