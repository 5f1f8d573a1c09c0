/*
 * Plays courses through the MIDlet with the Phone helper. playCourse starts a fresh MIDlet on the
 * given home, passes the first run to the main menu, picks a course and the golfer, and returns a
 * phone that is ready to aim. Each test then fires fixed shots with Phone.shot, which sets aim and
 * power directly, so the ball's path is the same on every run. The tests check the state the game
 * reaches afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A course played through the MIDlet, and the rules the play rests on. */
public class PlayTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The course number counts from 1, so course 1 sends no RIGHT and course 3 sends two; shot
     * waits for the aiming state itself.
     */
    private static Phone playCourse(java.io.File home, int course) throws Exception {
        Phone p = new Phone(home);
        p.toMainMenu();
        // Storage state 2, the course list, is the screen the main menu's first item opens.
        p.key(Phone.FIRE);
        Phone.until("the course list", 3000, () -> (Integer) p.stat("Storage", "getState") == 2);
        // in landscape right moves down the list
        for (int i = 1; i < course; i++)
            p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        Phone.until("the golfer choice", 5000, () -> (Boolean) p.get("MiniGolfCastles", "preloaded"));
        // A second FIRE takes the golfer choice, which appears only once the scene has preloaded.
        p.key(Phone.FIRE);
        return p;
    }

    @Test
    public void aWholeCourseOfFixedShotsEndsInItsHighScoreTable() throws Exception {
        Phone p = playCourse(home.getRoot(), 1);
        p.shot(256, 75);
        // The first shot holes out on hole 1; strokes count over the whole course, three in all.
        Phone.until("the second hole", 8000, () -> (Integer) p.get("MiniGolfCastles", "holeIndex") == 1);
        p.shot(256, 63);
        p.shot(0, 70);
        Phone.until("the course end", 8000, () -> (Boolean) p.stat("MiniGolfCastles", "isFinished"));
        assertEquals(3, p.get("MiniGolfCastles", "strokes"));
        // par 2 and 3: (2 * 5 - 3) * 100
        assertEquals(700, p.get("MiniGolfCastles", "score"));
        p.key(Phone.FIRE);
        Phone.until("the high scores", 3000, () -> (Integer) p.stat("Storage", "getLevel") == 2);
        // The Java literal holds a backslash followed by n, not a newline, so the menu text must
        // contain those two characters.
        Phone.until("its table with the rank", 3000, () -> String.valueOf(p.get("MenuView", "text")).startsWith("You ranked 1!\\n1.  700"));
        p.stop();
    }

    @Test
    public void aCannonThrowsTheBallOverTheGap() throws Exception {
        Phone p = playCourse(home.getRoot(), 3);
        p.shot(256, 60);
        Phone.until("the flight", 4000, () -> (Integer) p.stat("MiniGolfCastles", "getGameSubState") == 2);
        Phone.until("the landing", 4000, () -> (Integer) p.stat("MiniGolfCastles", "getGameSubState") == 0);
        // landed in the cannon's landing cell (3, 6), beyond the gap
        assertEquals(3, (int) (float) (Float) p.get("MiniGolfCastles", "ballX") >> 10);
        assertEquals(6, (int) (float) (Float) p.get("MiniGolfCastles", "ballY") >> 10);
        p.stop();
    }
}
