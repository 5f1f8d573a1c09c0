import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks the game loop gives the current scene: onStart once when it becomes current, then each
 * frame onTransition (where it may hand over to another scene), onUpdate and render; keys and
 * commands as they come.
 */
public interface Scene {
	void onTransition();
	void onStart();
	void onUpdate(int frameTime, int totalTime);
	void render(Graphics g);
	void onKeyPressed(int keyCode, int gameAction);
	void onKeyReleased(int keyCode, int gameAction);
	void onCommand(Command cmd);
}
