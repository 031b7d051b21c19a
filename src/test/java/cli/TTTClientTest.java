/*
 * Drives the TTTClient window through its private Swing fields, read by reflection, while the test
 * plays the server with two loopback UDP sockets: server takes CONNECT and answers CONFIGURATION,
 * and game then exchanges TURN, PLAY, PLAYED, END and RESET. Messages are written and parsed
 * big-endian: a short type, an int key, then a char mark and bytes. The client reacts on its UDP
 * thread, so status and table changes are polled with wait_for rather than checked at once.
 */
package cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client's window, with the test playing the game server on 127.0.0.1 */
public class TTTClientTest {

    /**
     * Key given to the client in CONFIGURATION; the client must echo it in PLAY and RESET, and
     * messages with any other key must be ignored.
     */
    private static final int KEY = 4242;

    private TTTClient client;
    private DatagramSocket server;  // below 32768: the client reads the port as a short
    private DatagramSocket game;
    /**
     * Client address taken from the last receive; every send goes there, so a test must receive
     * from the client before it can send.
     */
    private SocketAddress peer;

    @Before
    public void start() throws Exception {
        client = new TTTClient();
        // The first port tried lies between 21000 and 25999, spread by process id so parallel runs
        // rarely collide, and the loop counts up until a bind succeeds.
        for (int port = 21000 + (int)(ProcessHandle.current().pid() % 5000); server == null; port++)
            try {
                server = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            } catch (SocketException e) {}
        // Port 0 lets the system choose the game port, which connect() tells the client in
        // CONFIGURATION.
        game = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 3-second timeout makes a missing message fail the test with SocketTimeoutException
        // instead of hanging it.
        server.setSoTimeout(3000);
        game.setSoTimeout(3000);
        // The port must be set before any test presses Connect, so that CONNECT reaches server.
        this.<JTextComponent>field("jTextPort").setText(Integer.toString(server.getLocalPort()));
    }

    @After
    public void stop() {
        client.reset_all(false);
        client.dispose();
        server.close();
        game.close();
    }

    @Test
    public void connect_sends_CONNECT_and_CONFIGURATION_makes_it_wait() throws Exception {
        connect();
        this.<JTextComponent>field("jTextIP").setText("[no-such-host");
        // The first click ends the game joined by connect(), as in the RESET test; the second
        // tries the bad address, which must log an error and leave the button unselected.
        this.<AbstractButton>field("jToggleButtonConnect").doClick();
        this.<AbstractButton>field("jToggleButtonConnect").doClick();
        assertTrue(log().contains("Invalid server address"));
        assertFalse(this.<AbstractButton>field("jToggleButtonConnect").isSelected());
    }

    @Test
    public void a_click_on_TURN_sends_PLAY_and_PLAYED_marks_the_cell() throws Exception {
        connect();
        send(game, (short)10, KEY, 'X'); // TURN
        wait_status("PLAY");
        // The resulting PLAY must read back as type, key, mark, then row and column bytes.
        click(1, 2);
        DataInputStream dis = receive(game);
        assertEquals(20, dis.readShort()); // PLAY
        assertEquals(KEY, dis.readInt());
        assertEquals('X', dis.readChar());
        assertEquals(1, dis.readByte());
        assertEquals(2, dis.readByte());
        // The cell is only checked after PLAYED is sent, and is polled because the table changes
        // asynchronously.
        send(game, (short)11, KEY, 'X', (byte)1, (byte)2); // PLAYED
        JTable table = field("jTable1");
        wait_for(() -> "X".equals(String.valueOf(table.getValueAt(1, 2))), "mark at (1,2)");
    }

    @Test
    public void auto_plays_a_free_cell_on_TURN() throws Exception {
        connect();
        // With the auto box ticked, TURN alone must make the client answer PLAY, with no click.
        this.<AbstractButton>field("jCheckAuto").doClick();
        send(game, (short)10, KEY, 'X'); // TURN
        DataInputStream dis = receive(game);
        assertEquals(20, dis.readShort()); // PLAY
        assertEquals(KEY, dis.readInt());
        assertEquals('X', dis.readChar());
        // Java evaluates the two readByte calls left to right, so the first is the row; row*3+col
        // folds them into 0..8, e.g. (2,2) gives 8.
        int cell = dis.readByte() * 3 + dis.readByte();
        assertTrue(cell >= 0 && cell < 9);
    }

