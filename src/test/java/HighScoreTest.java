/*
 * Feeds the first course's table through submitScore and checks the rank it returns and the rows
 * it keeps. It then walks the main menu into the course list and a table and back out. Next it
 * begins the name-entry page with two reflected Commands. Finally it reopens the folder in a
 * second Phone to check that the table survived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A course's table keeps the best ten, is shown from the menu and is kept across starts. */
public class HighScoreTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Submits one score to table 0 and returns its 1-based rank, or 11 when it does not place.
     */
    private static int submit(Object table, int score) throws Exception {
        return (Integer) Phone.call(table, "submitScore", 0, new int[] { score });
    }

    /**
     * Indexed as table, row, column; row 0 is the best and column 0 the score.
     */
    private static int row(Object table, int row) throws Exception {
        return ((int[][][]) Phone.field(table, "scores"))[0][row][0];
    }

    @Test
    public void betterScoresMoveLowerOnesDownATieWithTenthStaysOutAndTheTableIsKept() throws Exception {
        Phone p = new Phone(home.getRoot());
        p.toMainMenu();
        Object table = p.get("GameMIDlet", "highScoreScreen");
        assertEquals(1, submit(table, 500));
        assertEquals(2, submit(table, 300));
        assertEquals(1, submit(table, 700));
        // After 700 took rank 1, the earlier 500 and 300 moved down one row each.
        assertEquals(500, row(table, 1));
        assertEquals(300, row(table, 2));
        // Equal scores rank below those already kept, so the seven 100s take ranks 4 to 10 and
        // fill the table.
        for (int i = 4; i <= 10; i++)
            assertEquals(i, submit(table, 100));
        // A further 100 ties the tenth, and 50 is below it, so neither places and the tenth row
        // stays 100.
        assertEquals(11, submit(table, 100));
        assertEquals(11, submit(table, 50));
        assertEquals(100, row(table, 9));

        // High scores from the main menu: the course list, a table, back to the list and the menu
        p.key(Phone.RIGHT);
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        Phone.until("the course list", 3000, () -> (Integer) Phone.field(table, "lastState") == 5);
        // Three entries, one per course, as TABLES in MiniGolfCastles has three rows.
        assertEquals(3, p.get("MenuView", "used"));
        assertEquals("Castle Green", ((String[]) p.get("MenuView", "labels"))[0]);
        p.key(Phone.FIRE);
        Phone.until("the first table", 3000, () -> (Integer) Phone.field(table, "lastState") == 2);
        // Rows are listed best first with their rank.
        assertTrue(String.valueOf(p.get("MenuView", "text")).startsWith("1.  700\\n2.  500\\n3.  300\\n4.  100"));
        p.key(Phone.SOFT_RIGHT);
        Phone.until("the list again", 3000, () -> (Integer) Phone.field(table, "lastState") == 5);
        p.key(Phone.SOFT_RIGHT);
        Phone.until("the main menu", 3000, () -> (Integer) p.stat("Storage", "getLevel") == 0 && (Integer) p.stat("Storage", "getState") == 1);
        // the name entry's page (mode 3), as the table begins it: with no name typed, Back shows
        Class<?> command = p.loader.loadClass("javax.microedition.lcdui.Command");
        Object[] commands = (Object[]) Array.newInstance(command, 2);
        commands[0] = command.getConstructor(String.class, int.class, int.class).newInstance("OK", 4, 1);
        commands[1] = command.getConstructor(String.class, int.class, int.class).newInstance("Back", 2, 1);
        Phone.call(p.get("GameMIDlet", "menuScreen"), "begin", 3, 0, commands);
        assertSame(commands[1], Phone.field(p.get("GameMIDlet", "canvas"), "rightCommand"));
        p.stop();

        Phone again = new Phone(home.getRoot());
        Object kept = again.get("GameMIDlet", "highScoreScreen");
        // The best and the tenth rows come back unchanged from the same folder.
        assertEquals(700, row(kept, 0));
        assertEquals(100, row(kept, 9));
        again.stop();
    }
}
