package game;

/**
 * Tic Tac Toe protocol names, for the log
 */
public class TTTConfig {

    /**
     * Message name of a message type
     * @param type - message type
     * @return the name, or one that shows the number when unknown
     */
    public static String type_str(short type) {
        switch (type) {
            case 99: return "CONNECT";
            case 98: return "CONFIGURATION";
            case 97: return "RESET";
            case 20: return "PLAY";
            case 10: return "TURN";
            case 11: return "PLAYED";
            case 90: return "END";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    /**
     * Outcome name of an END message
     * @param outcome - 1 won, 2 lost, 3 tied
     * @return the name, or one that shows the number when invalid
     */
    public static String end_result_str(int outcome) {
        switch (outcome) {
            case 1: return "won";
            case 2: return "lost";
            case 3: return "tied";
            default: return "invalid(" + outcome + ")";
        }
    }
}
