/*
 * Canvas-side contract the game MIDlet drives, with command, key and size methods plus activity,
 * MIDlet link and orientation setters.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface Display2 {

	public void setMidlet(GameMIDlet midlet);
	public void setActive(boolean active);

	// J2ME Symmetric Methods
	public void addCommand(Command cmd, Image image);
	public void removeCommand(Command cmd);
	public int getGameAction(int keyCode);
	public int getHeight();
	public int getWidth();

	public void setLandscape(boolean landscape);
}
