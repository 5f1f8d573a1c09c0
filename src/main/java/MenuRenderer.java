/*
 * Vibrates the device through the MIDlet's Display for the given duration, but only while enabled,
 * which starts as true.
 */
import javax.microedition.lcdui.Display;

public final class MenuRenderer {
    private boolean enabled;

    public MenuRenderer() {
        this.enabled = true;
    }

    public final void vibrate(final int duration) {
        if (this.enabled) {
            Display.getDisplay(GameMIDlet.getInstance()).vibrate(duration);
        }
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
