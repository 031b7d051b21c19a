package game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Tic Tac Toe 3x3 board
 */
public class CGameState {

    /** Empty cell mark */
    private static final char EMPTY = ' ';

    /**
     * Creates an empty board
     */
    public CGameState() {
        for (int r=0;r<3;r++)
            for (int c=0;c<3;c++)
                board[r][c] = EMPTY;
    }

    /**
     * Set the local player's mark
     */
    public void set_local(char player) {
        local = player;
    }

    /**
     * Put a mark on a free cell
     * @return true on success, or false for a taken cell or one outside the board
     */
    public boolean play(char player, int row, int col) {
        if ((row < 0) || (row > 2) || (col < 0) || (col > 2) || (board[row][col] != EMPTY))
            return false;
        board[row][col] = player;
        return true;
    }

    /**
     * @return a random free cell, as row*3+col, or -1 when the board is full
     */
    public int random_pick() {
        List<Integer> free = free_cells();
        return free.isEmpty() ? -1 : free.get(random.nextInt(free.size()));
    }

    /**
     * @return false when the board cannot come from one game: more than two marks,
     *   or two marks whose counts differ by more than one
     */
    public boolean check_valid_game() {
        char[] marks = {EMPTY, EMPTY};
        int[] count = {0, 0};
        for (int i=0;i<9;i++) {
            char m = board[i / 3][i % 3];
            if (m == EMPTY)
                continue;
            int k = (marks[0] == EMPTY || marks[0] == m) ? 0 : (marks[1] == EMPTY || marks[1] == m) ? 1 : -1;
            if (k < 0)
                return false;
            marks[k] = m;
            count[k]++;
        }
        return Math.abs(count[0] - count[1]) <= 1;
    }

    /**
     * @return true when a mark holds a whole line, or the board is full
     */
    public boolean check_game_ended() {
        return (check_winner() != EMPTY) || free_cells().isEmpty();
    }

    /**
     * @return the mark holding a whole row, column or diagonal, or ' '
     */
    public char check_winner() {
        for (int i=0;i<3;i++) {
            if (line(board[i][0], board[i][1], board[i][2]))
                return board[i][0];
            if (line(board[0][i], board[1][i], board[2][i]))
                return board[0][i];
        }
        if (line(board[0][0], board[1][1], board[2][2]) || line(board[0][2], board[1][1], board[2][0]))
            return board[1][1];
        return EMPTY;
    }

    /** The free cells, as row*3+col */
    private List<Integer> free_cells() {
        List<Integer> free = new ArrayList<>();
        for (int i=0;i<9;i++)
            if (board[i / 3][i % 3] == EMPTY)
                free.add(i);
        return free;
    }

    private static boolean line(char a, char b, char c) {
        return (a != EMPTY) && (a == b) && (b == c);
    }

    // PRIVATE

    private final char[][] board = new char[3][3];
    private char local = EMPTY;
    private final Random random = new Random();
}
