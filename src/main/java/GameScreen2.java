/*
 * Full-screen canvas that hands painting, keys, visibility and commands to a `GameMIDlet`. Each
 * paint has the midlet draw into an off-screen image sized to the logical width and height, adds
 * soft-key labels, then copies the image to the screen, turned 270 degrees in landscape. In
 * landscape, `getWidth` and `getHeight` swap the physical sizes. Commands fill one left and one
 * right slot chosen by command type, and soft-key codes fire them. `setActive` and the
 * `pendingShow` flag make the `showNotify` that follows `setCurrent` skip resume, and `suspended`
 * keeps `hideNotify` from pausing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen2 extends GameCanvas implements Display2, CommandListener {
	protected GameMIDlet midlet;
	private boolean pendingShow;
	private boolean suspended;
	private boolean landscape;
	private Command leftCommand;
	private Command rightCommand;
	private Image leftIcon;
	private Image rightIcon;
	private Font font;
	private Graphics backBuffer;
	private Image frameBuffer;

	public GameScreen2() {
		// Passing false keeps key events flowing to `keyPressed` and the other key callbacks.
		super(false);
		setFullScreenMode(true);
		this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public final void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public final void setLandscape(boolean landscape) {
		if (landscape) {
			this.landscape = true;
			// The logical screen is the physical one turned, so width and height swap; the choice
			// is also stored as 1 or 0 in int slot 14.
			GameMIDlet.screenHeight = super.getWidth();
			GameMIDlet.screenWidth = super.getHeight();
			GameMIDlet.reverseNavigation = false;
			Storage.setIntSlot(14, 1);
		} else {
			this.landscape = false;
			GameMIDlet.screenHeight = super.getHeight();
			GameMIDlet.screenWidth = super.getWidth();
			GameMIDlet.reverseNavigation = true;
			Storage.setIntSlot(14, 0);
		}
		// Dropping the buffer makes the next paint allocate one with the new logical dimensions.
		this.frameBuffer = null;
	}

	@Override
	public final void paint(Graphics gc) {
		// Any `Throwable` while painting is swallowed, so a failing frame does not propagate to
		// the platform.
		try {
			// `getWidth` and `getHeight` here are the overridden logical sizes, so the buffer
			// matches the frame the midlet draws.
			if (frameBuffer == null) {
				gc.setClip(0, 0, getWidth(), getHeight());
				frameBuffer = Image.createImage(getWidth(), getHeight());
				backBuffer = frameBuffer.getGraphics();
			}
			backBuffer.setClip(0, 0, getWidth(), getHeight());
			midlet.paintFrame(backBuffer);
			drawSoftKeys(backBuffer);
			if (landscape) {
				// The logical frame turns by 270 degrees onto the physical screen.
				gc.drawRegion(frameBuffer, 0, 0, getWidth(), getHeight(), Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				gc.drawRegion(frameBuffer, 0, 0, getWidth(), getHeight(), Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Throwable t) {
		}
	  }

	@Override
	protected final void keyPressed(int code) {
	  try {
		int gameAction = 0;
		try {
		  // `getGameAction` may throw for unmapped codes; `gameAction` then stays 0 and the key
		  // takes the plain path.
		  gameAction = getGameAction(code);
		} catch (Exception ex) {
		}
		// Code -6, or -14 when the level is not 1, acts as the left soft key; with no left command
		// and `menuState` 3 it is treated as a 5 press.
		if (code == -6 || (code == -14 && Storage.getLevel() != 1)) {
		  if (leftCommand != null) {
			midlet.handleCommand(leftCommand);
		  } else if (midlet.menuState == 3) {
			midlet.handleKeyPress(KEY_NUM5);
		  }
		} else if (code == -7 || (code == -13 && Storage.getLevel() != 1)) {
		  if (rightCommand != null) {
			midlet.handleCommand(rightCommand);
		  }
		} else if (gameAction == FIRE && code != KEY_NUM5) {
		  if (leftCommand != null) {
			midlet.handleCommand(leftCommand);
		  } else {
			midlet.handleKeyPress(code);
		  }
		} else {
		  midlet.handleKeyPress(code);
		}
	  } catch (Throwable t) {
	  }
	}

	@Override
	protected final void keyRepeated(int code) {
	  try {
		// Repeats of code -6 are ignored; others are forwarded to handleKeyRepeat.
		if (code == -6) {
		  return;
		}
		midlet.handleKeyRepeat(code);
	  } catch (Throwable t) {
	  }
	}

	@Override
	protected final void keyReleased(int code) {
	  try {
		if (code == -6) {
		  return;
		}
		// Code -11 sends back with the right command's type, or BACK when there is no right
		// command.
		if (code == -11 && rightCommand != null) {
		  midlet.handleBack(rightCommand.getCommandType());
		} else if (code == -11) {
		  midlet.handleBack(Command.BACK);
		} else {
		  midlet.handleKeyRelease(code);
		}
	  } catch (Throwable t) {
	  }
	}

	@Override
	protected final void hideNotify() {
	  try {
		// `suspended` is set by `setActive(false)`, so hiding after deactivation does not pause
		// again.
		if (!suspended) {
		  midlet.pauseApp();
		}
	  } catch (Throwable t) {
	  }
	}

	@Override
	protected final void showNotify() {
	  try {
		// Consumes the `showNotify` caused by `setActive(true)`'s `setCurrent`, so only later
		// re-shows call resume.
		if (pendingShow) {
		  pendingShow = false;
		  return;
		}
		midlet.resume();
	  } catch (Throwable t) {
	  }
	}

	@Override
	public final void setActive(boolean active) {
	  if (active) {
		suspended = false;
		pendingShow = true;
		Display.getDisplay(midlet).setCurrent(this);
	  } else {
		suspended = true;
	  }
	}

	@Override
	public final void addCommand(Command cmd, Image icon) {
	  // A new command replaces the one in its slot. `BACK` and `EXIT` show image resource 13
	  // instead of the given icon, and other types are ignored.
	  switch (cmd.getCommandType()) {
	  case Command.SCREEN:
	  case Command.OK:
	  case Command.HELP:
	  case Command.ITEM:
		leftCommand = cmd;
		leftIcon = icon;
		break;
	  case Command.BACK:
	  case Command.EXIT:
		rightCommand = cmd;
		rightIcon = ResourceLoader.createImage(13);
		break;
	  case Command.CANCEL:
	  case Command.STOP:
		rightCommand = cmd;
		rightIcon = icon;
		break;
	  }
	}

	@Override
	public final void removeCommand(Command cmd) {
	  // Clears the slot by type alone, even if `cmd` is not the command held there.
	  switch (cmd.getCommandType()) {
	  case Command.SCREEN:
	  case Command.OK:
	  case Command.HELP:
	  case Command.ITEM:
		leftCommand = null;
		leftIcon = null;
		break;
	  case Command.BACK:
	  case Command.CANCEL:
	  case Command.STOP:
	  case Command.EXIT:
		rightCommand = null;
		rightIcon = null;
		break;
	  }
	}

	@Override
	public final int getWidth() {
	  if (landscape) {
		return super.getHeight();
	  }
	  return super.getWidth();
	}

	@Override
	public final int getHeight() {
	  if (landscape) {
		return super.getWidth();
	  }
	  return super.getHeight();
	}

	private void drawSoftKeys(Graphics g) {
	  // The clip is a bottom strip of font height plus 6 pixels, e.g. with a 12-pixel font it
	  // starts at `screenHeight` minus 18.
	  int y = GameMIDlet.screenHeight - 2;
	  g.setClip(0, GameMIDlet.screenHeight - (font.getHeight() + 2 + 4), GameMIDlet.screenWidth, font.getHeight() + 2 + 4);
	  g.setFont(font);
	  // In landscape the left command is not drawn, and the right icon moves to the left corner.
	  if (leftCommand != null && !landscape) {
		if (leftIcon != null) {
		  g.drawImage(leftIcon, 2, y, Graphics.BOTTOM | Graphics.LEFT);
		} else {
		  int x = 0;
		  int adjY = y - 1;
		  // Four black copies offset by one pixel, then white on top, give the label a dark
		  // outline.
		  g.setColor(0);
		  g.drawString(leftCommand.getLabel(), x + 2, adjY, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(leftCommand.getLabel(), x + 3, adjY - 1, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(leftCommand.getLabel(), x + 4, adjY, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(leftCommand.getLabel(), x + 3, adjY + 1, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(16777215);
		  g.drawString(leftCommand.getLabel(), x + 3, adjY, Graphics.BOTTOM | Graphics.LEFT);
		}
	  }
	  if (rightCommand != null) {
		if (rightIcon != null) {
		  if (landscape) {
			g.drawImage(rightIcon, 2, y, Graphics.BOTTOM | Graphics.LEFT);
		  } else {
			g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
		  }
		} else {
		  // Mirrors the left label, anchored right 2 pixels from the screen edge.
		  int x = GameMIDlet.screenWidth - 2;
		  int adjY = y - 1;
		  g.setColor(0);
		  g.drawString(rightCommand.getLabel(), x - 1, adjY, Graphics.BOTTOM | Graphics.RIGHT);
		  g.drawString(rightCommand.getLabel(), x, adjY - 1, Graphics.BOTTOM | Graphics.RIGHT);
		  g.drawString(rightCommand.getLabel(), x + 1, adjY, Graphics.BOTTOM | Graphics.RIGHT);
		  g.drawString(rightCommand.getLabel(), x, adjY + 1, Graphics.BOTTOM | Graphics.RIGHT);
		  g.setColor(16777215);
		  g.drawString(rightCommand.getLabel(), x, adjY, Graphics.BOTTOM | Graphics.RIGHT);
		}
	  }
	}

	@Override
	public final void commandAction(Command c, Displayable d) {
		midlet.handleCommand(c);
	}

	public final int getKeyStates() {
		return super.getKeyStates();
	}
  }
