package udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Called on the receive thread while it holds the socket's lock.
 */
public interface PacketListener {

    /**
     * Handles a received UDP packet.
     *
     * @param socket The UDP socket.
     * @param packet The received UDP packet.
     */
    public void onPacket(DatagramSocket socket, DatagramPacket packet);
}
