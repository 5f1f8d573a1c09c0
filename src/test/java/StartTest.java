/*
 * Starts the MIDlet for a first run, answers the language and sound questions, leaves through
 * Exit, then starts a second Phone on the same home to check that the choices were kept. The
 * second test loads ResourceLoader in a class loader of its own whose streams return at most 7
 * bytes a read. It compares the bytes that copy reads with the bytes read by the test's own copy
 * through ordinary streams.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The intro, the first run's language and sound, the title, the main menu; a later start; whole resources. */
public class StartTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private static int menuState(Phone p) throws Exception {
        return (Integer) p.get("GameMIDlet", "menuState");
    }

    @Test
    public void firstRunAsksLanguageAndSoundAndALaterStartKeepsThem() throws Exception {
        Phone p = new Phone(home.getRoot());
        // menuState 3 covers both the intro and the title, so the later start also needs
        // titleShown to tell them apart.
        Phone.until("the intro", 3000, () -> menuState(p) == 3);
        Phone.until("the language list", 5000, () -> (Boolean) p.get("GameMIDlet", "listBuilt"));
        // There are two locales, so one RIGHT from the first entry selects the second, whose
        // string 30 reads "Spielen".
        assertEquals(2, ((String[]) p.stat("ResourceLoader", "loadLocaleNames")).length);
        // the first run is in landscape: right moves down the list
        p.key(Phone.RIGHT);
        p.key(Phone.FIRE);
        Phone.until("the sound question", 3000, () -> (Boolean) p.get("GameMIDlet", "subMenuBuilt"));
        // RIGHT then FIRE on the sound question turns sound off: slot 3 becomes 1 and the sound
        // manager is disabled.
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
        // Gives the first start time to finish its exit before a new start opens the same record
        // store files.
        Thread.sleep(500);

        // A new Phone has its own class loader and fresh statics, so only the stored files carry
        // the choices over; no first-run questions appear.
        Phone again = new Phone(home.getRoot());
        Phone.until("the title", 5000, () -> menuState(again) == 3 && (Boolean) again.stat("MiniGolfCastles", "titleShown"));
        assertEquals(1, again.slot(2));
        assertEquals(1, again.slot(3));
        assertEquals("Spielen", again.string(30));
        again.key(Phone.FIRE);
        Phone.until("the main menu", 3000, () -> menuState(again) == -1);
        again.stop();
    }

    @Test
    public void aResourceReadsWholeFromAStreamThatGivesAFewBytesARead() throws Exception {
        // the game's classes in a loader whose resource streams give at most 7 bytes a read, as a jar's may
        ClassLoader phone = new URLClassLoader(new URL[] { ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation(),
                Image.class.getProtectionDomain().getCodeSource().getLocation() }, ClassLoader.getSystemClassLoader().getParent()) {
            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                return in == null ? null : new FilterInputStream(in) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each bulk read returns at most 7 bytes, so a reader that does not loop
                        // until its buffer is full gets a short or shifted resource.
                        return super.read(b, off, Math.min(len, 7));
                    }
                };
            }
        };
        Class<?> loader = phone.loadClass("ResourceLoader");
        loader.getMethod("init").invoke(null);
        // The test's own ResourceLoader reads through ordinary streams and gives the expected
        // bytes.
        ResourceLoader.init();
        // course 1, then course 2 read on from the same stream
        for (int course = 10; course <= 11; course++)
            assertArrayEquals(ResourceLoader.readBytes(course), (byte[]) loader.getMethod("readBytes", int.class).invoke(null, course));
    }
}
