/*
 * Swing client for a UDP tic-tac-toe game. The Connect toggle opens a socket on a system-chosen
 * port, starts a Daemon_udp on it and sends a CONNECT datagram to the address and port typed by
 * the user. handle_packet then drives a small state machine held in state: a CONFIGURATION reply
 * from the server port supplies the key, the local player symbol and the game port, and later
 * TURN, PLAYED and END datagrams must come from that game port carrying that key. Moves go out as
 * PLAY datagrams, from table clicks or from CGameState.random_pick when Auto is checked, and a
 * one-shot Swing Timer logs or aborts when an expected answer is late. reset_all tears everything
 * down, sending RESET first while a game is active.
 */
package cli;

import game.CGameState;
import game.TTTConfig;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.Timer;

/**
 * The window and the protocol endpoint in one object: Swing handlers and handle_packet read and
 * write the same fields declared near the end of the class, so a change to state on one side must
 * stay consistent with the checks on the other.
 */
public class TTTClient extends javax.swing.JFrame {


    /** Default timeout in milliseconds for server answers */
    public static final int DEFAULT_UDP_TIMEOUT		= 10000;
    
    /** GameClient state: Idle */
    public static final int     IDLE                = 0;
    /** GameClient state: Waiting for server configuration */
    public static final int     WAIT_SERVER_CONFIG  = 1;
    /** GameClient state: Playing and waiting for turn */
    public static final int     PLAYING_WAIT_TURN   = 2;
    /** GameClient state: Playing and waiting for user to play */
    public static final int     WAIT_PLAY           = 3;
    /** GameClient state: Playing and waiting for server confirmation */
    public static final int     PLAYING_WAIT_MOVE   = 4;
    /** GameClient state: Game ended waiting for RESET */
    public static final int     ENDED               = 5;
    
    /**
     * Color for IDLE
     */ 
    public static final Color   IDLE_COLOR		= Color.DARK_GRAY;
    /**
     * Color for Wait for turn
     */ 
    public static final Color   WAIT_TURN_COLOR= Color.WHITE;
    /**
     * Color for Wait for player to play
     */ 
    public static final Color   WAIT_PLAY_COLOR		= Color.YELLOW;
    /**
     * Color for Game won
     */ 
    public static final Color   WIN_COLOR		= Color.GREEN;
    /**
     * Color for Game lost
     */ 
    public static final Color   LOSE_COLOR		= Color.RED;
    /**
     * Color for Game tied
     */ 
    public static final Color   TIE_COLOR		= Color.LIGHT_GRAY;


