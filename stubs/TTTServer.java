// STAND-IN for the Tic Tac Toe game's server, which is not part of this project:
// a plain server for running the client here, written from what TTTClient sends and reads.
// Run after the build: java -cp target/classes stubs/TTTServer.java [port]   (default 20000)

import game.CGameState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.Random;

public class TTTServer {

    static final Object lock = new Object();
    static final Random random = new Random();
    static DatagramSocket server;
    static Game waiting = null;

    /** One game: its own UDP socket (the game port) and its two players */
    static class Game extends Thread {
        final DatagramSocket sock;
        final SocketAddress[] addr = new SocketAddress[2];
        final int[] key = {random.nextInt(Integer.MAX_VALUE), random.nextInt(Integer.MAX_VALUE)};
        final char[] mark = {'X', 'O'};
        final CGameState gstate = new CGameState();
        int turn = 0;

        Game() throws IOException {
            sock = new DatagramSocket(0);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (!sock.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                try {
                    sock.receive(dp);
                    synchronized (lock) {
                        handle_game_packet(dp);
                    }
                } catch (IOException e) {
                    if (!sock.isClosed())
                        Log("Game " + sock.getLocalPort() + ": " + e);
                }
            }
        }

        void handle_game_packet(DatagramPacket dp) throws IOException {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
            short type = dis.readShort();
            int rkey = dis.readInt();
            char rplayer = dis.readChar();
            int p = (rkey == key[0]) ? 0 : (rkey == key[1]) ? 1 : -1;
            switch (type) {
                case 20: // PLAY
                    int row = dis.readByte();
                    int col = dis.readByte();
                    Log("Rcv PLAY '" + rplayer + "' (" + row + "," + col + ") key=" + rkey + " from " + dp.getSocketAddress());
                    if ((p != turn) || (addr[1] == null)) {
                        Log("  out of turn or wrong key - ignored");
                        return;
                    }
                    if (!gstate.play(mark[p], row, col)) {
                        send(p, 10, null); // TURN again
                        return;
                    }
                    for (int i=0;i<2;i++)
                        send(i, 11, new byte[] {(byte)row, (byte)col}); // PLAYED
                    if (gstate.check_game_ended()) {
                        char winner = gstate.check_winner();
                        for (int i=0;i<2;i++) // END: 1 won, 2 lost, 3 tied
                            send(i, 90, new byte[] {(byte)((winner == ' ') ? 3 : (winner == mark[i]) ? 1 : 2)});
                        close();
                    } else {
                        turn = 1 - turn;
                        send(turn, 10, null); // TURN
                    }
                    break;
                case 97: // RESET
                    Log("Rcv RESET '" + rplayer + "' key=" + rkey + " from " + dp.getSocketAddress());
                    if (p < 0)
                        return;
                    if (addr[1 - p] != null)
                        send(1 - p, 90, new byte[] {1}); // END won
                    close();
                    break;
                default:
                    Log("Rcv unknown type " + type + " from " + dp.getSocketAddress());
                    break;
            }
        }

        /** Send TURN (10), PLAYED (11) or END (90) to player p from the game port */
        void send(int p, int type, byte[] tail) throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeShort(type);
            dos.writeInt(key[p]);
            if (type == 10)
                dos.writeChar(mark[p]);
            else if (type == 11)
                dos.writeChar(mark[turn]);
            if (tail != null)
                dos.write(tail);
            byte[] buffer = os.toByteArray();
            sock.send(new DatagramPacket(buffer, buffer.length, addr[p]));
            Log("Snt " + ((type == 10) ? "TURN" : (type == 11) ? "PLAYED '" + mark[turn] + "'" : "END") + " to '" + mark[p] + "' " + addr[p]
                + ((tail != null) ? " " + java.util.Arrays.toString(tail) : ""));
        }

        void close() {
            if (waiting == this)
                waiting = null;
            Log("Game " + sock.getLocalPort() + " closed");
            sock.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 20000;
        server = new DatagramSocket(port);
        Log("Stand-in TTT server listening on UDP port " + port);
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            server.receive(dp);
            synchronized (lock) {
                try {
                    handle_server_packet(dp);
                } catch (IOException e) {
                    Log("Error in packet from " + dp.getSocketAddress() + ": " + e);
                }
            }
        }
    }

    static void handle_server_packet(DatagramPacket dp) throws IOException {
        short type = new DataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength())).readShort();
        if (type == 97) { // RESET
            Log("Rcv RESET from " + dp.getSocketAddress());
            if ((waiting != null) && dp.getSocketAddress().equals(waiting.addr[0]))
                waiting.close();
            return;
        }
        if (type != 99) { // CONNECT
            Log("Rcv unknown type " + type + " from " + dp.getSocketAddress() + " - ignored");
            return;
        }
        Log("Rcv CONNECT from " + dp.getSocketAddress());
        Game game = waiting;
        int p = 1;
        if (game == null) {
            game = waiting = new Game();
            game.start();
            p = 0;
        }
        game.addr[p] = dp.getSocketAddress();
        // 98 = CONFIGURATION
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeShort(98);
        dos.writeInt(game.key[p]);
        dos.writeChar(game.mark[p]);
        dos.writeInt(game.sock.getLocalPort());
        byte[] buffer = os.toByteArray();
        server.send(new DatagramPacket(buffer, buffer.length, game.addr[p]));
        Log("Snt CONFIGURATION '" + game.mark[p] + "' game port " + game.sock.getLocalPort() + " to " + game.addr[p]);
        if (p == 1) {
            waiting = null;
            game.send(0, 10, null); // TURN to 'X'
        }
    }

    static void Log(String s) {
        System.out.println(s);
    }
}
