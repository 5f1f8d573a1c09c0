import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: the intro, the first run's language and sound, the title, the main menu; a later start. */
public class StartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static int menuState(Phone p) throws Exception {
        return (Integer) p.get("GameMIDlet", "menuState");
    }

    @Test
    public void firstRunAsksLanguageAndSoundAndALaterStartKeepsThem() throws Exception {
        Phone p = new Phone(home.getRoot());
        Phone.until("the intro", 3000, () -> menuState(p) == 3);
        Phone.until("the language list", 5000, () -> (Boolean) p.get("GameMIDlet", "listBuilt"));
        assertEquals(2, ((String[]) p.stat("ResourceLoader", "loadLocaleNames")).length);
        // the first run is in landscape: right moves down the list
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        Phone.until("the sound question", 3000, () -> (Boolean) p.get("GameMIDlet", "subMenuBuilt"));
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        Phone.until("the title", 3000, () -> menuState(p) == 3);
        assertEquals(1, p.slot(3));
        assertFalse((Boolean) Phone.call(p.get("GameMIDlet", "soundManager"), "isEnabled"));
        p.key(Phone.FIRE);
        Phone.until("the main menu", 3000, () -> menuState(p) == -1 && (Integer) p.stat("Storage", "getLevel") == 0);
        assertEquals("Spielen", p.string(30));
        // Exit, the main menu's right soft key
        p.key(Phone.SOFT_RIGHT);
        Phone.until("the exit", 3000, () -> (Integer) p.stat("Storage", "getLevel") == 4);
        Thread.sleep(500);

        Phone again = new Phone(home.getRoot());
        Phone.until("the title", 5000, () -> menuState(again) == 3 && (Boolean) again.stat("MiniGolfCastles", "titleShown"));
        assertEquals(1, again.slot(2));
        assertEquals(1, again.slot(3));
        assertEquals("Spielen", again.string(30));
        again.key(Phone.FIRE);
        Phone.until("the main menu", 3000, () -> menuState(again) == -1);
        again.stop();
    }
}