    @Test
    public void END_shows_won_lost_or_tied() throws Exception {
        // Index outcome-1 maps END outcomes 1, 2 and 3 to WON, LOSE and TIE.
        String[] status = {"WON", "LOSE", "TIE"};
        for (int outcome = 1; outcome <= 3; outcome++) {
            // Each round reconnects, because the previous END leaves no game to report on.
            connect();
            send(game, (short)90, KEY, (byte)outcome); // END
            wait_status(status[outcome - 1]);
        }
    }

    @Test
    public void a_wrong_key_or_port_changes_nothing() throws Exception {
        connect();
        // END with a wrong key, then END from the server socket instead of the game port, must
        // both leave the game running.
        send(game, (short)90, KEY + 1, (byte)1);
        send(server, (short)90, KEY, (byte)1);
        send(game, (short)10, KEY, 'X'); // TURN, taken only while the game goes on
        wait_status("PLAY");
    }

    @Test
    public void connect_pressed_in_a_game_sends_RESET_and_empties_the_board() throws Exception {
        connect();
        // PLAYED alone, with no TURN first, is enough to place a mark, giving a board to empty.
        send(game, (short)11, KEY, 'O', (byte)0, (byte)0); // PLAYED
        JTable table = field("jTable1");
        wait_for(() -> "O".equals(String.valueOf(table.getValueAt(0, 0))), "mark at (0,0)");
        // The button is still selected from connect(), so this click leaves the game; the cleared
        // board and IDLE status are checked without polling.
        this.<AbstractButton>field("jToggleButtonConnect").doClick();
        DataInputStream dis = receive(game);
        assertEquals(97, dis.readShort()); // RESET
        assertEquals(KEY, dis.readInt());
        assertEquals("", table.getValueAt(0, 0));
        assertEquals("IDLE", this.<JTextComponent>field("jTextStatus").getText());
    }

    @Test
    public void CLR_empties_the_log() throws Exception {
        // With no game joined, the cell click only logs an error, which gives the log some text to
        // clear.
        click(0, 0);
        assertTrue(log().contains("Game not active."));
        this.<AbstractButton>field("Clear").doClick();
        assertEquals("", log());
    }

    // Helpers

    /** Connect pressed; answers CONNECT with CONFIGURATION ('X', KEY, the game port) */
    private void connect() throws Exception {
        AbstractButton connect = field("jToggleButtonConnect");
        // An earlier game is left first, so connect() can run again for each round of
        // END_shows_won_lost_or_tied.
        if (connect.isSelected())
            connect.doClick();
        connect.doClick();
        // Receiving CONNECT also stores the client's address in peer, which the reply and all
        // later sends use.
        assertEquals(99, receive(server).readShort()); // CONNECT
        // The int holds game's port, so from here on the client's game messages arrive on game.
        send(server, (short)98, KEY, 'X', game.getLocalPort()); // CONFIGURATION
        wait_status("WAIT");
    }

    private void click(int row, int col) throws Exception {
        JTable table = field("jTable1");
        // The cell is selected, then one BUTTON1 click is dispatched at its centre straight to the
        // table, with no real mouse.
        table.changeSelection(row, col, false, false);
        java.awt.Rectangle r = table.getCellRect(row, col, true);
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
            (int)r.getCenterX(), (int)r.getCenterY(), 1, false, MouseEvent.BUTTON1));
    }

    private DataInputStream receive(DatagramSocket sock) throws Exception {
        // 256 bytes covers every message in these tests; a longer datagram would be cut.
        DatagramPacket dp = new DatagramPacket(new byte[256], 256);
        sock.receive(dp);
        peer = dp.getSocketAddress();
        return new DataInputStream(new ByteArrayInputStream(dp.getData(), 0, dp.getLength()));
    }

    /** Sends shorts, ints, chars and bytes, big-endian, to the client */
    private void send(DatagramSocket sock, Object... values) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        for (Object v : values) {
            if (v instanceof Short) dos.writeShort((Short)v);
            else if (v instanceof Integer) dos.writeInt((Integer)v);
            else if (v instanceof Character) dos.writeChar((Character)v);
            else dos.writeByte((Byte)v);
        }
        byte[] buffer = os.toByteArray();
        sock.send(new DatagramPacket(buffer, buffer.length, peer));
    }

    private void wait_status(String status) throws Exception {
        JTextComponent text = field("jTextStatus");
        wait_for(() -> status.equals(text.getText()), "status " + status + ", not " + text.getText());
    }

    private static void wait_for(BooleanSupplier done, String what) throws Exception {
        // Polls up to 60 times at 50 ms, about 3 seconds, then checks once more so a failure shows
        // the message.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    private String log() throws Exception {
        return this.<JTextComponent>field("jTextArea1").getText();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = TTTClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(client);
    }
}
