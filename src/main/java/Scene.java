import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a screen receives for lifecycle, layout, drawing, pointer input and commands.
 */
public interface Scene {
	void onEnter();
	void onExit();
	void onResize(int width, int height);
	void render(Graphics g);
	void onDrag(int x, int y);
	void onRelease(int x, int y);
	void onCommand(Command cmd);
}