    /**
     * Creates new form TicTacToe
     */
    public TTTClient() {
        initComponents();
        // Overrides the orange background set in initComponents so the idle board looks the way
        // reset_all leaves it.
        jTable1.setBackground(Color.BLACK);
        set_status("IDLE",IDLE_COLOR);
        state = IDLE;
        // A source port is always 0 to 65535, so while game_port is -1 every packet other than
        // CONFIGURATION fails the port check in handle_packet.
        game_port = -1;
        key = -1;
        // A fresh board model; reset_all replaces it again so no moves carry over between games.
        gstate = new CGameState();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel4 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jTextIP = new javax.swing.JTextField();
        jTextPort = new javax.swing.JTextField();
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jTextLocalPort = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jToggleButtonConnect = new javax.swing.JToggleButton();
        jPanel3 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jPanel5 = new javax.swing.JPanel();
        Clear = new javax.swing.JButton();
        jCheckAuto = new javax.swing.JCheckBox();
        jTextStatus = new javax.swing.JTextField();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        // Closing the window exits the whole process.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Tic Tac Toe");
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));

        jPanel4.setMaximumSize(new java.awt.Dimension(195, 27));
        jPanel4.setPreferredSize(new java.awt.Dimension(165, 27));
        jPanel4.setLayout(new javax.swing.BoxLayout(jPanel4, javax.swing.BoxLayout.X_AXIS));

        jLabel2.setText(" IP ");
        jPanel4.add(jLabel2);

        // Default server address and port; both fields are read only when Connect is pressed.
        jTextIP.setText("127.0.0.1");
        jTextIP.setMaximumSize(new java.awt.Dimension(180, 27));
        jTextIP.setMinimumSize(new java.awt.Dimension(30, 27));
        jTextIP.setPreferredSize(new java.awt.Dimension(110, 27));
        jPanel4.add(jTextIP);

        jTextPort.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        jTextPort.setText("20000");
        jTextPort.setMaximumSize(new java.awt.Dimension(70, 27));
        jTextPort.setMinimumSize(new java.awt.Dimension(50, 27));
        jTextPort.setPreferredSize(new java.awt.Dimension(60, 27));
        jPanel4.add(jTextPort);

        getContentPane().add(jPanel4);

        jPanel1.setMaximumSize(new java.awt.Dimension(195, 27));
        jPanel1.setPreferredSize(new java.awt.Dimension(165, 27));
        jPanel1.setRequestFocusEnabled(false);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.X_AXIS));

        jLabel3.setText("Local P");
        jPanel1.add(jLabel3);

        jTextLocalPort.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // Shows 0 until a socket is bound; the connect handler writes the real port here and
        // reset_all writes 0 back.
        jTextLocalPort.setText("0");
        jTextLocalPort.setMaximumSize(new java.awt.Dimension(60, Integer.MAX_VALUE));
        jTextLocalPort.setPreferredSize(new java.awt.Dimension(50, 27));
        jPanel1.add(jTextLocalPort);

        jLabel1.setText(" ");
        jLabel1.setMaximumSize(new java.awt.Dimension(20, 17));
        jLabel1.setPreferredSize(new java.awt.Dimension(10, 17));
        jPanel1.add(jLabel1);

        jToggleButtonConnect.setText("Connect");
        jToggleButtonConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonConnectActionPerformed(evt);
            }
        });
        jPanel1.add(jToggleButtonConnect);

        getContentPane().add(jPanel1);

        jPanel3.setMaximumSize(new java.awt.Dimension(196, 185));
        jPanel3.setPreferredSize(new java.awt.Dimension(196, 175));

        jPanel2.setMaximumSize(new java.awt.Dimension(162, 156));
        jPanel2.setPreferredSize(new java.awt.Dimension(142, 132));
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.X_AXIS));

        jTable1.setBackground(java.awt.Color.orange);
        jTable1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        jTable1.setFont(new java.awt.Font("Ubuntu", 1, 36)); // NOI18N
        // A three by three board of String cells, none editable, so a click only selects a cell;
        // played symbols are written in with setValueAt.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null},
                {null, null, null},
                {null, null, null}
            },
            new String [] {
                "", "", ""
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.setGridColor(new java.awt.Color(0, 0, 0));
        jTable1.setMaximumSize(new java.awt.Dimension(100, 100));
        jTable1.setMinimumSize(new java.awt.Dimension(60, 60));
        jTable1.setPreferredSize(new java.awt.Dimension(120, 120));
        // Three rows of 40 pixels fill the 120-pixel preferred height set just above.
        jTable1.setRowHeight(40);
        jTable1.setRowSelectionAllowed(false);
        jTable1.setSelectionForeground(java.awt.Color.black);
        jTable1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTable1.getTableHeader().setResizingAllowed(false);
        jTable1.getTableHeader().setReorderingAllowed(false);
        jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);
        // Single selection on the column model as well, so getSelectedRow and getSelectedColumn in
        // the click handler name one cell.
        jTable1.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        jPanel2.add(jScrollPane1);

        jPanel3.add(jPanel2);

        Clear.setText("CLR");
        // CLR empties only the log area; text already printed to standard output stays.
        Clear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ClearActionPerformed(evt);
            }
        });
        jPanel5.add(Clear);

        // Read at each TURN; when selected the move is picked and sent without a click.
        jCheckAuto.setText("Auto");
        jCheckAuto.setMaximumSize(new java.awt.Dimension(61, 24));
        jCheckAuto.setPreferredSize(new java.awt.Dimension(61, 24));
        jPanel5.add(jCheckAuto);

        jPanel3.add(jPanel5);

        // Read-only status label; its text and colour change only through set_status.
        jTextStatus.setEditable(false);
        jTextStatus.setBackground(java.awt.Color.lightGray);
        jTextStatus.setText("IDLE");
        jTextStatus.setPreferredSize(new java.awt.Dimension(50, 27));
        jTextStatus.setRequestFocusEnabled(false);
        jPanel3.add(jTextStatus);

        getContentPane().add(jPanel3);

        jScrollPane2.setPreferredSize(new java.awt.Dimension(165, 120));

        // Log area; every Log call appends here.
        jTextArea1.setColumns(20);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(100);
        jScrollPane2.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane2);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Sends the selected cell as a PLAY whenever a game is in progress. Only from WAIT_PLAY does
     * it switch to PLAYING_WAIT_MOVE and arm the timer, so an early click is sent with a warning
     * but leaves state unchanged.
     */
    private void jTable1MouseClicked(java.awt.event.MouseEvent evt) {
        // Row and column are read from the table selection rather than the mouse point; clicking
        // the centre cell gives (1,1).
        int row = jTable1.getSelectedRow();
        int col = jTable1.getSelectedColumn();
        
        if ((state != PLAYING_WAIT_TURN) && (state != PLAYING_WAIT_MOVE) && (state != WAIT_PLAY))
            Log("Game not active.\n");
        else {
            if (state != WAIT_PLAY)
                Log("Warning:\n  Wait TURN before playing!\n");
            // 20 = PLAY
            if (!send_packet(netip, game_port,(short)20,row,col)) {
                Log("Error sending PLAY\n");
                // A failed send aborts the session; reset_all also unselects the Connect toggle.
                reset_all(false);
                return;
            } else {
                if (state == WAIT_PLAY) {
                    state = PLAYING_WAIT_MOVE;
                    set_status("WAIT",WAIT_TURN_COLOR);
                    // Waits for the PLAYED confirmation; if the timer fires while still in
                    // PLAYING_WAIT_MOVE, handle_timeout resets the game.
                    timer.start();
                }
            }        
        }
    }
    
    /**
     * Builds a new timer at each connect, after reset_all has nulled the old one. With repeats
     * off, each start produces one handle_timeout call unless stop comes first, and the Swing
     * Timer runs it on the event thread.
     */
    private void set_timer_function(int period) {
        ActionListener act = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                handle_timeout();
            }
        };
        timer = new Timer(period,act);
        timer.setRepeats(false);
    }

    /**
     *     Called by Timer when the ACK didn't arrive, when
     * the TURN didn't arrive, etc...
     */
    public void handle_timeout() {
        // Only the configuration wait and the move-confirmation wait are fatal. In
        // PLAYING_WAIT_TURN the timeout just logs, and since the timer does not repeat it is not
        // re-armed.
        switch (state) {
            case WAIT_SERVER_CONFIG:
                Log("No answer from server on CONNECT request\n");
                reset_all(false);
                break;
            case PLAYING_WAIT_TURN:
                Log("Wait for turn to play ...\n");
                break;
            case PLAYING_WAIT_MOVE:
                Log("No answer from server to PLAY message\n");
                reset_all(false);
                break;
            // A late firing in IDLE, WAIT_PLAY or ENDED does nothing.
            default: break;
        }
    }    
    
    private void jToggleButtonConnectActionPerformed(java.awt.event.ActionEvent evt) {
        // Selecting the toggle starts a session; unselecting it ends one.
        if (jToggleButtonConnect.isSelected()) {
            // Clears any earlier session but keeps the toggle selected; if that session was still
            // active, its RESET goes out on the old socket before the socket closes.
            reset_all(true);
            // Conect to TicTacToe server

            // Read SERVER ip address
            try {
                // Accepts a host name or a literal address; on failure only the toggle is cleared,
                // since nothing has been created yet.
                netip = InetAddress.getByName(jTextIP.getText());
            } catch (UnknownHostException e) {
                Log("Invalid server address: " + e + "\n");
                jToggleButtonConnect.setSelected(false);
                return;
            }        
            // Read SERVER port
            try {
                // Parsed with Short.parseShort; the default 20000 fits.
                server_port = Short.parseShort(jTextPort.getText());
            } catch (NumberFormatException e) {
                Log("Invalid local port number: " + e + "\n");
                jToggleButtonConnect.setSelected(false);
                return;
            }
            // Creates the timer before any path below can call timer.start.
            set_timer_function(DEFAULT_UDP_TIMEOUT);
            try {
                // Create socket and UDP daemon
                sock = new DatagramSocket(0);
                // Port 0 asks the system for a free port; the number it picked is shown in the
                // Local P field.
                jTextLocalPort.setText(Integer.toString(sock.getLocalPort()));
                // The daemon receives the frame and the socket; reset_all later calls stopRunning
                // on it.
                daemon_udp = new Daemon_udp(this,sock);
                daemon_udp.start();
                // State changes before CONNECT is sent, because handle_packet accepts a
                // CONFIGURATION reply only in WAIT_SERVER_CONFIG.
                state = WAIT_SERVER_CONFIG;
                set_status("CONN",Color.GRAY);
                if (send_CONNECT_packet(netip,server_port)) {
                    timer.start();
                } else {
                    Log("Error sending start request to server\n");
                    // Here reset_all sends RESET to server_port, since state is already
                    // WAIT_SERVER_CONFIG.
                    reset_all(false);
                }
            } catch (SocketException e) {
                Log("Error starting game: " + e + "\n");
                jToggleButtonConnect.setSelected(false);
            } catch (Exception e) {
                Log("Error starting game: " + e + "\n");
                jToggleButtonConnect.setSelected(false);
            }
        } else {
            // Unselecting logs only when a game was in progress; reset_all sends RESET in exactly
            // those states.
            if ((state != IDLE) && (state != ENDED)) {
                Log("Client ended the game\n");
            }
            reset_all(false);
        }
    }

    /**
     * CONNECT is a 2-byte datagram holding only the big-endian type, with no key because none
     * exists yet. Returns false after logging, on a null address or any send error.
     */
    private boolean send_CONNECT_packet(InetAddress ip,int port) {
        if (ip == null) {
            Log("null ip in send_CONNECT_packet\n");
            return false;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // 99 = CONNECT
            Log("Snt " + TTTConfig.type_str((short)99) + " to\n  " + ip.getHostAddress() + ":" + port + "\n");
            dos.writeShort(99);
            byte [] buffer = os.toByteArray();
            DatagramPacket dpr = new DatagramPacket(buffer,buffer.length,ip,port);
            // Sent from the session socket, so the server's replies come back to the port shown in
            // Local P.
            sock.send(dpr);
            return true;
        } catch (IOException ex) {
            Log("Error sending packet to connect game(" + ip.getHostAddress() + ":" + port + ")" + ": " + ex + "\n");
            return false;
        } catch (Exception e) {
            Log("Error sending packet to connect server: " + e + "\n");
            return false;
        }
    }

    /**
     *  Send a packet to the game server
     * Message layout:
     * TYPE         (2 bytes)
     *   key        (4 bytes)
     *   PLAYER     (2 bytes, char)
     *   row, col   (1 byte each, PLAY only)
     * @param ip - server ip
     * @return true on success, or false on error
     */
    private boolean send_packet(InetAddress ip,int port,short type,int row,int col) {
        // Returns false after logging, on a null address or any error, and callers treat false as
        // a reason to reset.
        if (ip == null) {
            Log("null ip in send_packet\n");
            return false;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // 20 = PLAY
            Log("Snt " + ((type == 20) ? "PLAY (" + row + "," + col + ") to\n  " : "QUIT to\n  ") + ip.getHostAddress() + ":" + port + "\n");
            // A PLAY packet is 10 bytes (2 type + 4 key + 2 char + 1 row + 1 col); any other type
            // is 8 bytes, and row and col are ignored.
            dos.writeShort(type);
            // key and player come from the last CONFIGURATION; before one arrives they are -1 and
            // ' '.
            dos.writeInt(key);
            dos.writeChar(player);
            if (type == 20) {
                // writeByte keeps only the low 8 bits; board indices 0 to 2 fit.
                dos.writeByte(row);
                dos.writeByte(col);
            }
            byte [] buffer = os.toByteArray();
            DatagramPacket dpr = new DatagramPacket(buffer,buffer.length,ip,port);
            sock.send(dpr);
            return true;
        } catch (IOException ex) {
            Log("Error sending packet to game server(" + ip.getHostAddress() + ":" + port + ")" + ": " + ex + "\n");
            return false;
        } catch (Exception e) {
            Log("Error sending packet to game server: " + e + "\n");
            return false;
        }
    }    
    
    /**
     * Received a valid server packet
     * @param dp : the UDP packet received
     * @param dis : a packet stream wrapping the packet
     */
    public void handle_packet(DatagramPacket dp,DataInputStream dis) {
        try {
            // Fields are read in the order the server wrote them; a datagram that is too short
            // makes a read throw EOFException, which the IOException catch logs.
            short type = dis.readShort();
            // 98 = CONFIGURATION
            if (type == 98) {
                // First server message
                key = dis.readInt();
                // After the 4-byte key come the local symbol as a 2-byte char and the game port as
                // a 4-byte int.
                player = dis.readChar();
                game_port = dis.readInt();
                Log("Rcv CONFIGURATION: '" + player + "'\n  port " + game_port + " key=" + key + "\n");
                
                // Accepted only from the port CONNECT was sent to, and only while that reply is
                // awaited.
                if (dp.getPort() != server_port) {
                    Log("Rcv CONFIGURATION packet from invalid port - ignored\n");
                    return;
                }
                if (state != WAIT_SERVER_CONFIG) {
                    Log("Rcv CONFIGURATION packet in invalid state - ignored\n");
                    return;
                }
                // From here the client waits for TURN, and gstate is told which symbol is local.
                state = PLAYING_WAIT_TURN;
                gstate.set_local(player);
                jTable1.setBackground(WAIT_TURN_COLOR);
                set_status("WAIT",WAIT_TURN_COLOR);
                return;
            }
            // All other packets
            if (dp.getPort() != game_port) {
                // Every other type must come from the game port named in CONFIGURATION.
                Log("Rcv " + TTTConfig.type_str(type) + " from invalid port - ignored\n");
                return;
            }
            char rplayer;
            // Second filter: the key must equal the one from CONFIGURATION; a packet carrying 1234
            // when key is 5678 is dropped.
            int rkey = dis.readInt();
            if (rkey != key) {
                Log("Rcv " + TTTConfig.type_str(type) + " with invalid key\n" +
                    "\t" + rkey + " != " + key + "\n");
                return;
            }
            switch (type) {
                case 10: // TURN
                    rplayer = dis.readChar();
                    Log("Rcv TURN '" + rplayer + "'\n");
                    // TURN is accepted in any of the three playing states, but only
                    // PLAYING_WAIT_TURN is the expected one.
                    if ((state != PLAYING_WAIT_TURN) && (state != PLAYING_WAIT_MOVE) && (state != WAIT_PLAY)) {
                        Log("Rcv TURN in invalid state - ignored\n");
                        return;
                    }
                    if (state != PLAYING_WAIT_TURN)
                        Log("Warning: TURN before played position\n");
                    if (jCheckAuto.isSelected()) {
                        // The index is split as row = auto / 3 and col = auto % 3; 7 gives (2,1).
                        int auto = gstate.random_pick();
                        Log("Auto PLAY '" + player + "' (" + (auto / 3) + "," + (auto % 3) + ")\n");
                        if (!send_packet(netip,game_port,(short)20,auto / 3,auto % 3)) {
                            Log("Error sending AUTO PLAY packet\n");
                            reset_all(false);
                            return;
                        }
                        // In Auto mode only state moves on; the status label keeps its previous
                        // text.
                        state = PLAYING_WAIT_MOVE;
                    } else {
                        Log("\nYour turn!\n");
                        // Now a table click sends the move and switches to PLAYING_WAIT_MOVE.
                        state = WAIT_PLAY;
                        set_status("PLAY",WAIT_PLAY_COLOR);
                    }
                    break;
                case 11: // PLAYED
                    // After the key, PLAYED carries the player char, then row and column as signed
                    // bytes.
                    rplayer = dis.readChar();
                    int row = dis.readByte();
                    int col = dis.readByte();
                    Log("Rcv PLAYED '" + rplayer + "' (" + row + "," + col + ")\n");
                    if ((state != PLAYING_WAIT_TURN) && (state != PLAYING_WAIT_MOVE) && (state != WAIT_PLAY)) {
                        Log("Rcv PLAYED in invalid state - Ignored\n");
                        Log("state = " + state + "\n");
                        return;
                    }
                    if ((state != PLAYING_WAIT_MOVE) && (rplayer == player) && !jCheckAuto.isSelected())
                        Log("Warning: Rcv PLAYED\n  before playing\n");
                    // Any PLAYED, the local player's or the opponent's, cancels the pending
                    // timeout.
                    timer.stop();
                    // The board shows the server's move even when gstate rejects it on the next
                    // line.
                    jTable1.setValueAt(rplayer,row,col);
                    if (!gstate.play(rplayer, row, col))
                        Log("Warning: Invalid PLAY\n");
                    // Only the local player's own move returns the client to waiting for TURN; an
                    // opponent's move leaves state as it was.
                    if (rplayer == player) {
                        state = PLAYING_WAIT_TURN;
                        set_status("WAIT",Color.GRAY);                        
                    }
                    // An inconsistent board aborts the session, and RESET is sent because state is
                    // still a playing state.
                    if (!gstate.check_valid_game()) {
                        Log("Current game is not valid\n");
                        reset_all(false);
                        return;
                    }
                    // This local check only logs a prediction; the client leaves the game only
                    // when END arrives.
                    if (gstate.check_game_ended()) {
                        if (gstate.check_winner() == player)
                            Log("Game should end:\n  You won!\n");
                        else if (gstate.check_winner() == ' ')
                            Log("Game should end:\n  You are tied!\n");
                        else
                            Log("Game should end:\n  You lose!\n");
                    }
                    break;
                case 90: // END
                    // END carries a single outcome byte after the key.
                    int outcome = dis.readByte();
                    if ((state == IDLE) || (state == ENDED)) {
                        Log("Rcv END(" + TTTConfig.end_result_str(outcome) + ") in invalid state - ignored\n");
                        return;
                    }
                    switch (outcome) {
                        case 1: // won
                            Log("Rcv END: You won!\n");
                            jTable1.setBackground(WIN_COLOR);
                            set_status("WON",WIN_COLOR);
                            break;
                        case 2: // lost
                            Log("Rcv END: You lose!\n");
                            jTable1.setBackground(LOSE_COLOR);
                            set_status("LOSE",LOSE_COLOR);
                            break;
                        case 3: // tied
                            Log("Rcv END: Tied game!\n");
                            jTable1.setBackground(TIE_COLOR);
                            set_status("TIE",TIE_COLOR);
                            break;
                        default:
                            Log("Rcv END with invalid outcome (" + outcome + ")\n");
                            break;
                    }
                    // ENDED keeps the socket and daemon open until the toggle is released or a new
                    // connect begins; reset_all sends no RESET from this state.
                    state = ENDED;
                    if ((timer != null) && (timer.isRunning()))
                            timer.stop();                    
                    break;
                default: break;
            }
        } catch (IOException ex) {
            Log("Error in packet from " + dp.getAddress().getHostAddress() + ":" + dp.getPort() + ":" + ex + "\n");
        } catch (Exception ex) {
            Log("Error in packet from " + dp.getAddress().getHostAddress() + ":" + dp.getPort() + ":" + ex + "\n");
        }
    }

    /**
     * Empties only the log view.
     */
    private void ClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ClearActionPerformed
        jTextArea1.setText("");
    }//GEN-LAST:event_ClearActionPerformed

    /**
     * Tears down a session in a fixed order: clear the board, send RESET while the socket still
     * exists, reset the fields, then release the daemon, socket and timer. button_selected is the
     * toggle's final state, true when a new connection follows at once.
     */
    public void reset_all(boolean button_selected) {
        for (int r=0;r<3;r++)
            for (int c=0;c<3;c++)
                jTable1.setValueAt("",r,c);
        // 97 = RESET
        if ((state != IDLE) && (state != TTTClient.ENDED))
            send_packet(netip,(state == WAIT_SERVER_CONFIG) ? server_port : game_port,(short)97,0,0);
        // state becomes IDLE only after the RESET send, which uses the old state to choose between
        // server_port and game_port.
        state = IDLE;
        key = -1;
        game_port = -1;
        jTextLocalPort.setText("0");
        player = ' ';
        gstate = new CGameState();
        // stopRunning is called before the socket closes; both references are nulled so a later
        // reset_all skips them.
        if (daemon_udp != null) {
            daemon_udp.stopRunning();
            daemon_udp = null;
        }
        if (sock != null) {
            try {
                // Errors while closing or stopping are swallowed so the rest of the teardown still
                // runs.
                sock.close();
            } catch (Exception ex) {}
            sock = null;
        }
        if (timer != null) {
            try {
                timer.stop();
            } catch (Exception ex) {}
            timer = null;
        }                        
        jTable1.setBackground(Color.BLACK);
        set_status("IDLE",TTTClient.IDLE_COLOR);
        jToggleButtonConnect.setSelected(button_selected);
    }
        
    /**
     * Log and print String
     * @param s  message to print 
     */
    public synchronized void Log(String s) {
        // Synchronized on the frame, so each message is appended and printed before another
        // caller's starts; a failure is reported on standard error instead.
        try {
            jTextArea1.append(s);
            System.out.print(s);
        } catch (Exception e) { System.err.println("Error in Log: " + e + "\n"); }
    }
    
    /**
     * Set the status message/color
     */
    public void set_status(String text,Color col) {
        // Every status change goes through here; the text is a short label such as WAIT, PLAY or
        // WON.
        jTextStatus.setBackground(col);
        jTextStatus.setText(text);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
    
        try {
            // Nimbus is used if it is installed; otherwise the default look and feel stays, and
            // errors are only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(TTTClient.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(TTTClient.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(TTTClient.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(TTTClient.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        
        // Create and display the form                  
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built on the Swing event thread.
            public void run() {
                new TTTClient().setVisible(true);
            }
        });
    }
    
    // PRIVATE
    
    private DatagramSocket sock = null;
    /**
     * Created at connect, stopped and nulled by reset_all.
     */
    private Daemon_udp daemon_udp = null;
    
    /**
     * Server address from the IP field; PLAY and RESET packets go to it as well.
     */
    private InetAddress netip;
    /**
     * Destination of CONNECT and the only source port accepted for CONFIGURATION.
     */
    private int server_port;
    /**
     * Game port from CONFIGURATION; -1 when there is no session.
     */
    private int game_port;
    /**
     * Local symbol from CONFIGURATION, compared with the sender of each PLAYED and printed on Auto
     * moves; ' ' when idle.
     */
    private char player = ' ';    
    /**
     * Session key written into every outgoing PLAY and RESET and required on every incoming packet
     * except CONFIGURATION; -1 when idle.
     */
    private int key;
    /**
     * One-shot timeout timer; null when idle.
     */
    private Timer timer = null;
    /**
     * One of IDLE to ENDED; written by the Swing handlers and by handle_packet.
     */
    private int state = TTTClient.IDLE;
    
    /**
     * Local copy of the board, used for Auto picks, move checks and the end-of-game prediction;
     * reset_all replaces it.
     */
    private CGameState gstate;
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton Clear;
    /**
     * Checked at each TURN, so it can be switched during a game.
     */
    private javax.swing.JCheckBox jCheckAuto;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    /**
     * The board; cells are written only by PLAYED handling and cleared by reset_all.
     */
    private javax.swing.JTable jTable1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextIP;
    /**
     * Shows the bound local port, or 0 when idle.
     */
    private javax.swing.JTextField jTextLocalPort;
    private javax.swing.JTextField jTextPort;
    private javax.swing.JTextField jTextStatus;
    private javax.swing.JToggleButton jToggleButtonConnect;
    // End of variables declaration//GEN-END:variables
}
