/*
 * Drives one Phone through the main menu, the course list and the golfer choice, picks golfer 1,
 * and plays a shot. It pauses and resumes the host mid-roll, then leaves through two Back presses.
 * A second Phone on the same temporary folder checks that the choice was stored. The helpers read
 * private fields and static methods by class and member name through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The golfer chosen is played and kept across starts; a pause freezes a roll. */
public class GolferPauseTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static float ball(Phone p) throws Exception {
        return (Float) p.get("MiniGolfCastles", "ballY");
    }

    private static boolean music(Phone p) throws Exception {
        return (Boolean) Phone.field(p.get("GameMIDlet", "soundManager"), "playing");
    }

    @Test
    public void theChosenGolferPlaysAndIsKeptAndAPauseFreezesTheRoll() throws Exception {
        Phone p = new Phone(home.getRoot());
        p.toMainMenu();
        p.key(Phone.FIRE);
        Phone.until("the course list", 3000, () -> (Integer) p.stat("Storage", "getState") == 2);
        p.key(Phone.FIRE);
        Phone.until("the golfer choice", 5000, () -> (Boolean) p.get("MiniGolfCastles", "preloaded"));
        // in landscape up is the screen's right
        p.key(Phone.UP);
        // The UP key reaches the choice as RIGHT, so the figure goes from 0 to (0 + 1) % 4 = 1.
        assertEquals(1, p.get("Profile", "selectedFigure"));
        p.key(Phone.FIRE);
        Phone.until("the hole", 5000, () -> (Integer) p.stat("MiniGolfCastles", "getGameState") == 3);
        // Golfer 1 is figure 70 + 1 = 71, and the stage's body must be that very item.
        assertSame(p.stat("Actor3D", "findItem", 71), Phone.field(p.get("StageView", "stage"), "avatarBody"));

        // The aim starts at 256 in loadHole, a quarter of the 1024-step circle, where cos is 0.
        // The shot therefore moves only ballY, which is why ball() reads that field.
        p.shot(256, 40);
        Phone.until("the roll", 2000, () -> (Integer) p.stat("MiniGolfCastles", "getGameSubState") == 1);
        assertTrue(music(p));
        p.host("pauseApp");
        float y = ball(p);
        Thread.sleep(500);
        // The tolerance is 0: no frame may move the ball while paused.
        assertEquals(y, ball(p), 0);
        assertFalse(music(p));
        p.host("startApp");
        Phone.until("the roll goes on", 2000, () -> ball(p) != y);
        assertTrue(music(p));
        // A count of exactly one shows that the resume did not play the shot again.
        assertEquals(1, p.get("MiniGolfCastles", "strokes"));

        p.key(Phone.SOFT_RIGHT);
        Phone.until("the main menu", 3000, () -> (Integer) p.stat("Storage", "getLevel") == 0 && (Integer) p.stat("Storage", "getState") == 1);
        p.key(Phone.SOFT_RIGHT);
        Phone.until("the exit", 3000, () -> (Integer) p.stat("Storage", "getLevel") == 4);
        Thread.sleep(500);

        // Nothing but the folder is shared, so the value must come back from the stored profile
        // record.
        Phone again = new Phone(home.getRoot());
        assertEquals(1, again.get("Profile", "selectedFigure"));
        again.stop();
    }
}
