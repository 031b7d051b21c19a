/*
 * Runs a background loop that blocks on the client's UDP socket and passes each datagram, as a
 * DataInputStream over only its received bytes, to TTTClient.handle_packet on this same thread.
 * Stopping takes two steps: stopRunning, then closing the socket, which makes the blocked receive
 * throw.
 */
package cli;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Thread that receives the server's UDP packets and hands them to the client
 */
public class Daemon_udp extends Thread {

    public Daemon_udp(TTTClient client, DatagramSocket sock) {
        this.client = client;
        this.sock = sock;
    }

    /**
     * Stop receiving; the socket is closed by the client
     */
    public void stopRunning() {
        running = false;
    }

    @Override
    public void run() {
        // One 8192-byte buffer is reused for every packet, so handle_packet must finish reading
        // before the next receive; longer datagrams are cut to 8192 bytes.
        byte [] buffer = new byte[8192];
        while (running) {
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            try {
                sock.receive(dp);
            } catch (IOException e) {
                // After stopRunning, the error thrown by the closed socket is expected and kept
                // out of the log.
                if (running)
                    client.Log("Error receiving UDP packet: " + e + "\n");
                return;
            }
            if (running)
                client.handle_packet(dp, new DataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength())));
        }
    }

    // PRIVATE

    private final TTTClient client;
    private final DatagramSocket sock;
    private volatile boolean running = true;
}
