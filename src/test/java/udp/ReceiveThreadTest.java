/*
 * Sends one datagram from one loopback socket to another and checks that ReceiveThread hands that
 * packet to its listener.
 */
package udp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReceiveThreadTest {
    @Test
    public void packetSentToLoopbackReachesListener() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ArrayBlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick free ports, and try-with-resources closes both sockets.
        try (DatagramSocket socket = new DatagramSocket(0, loopback); DatagramSocket sender = new DatagramSocket(0, loopback)) {
            ReceiveThread thread = new ReceiveThread(socket,
                    (s, p) -> received.add(new String(p.getData(), 0, p.getLength())));
            byte[] data = "hello".getBytes();
            sender.send(new DatagramPacket(data, data.length, loopback, socket.getLocalPort()));
            // The 5-second timeout turns a lost packet into a null and a failed assertion instead
            // of a hang.
            assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
            thread.cancel();
        }
    }
}
