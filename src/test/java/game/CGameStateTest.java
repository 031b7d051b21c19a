/*
 * Checks CGameState's wins, ties, refused moves, random picks and validity on boards built by the
 * board helper, which plays moves in order and fails the test at once if any is refused.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CGameStateTest {

    /** Plays "row col" moves, alternating X and O */
    private static CGameState board(int... moves) {
        CGameState g = new CGameState();
        // Moves come as pairs, so index i is X when i%4 is 0: indices 0, 4 and 8 play X, and 2 and
        // 6 play O.
        for (int i=0;i<moves.length;i+=2)
            assertTrue(g.play((i % 4 == 0) ? 'X' : 'O', moves[i], moves[i+1]));
        return g;
    }

    @Test
    public void a_whole_line_wins_and_ends() {
        // row: X takes row 1; col: O fills column 0 while X holds (0,2),(1,2),(2,1); diag: X holds
        // (0,2),(1,1),(2,0), the anti-diagonal.
        CGameState row = board(1,0, 0,0, 1,1, 0,1, 1,2);
        CGameState col = board(0,2, 0,0, 1,2, 1,0, 2,1, 2,0);
        CGameState diag = board(0,2, 0,0, 1,1, 0,1, 2,0);
        assertEquals('X', row.check_winner());
        assertEquals('O', col.check_winner());
        assertEquals('X', diag.check_winner());
        assertTrue(row.check_game_ended() && col.check_game_ended() && diag.check_game_ended());
        assertFalse(board(1,0, 0,0, 1,1).check_game_ended());
    }

    @Test
    public void a_full_board_with_no_line_ends_tied() {
        // Five X and four O fill all nine cells with no line for either.
        CGameState g = board(0,0, 1,1, 0,2, 0,1, 2,1, 1,0, 1,2, 2,2, 2,0);
        assertTrue(g.check_game_ended());
        assertEquals(' ', g.check_winner());
    }

    @Test
    public void taken_or_outside_cells_are_refused() {
        CGameState g = board(1,1);
        assertFalse(g.play('O', 1, 1));
        assertFalse(g.play('O', 3, 0));
        assertFalse(g.play('O', 0, -1));
        // With (1,1) already X, these give X the main diagonal, which shows the refused plays left
        // the board unchanged.
        g.play('X', 0, 0);
        g.play('X', 2, 2);
        assertEquals('X', g.check_winner());
    }

    @Test
    public void random_pick_answers_only_free_cells() {
        // Seven moves leave only (2,0) and (2,2) free, which are 6 and 8 as row*3+col.
        CGameState g = board(0,0, 1,1, 0,2, 0,1, 2,1, 1,0, 1,2);
        for (int i=0;i<50;i++) {
            int pick = g.random_pick();
            assertTrue(pick == 6 || pick == 8);
        }
    }

    @Test
    public void a_mark_played_twice_ahead_or_a_third_mark_is_not_a_valid_game() {
        CGameState g = board(0,0, 1,1, 0,1);
        assertTrue(g.check_valid_game());
        // X,O,X is valid; one more X makes three X to one O, a gap of two.
        g.play('X', 2, 2);
        assertFalse(g.check_valid_game());
        CGameState alone = board(0,0);
        // Two X and no O also differ by two.
        alone.play('X', 0, 1);
        assertFalse(alone.check_valid_game());
        CGameState three = board(0,0, 1,1);
        // A third mark is refused whatever the counts.
        three.play('Z', 2, 2);
        assertFalse(three.check_valid_game());
    }
}
