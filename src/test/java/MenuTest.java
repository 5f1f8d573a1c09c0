import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Every menu screen opens and goes back; the settings act at once and are kept. */
public class MenuTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Waits for the storage state and for the screen to be built, so the next key acts on that
     * screen rather than on the one before.
     */
    private static void screen(Phone p, int state) throws Exception {
        Phone.until("screen " + state, 3000, () -> (Integer) p.stat("Storage", "getState") == state
                && !(Boolean) p.get("MenuScreen", "needsInit"));
    }

    /** Moves the cursor to an item with the keys that scroll in this orientation, then selects it. */
    private static void choose(Phone p, int item) throws Exception {
        // Read once: moving the cursor does not change the orientation, so the same pair of keys
        // serves the whole walk.
        boolean portrait = (Boolean) p.get("GameMIDlet", "reverseNavigation");
        while ((Integer) p.get("Storage", "cursor") != item)
            p.key((Integer) p.get("Storage", "cursor") < item ? (portrait ? Phone.DOWN : Phone.RIGHT) : (portrait ? Phone.UP : Phone.LEFT));
        p.key(Phone.FIRE);
    }

    /**
     * True only while sound is enabled and the player is actually playing.
     */
    private static boolean music(Phone p) throws Exception {
        Object player = p.get("GameMIDlet", "soundManager");
        return (Boolean) Phone.call(player, "isEnabled") && (Boolean) Phone.field(player, "playing");
    }

    @Test
    public void everyScreenOpensAndGoesBackAndTheSettingsActAtOnceAndAreKept() throws Exception {
        Phone p = new Phone(home.getRoot());
        p.toMainMenu();
        assertTrue(music(p));
        // Pairs of {main-menu item, state it opens}. Each is left with the right soft key and must
        // return to state 1.
        int[][] opens = { { 0, 2 }, { 1, 3 }, { 5, 5 } };
        for (int[] o : opens) {
            choose(p, o[0]);
            screen(p, o[1]);
            p.key(Phone.SOFT_RIGHT);
            screen(p, 1);
        }
        // Help scrolls its text, and 5 leaves it
        choose(p, 4);
        screen(p, 4);
        p.key(Phone.RIGHT);
        assertEquals(1, p.get("MenuView", "first"));
        p.key(Phone.FIRE);
        screen(p, 1);

        choose(p, 3);
        screen(p, 19);
        // up cycles a value in landscape: sound off stops the music, on plays it again
        p.key(Phone.UP);
        Phone.until("sound off", 2000, () -> !music(p));
        // Slot 3 holds 1 while sound is off.
        assertEquals(1, p.slot(3));
        p.key(Phone.UP);
        Phone.until("sound on", 2000, () -> music(p));
        p.key(Phone.RIGHT);
        p.key(Phone.UP);
        Phone.until("vibration off", 2000, () -> !(Boolean) Phone.field(p.get("GameMIDlet", "vibrator"), "enabled"));
        // the screen value turns the menus to portrait and reopens the settings on the same item
        p.key(Phone.RIGHT);
        p.key(Phone.UP);
        screen(p, 19);
        Phone.until("portrait", 2000, () -> (Integer) p.get("GameMIDlet", "screenWidth") < (Integer) p.get("GameMIDlet", "screenHeight"));
        // The reopened settings keep the cursor on item 2, the screen value just changed.
        assertEquals(2, p.get("Storage", "cursor"));
        choose(p, 3);
        screen(p, 20);
        choose(p, 1);
        screen(p, 19);
        // String 37 reads "Ton" only in German, so the language applies at once, without a
        // restart.
        Phone.until("German at once", 2000, () -> "Ton".equals(p.string(37)));
        p.key(Phone.SOFT_RIGHT);
        screen(p, 1);
        choose(p, 6);
        Phone.until("the exit", 3000, () -> (Integer) p.stat("Storage", "getLevel") == 4);
        // Gives the exit time to end before a second start reads the same home.
        Thread.sleep(500);

        // A fresh start in the same home, so every value read here is one the first start kept.
        Phone again = new Phone(home.getRoot());
        again.toMainMenu();
        assertEquals(0, again.slot(3));
        assertEquals(1, again.slot(0));
        assertEquals(1, again.slot(2));
        assertEquals(0, again.slot(14));
        assertFalse((Boolean) Phone.field(again.get("GameMIDlet", "vibrator"), "enabled"));
        assertTrue((Integer) again.get("GameMIDlet", "screenWidth") < (Integer) again.get("GameMIDlet", "screenHeight"));
        again.stop();
    }
}
