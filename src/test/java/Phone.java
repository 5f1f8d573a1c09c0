import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * One start of the game's MIDlet in MicroEmulator's Headless runner, in a class loader of its own,
 * so each start begins with fresh statics, as a new start on a phone does. Record stores are files
 * under the given home, so a later start reads what an earlier one kept.
 */
final class Phone {
    static final int FIRE = 53, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check {
        boolean ok() throws Exception;
    }

    final ClassLoader loader;

    Phone(File home) throws Exception {
        // Set before the emulator starts, so its record-store files go under this home.
        System.setProperty("user.home", home.getPath());
        // The parent is the system loader's parent, so game, Bluetooth and emulator classes load
        // anew here. Each is found at the location it has on the test's own classpath.
        loader = new URLClassLoader(new URL[] { where("MiniGolfCastles"), where("javax.bluetooth.LocalDevice"),
                where("com.intel.bluetooth.emu.EmuServer"), where("org.microemu.app.Main") }, ClassLoader.getSystemClassLoader().getParent());
        // Lookups through the context class loader then find this start's classes, not the test's.
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] { "--usesystemclassloader", "--rms", "file", "MiniGolfCastles" });
        // main can return before the MIDlet exists.
        until("the MIDlet runs", 10000, () -> midlet() != null);
    }

    private static URL where(String name) throws Exception {
        return Class.forName(name).getProtectionDomain().getCodeSource().getLocation();
    }

    Object midlet() throws Exception {
        return stat("GameMIDlet", "getInstance");
    }

    Object display() throws Exception {
        return api("org.microemu.MIDletAccess", "getDisplayAccess").invoke(stat("org.microemu.MIDletBridge", "getMIDletAccess"));
    }

    void press(int code) throws Exception {
        api("org.microemu.DisplayAccess", "keyPressed", int.class).invoke(display(), code);
        // The pauses let the MIDlet's thread handle each press and release before the next key.
        Thread.sleep(80);
    }

    void release(int code) throws Exception {
        api("org.microemu.DisplayAccess", "keyReleased", int.class).invoke(display(), code);
        Thread.sleep(120);
    }

    void key(int code) throws Exception {
        press(code);
        release(code);
    }

    /** The MIDlet as the host pauses and resumes it. */
    void host(String call) throws Exception {
        api("org.microemu.MIDletAccess", call).invoke(stat("org.microemu.MIDletBridge", "getMIDletAccess"));
        Thread.sleep(200);
    }

    private Method api(String cls, String name, Class<?>... types) throws Exception {
        return loader.loadClass(cls).getMethod(name, types);
    }

    /** A static method, or a method of the running MIDlet. */
    Object stat(String cls, String name, Object... args) throws Exception {
        Method m = method(loader.loadClass(cls), name, args.length);
        // A non-static method is called on the running MIDlet instance.
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : midlet(), args);
    }

    /** A method of one of the game's objects. */
    static Object call(Object target, String name, Object... args) throws Exception {
        return method(target.getClass(), name, args.length).invoke(target, args);
    }

    /**
     * Matches on name and argument count only. The subclass's methods are searched before its
     * superclasses', and the first match wins.
     */
    private static Method method(Class<?> c, String name, int count) throws Exception {
        for (Method m : methods(c))
            if (m.getName().equals(name) && m.getParameterTypes().length == count) {
                m.setAccessible(true);
                return m;
            }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    private static Method[] methods(Class<?> c) {
        // Declared methods at every level, so private ones of superclasses are found too.
        return c.getSuperclass() == null ? c.getDeclaredMethods() : concat(c.getDeclaredMethods(), methods(c.getSuperclass()));
    }

    private static Method[] concat(Method[] a, Method[] b) {
        Method[] all = new Method[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private Field field(String cls, String name) throws Exception {
        // Walks up to Object, so inherited fields resolve as well.
        for (Class<?> c = loader.loadClass(cls); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        throw new NoSuchFieldException(cls + "." + name);
    }

    /** A field of one of the game's objects. */
    static Object field(Object target, String name) throws Exception {
        // Only the target's own class is searched, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A static field, or a field of the running MIDlet. */
    Object get(String cls, String name) throws Exception {
        Field f = field(cls, name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : midlet());
    }

    void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls, name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : midlet(), value);
    }

    int slot(int n) throws Exception {
        return (Integer) stat("Storage", "getIntSlot", n);
    }

    String string(int id) throws Exception {
        return (String) stat("ResourceLoader", "getString", id);
    }

    int menuState() throws Exception {
        return (Integer) get("GameMIDlet", "menuState");
    }

    /** Answers a first run's questions with the defaults, then leaves the title for the main menu. */
    void toMainMenu() throws Exception {
        // A first run has no settings and asks for language, then sound. FIRE takes the
        // highlighted default each time.
        if (!(Boolean) get("GameMIDlet", "hasSettings")) {
            until("the language list", 5000, () -> (Boolean) get("GameMIDlet", "listBuilt"));
            key(FIRE);
            until("the sound question", 3000, () -> (Boolean) get("GameMIDlet", "subMenuBuilt"));
            key(FIRE);
        }
        until("the title", 5000, () -> menuState() == 3 && (Boolean) stat("MiniGolfCastles", "titleShown"));
        key(FIRE);
        // The main menu is menu state -1, level 0, with its screen built.
        until("the main menu", 3000, () -> menuState() == -1 && (Integer) stat("Storage", "getLevel") == 0
                && !(Boolean) get("MenuScreen", "needsInit"));
    }

    /** A fixed shot: FIRE held, the aim and the power set (its swing stopped), then FIRE let go. */
    void shot(int aim, int power) throws Exception {
        // the menu's last FIRE lets go in the scene: the first aiming frame drops that release
        until("aiming", 15000, () -> (Integer) stat("MiniGolfCastles", "getGameState") == 3
                && (Integer) stat("MiniGolfCastles", "getGameSubState") == 0 && !(Boolean) get("MiniGolfCastles", "fireReleased"));
        // Counted before the press, so the wait below needs exactly one more stroke.
        int before = (Integer) get("MiniGolfCastles", "strokes");
        press(FIRE);
        // Aim and power are set only once charging has begun. powerStep 0 stops the swing so the
        // power set here stays.
        until("charging", 3000, () -> (Boolean) get("MiniGolfCastles", "charging"));
        set("MiniGolfCastles", "aim", aim);
        set("MiniGolfCastles", "powerStep", 0);
        set("MiniGolfCastles", "power", power);
        release(FIRE);
        until("the stroke", 3000, () -> (Integer) get("MiniGolfCastles", "strokes") == before + 1);
        Thread.sleep(100);
    }

    static void until(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A check that already holds returns at once. A failing one polls every 50 ms until the
        // deadline passes.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(50);
        }
    }

    /** The MIDlet ends as the host ends it. */
    void stop() throws Exception {
        // Passes true, so the MIDlet cannot refuse to end.
        api("org.microemu.MIDletAccess", "destroyApp", boolean.class).invoke(stat("org.microemu.MIDletBridge", "getMIDletAccess"), true);
    }
}
