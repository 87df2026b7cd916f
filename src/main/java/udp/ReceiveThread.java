package udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * This thread receives UDP packets from the socket and passes them to the packet listener.
 */
public class ReceiveThread extends Thread {

    private DatagramSocket socket;
    private PacketListener listener;
    private boolean stopped = false;

    /**
     * Creates a new UDP receive thread. Will keep running until stopped.
     *
     * @param socket The UDP socket to receive on.
     * @param listener The UDP packet listener.
     */
    public ReceiveThread(DatagramSocket socket, PacketListener listener) {
        this.socket = socket;
        this.listener = listener;
        start();
    }

    /**
     * Cancels the listening.
     */
    public synchronized void cancel() {
        // Only sets the flag; a receive() already blocked keeps waiting until a packet arrives.
        stopped = true;
    }

    /**
     * Listens for UDP packets on the socket and executes the listener when received.
     */
    @Override
    public void run() {
        boolean continueListening = !stopped;

        while (continueListening) {
            // A fresh buffer per packet lets the listener keep the packet; longer datagrams are
            // truncated to 2048 bytes.
            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            try {
                // Other code locking the socket waits until a packet arrives.
                synchronized(socket) {
                    if (socket != null) {
                        socket.receive(packet);
                        listener.onPacket(socket, packet);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A closed socket fails every receive at once, so listening ends with it.
                if (socket.isClosed()) {
                    cancel();
                }
            }

            synchronized(this) {
                continueListening = !stopped;
            }
        }
    }
}
