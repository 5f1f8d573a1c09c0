/*
 * Keeps a top-ten table per level of names and score tuples, stores it in the "HoF" record and
 * shows it through MenuView and MenuScreen pages. start must run first: it sizes the tables from
 * the midlet's score tables and either loads the record or writes a default one. A non-zero state
 * is a page request: onUpdate passes it to updateCommands, which builds the page and copies state
 * into lastState, then resets state to 0. Keys and commands only set confirmPressed or state, so
 * their effect happens on the next onUpdate, where handleAction runs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements GameScreen
{

	/**
	 * One row per level with 11 slots; slot 10 takes the entry pushed out by insertScore, and
	 * saveScores never writes it.
	 */
	private String names[][] = null;
	/**
	 * Indexed by level, slot and value; value 0 of each tuple is the one entries are ranked by.
	 */
	private int scores[][][] = null;
	private String holderName;
	private int currentScores[];
	private int level;
	private int rank;
	private GameMIDlet midlet;
	private MenuScreen menu;
	private int mode = 1;
	private int state;
	private int lastState;
	private int nextState;
	private boolean confirmPressed;
	private Command commands[];
	private int pendingAction = 0;
	private static Display2 display;
	private static boolean newEntry;
	private static int levels[][];
	private static Command okCommand;
	private static Command backCommand;

	public final void start(GameMIDlet midlet,
			MenuScreen menu, Display2 display)
	{
		HighScoreScreen.display = display;
		this.midlet = midlet;
		this.menu = menu;
		Display.getDisplay(midlet);
		levels = this.midlet.getScoreTables();
		names = new String[levels.length][11];
		// Slot 0 of each levels row is a title string id and the rest hold one id per score
		// column, so a row of length 3 gives two values per entry; a row of length 1 still
		// reserves one value.
		int infoCount = levels[0].length - 1;
		if (infoCount == 0)
			infoCount = 1;
		currentScores = new int[infoCount];
		scores = new int[levels.length][11][infoCount];
		try
		{
			DataInputStream in;
			// The reader only checks that the record exists: if it opens, it is closed and
			// loadScores reads it from the start; otherwise every slot gets the default name and
			// zeros, and the table is saved.
			if ((in = Storage.openRecordReader("HoF")) != null)
			{
				in.close();
				Storage.closeRecords();
				loadScores();
			}
			else
			{
				// Clean, create and save a new score table
				Storage.closeRecords();
				holderName = "ACME";
				for (int i = 0; i < scores.length; i++)
				{
					for (int j = 0; j < scores[i].length; j++)
					{
						names[i][j] = "ACME";
						for (int k = 0; k < scores[i][j].length; k++)
							scores[i][j][k] = 0;
					}
				}
				saveScores();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes the holder name, then for each level ten entries of a name followed by infoCount
	 * ints; loadScores reads the same order, so the two must change together. Write errors are
	 * swallowed.
	 */
	private void saveScores()
	{
		try
		{
			DataOutputStream out;
			out = Storage.openRecordWriter("HoF");
			out.writeUTF(holderName);
			// Save high score list
			for (int i = 0; i < levels.length; i++)
			{
				for (int j = 0; j < 10; j++)
				{
					out.writeUTF(names[i][j]);
					for (int k = 0; k < scores[i][j].length; k++)
						out.writeInt(scores[i][j][k]);
				}
			}
			out.close();
			Storage.closeRecords();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * rank starts at 11, meaning not placed, and only insertScore lowers it, so the returned value
	 * is 1 to 10 for a new entry and 11 otherwise. res may not be longer than the column count set
	 * in start.
	 */
	public final int submitScore(int levelIndex, int res[])
	{
		newEntry = true;
		rank = 11;
		for (int i = 0; i < res.length; i++)
			currentScores[i] = res[i];
		level = levelIndex;
		// Strictly greater: a result equal to the tenth entry is not entered.
		if (currentScores[0] > scores[level][9][0])
		{
			insertScore(currentScores, "ACME");
			state = 4;
		}
		else
			state = 4;
		return rank;
	}

	private void updateCommands()
	{
		// Remove commands
		if (commands != null)
		{
			for (int i = 0; i < commands.length; i++)
				display.removeCommand(commands[i]);
			commands = null;
		}
		if (state == 5)
		{
			if (levels.length != 1)
			{
				// List maps/levels
				int mapCount;
				MenuView.setPage(mapCount = levels.length, null, ResourceLoader
						.getString(193), 0, 0, 0, -1, -1, null);
				for (int i = 0; i < mapCount; i++)
					MenuView.setItem(i, null, ResourceLoader
							.getString(levels[i][0]), 0);
				nextState = -2;
				okCommand = new Command(ResourceLoader.getString(10),
						Command.OK, 1);
				backCommand = new Command(ResourceLoader.getString(12),
						Command.BACK, 1);
				commands = new Command[] { okCommand, backCommand };
				menu.begin(0, mapCount, commands);
			}
			else
			{
				// With a single level the list is skipped: recursing with state 2 shows that
				// level's table straight away.
				level = 0;
				state = 2;
				updateCommands();
			}
		}
		else if (state == 6)
		{
			MenuView.setPage(null, ResourceLoader.getString(195), 0, 0, 0, -1,
					-1, null);
			Storage.setString(0, holderName);
			okCommand = new Command(ResourceLoader.getString(11),
					Command.OK, 1);
			commands = new Command[] { okCommand };
			menu.begin(3, 0, commands);
		}
		else if (state == 2)
		{
			nextState = -2;
			MenuView.setPage(null, ResourceLoader
					.getString(levels[level][0]), 0, 0, 0, -1, -1, "");
			MenuView.setText(buildScoreText());
			new Command(ResourceLoader.getString(192), Command.OK, 1);
			backCommand = new Command(ResourceLoader.getString(12),
					Command.BACK, 1);
			commands = new Command[] { backCommand };
			menu.begin(1, 1, commands);
		}
		else if (state == 4)
		{
			nextState = -2;
			MenuView.setPage(null, ResourceLoader
					.getString(levels[level][0]), 0, 0, 0, -1, -1, "");
			MenuView.setText(buildScoreText());
			new Command(ResourceLoader.getString(192), Command.BACK, 1);
			okCommand = new Command(ResourceLoader.getString(12),
					Command.BACK, 1);
			commands = new Command[] { okCommand };
			menu.begin(1, 1, commands);
		}
		if (state == 2)
		{
			if (levels.length != 1)
			{
				nextState = 5;
			}
			else
				nextState = -2;
		}
		if (state == -2)
			pendingAction = 2;
		if (state == -1)
			pendingAction = 1;
		// lastState records which screen is showing, because state is reset to 0 in onUpdate and
		// handleAction dispatches on lastState.
		lastState = state;
	}

	private void handleAction()
	{
		// Storage.cursor is used as the selected list index when the level list (state 5) is
		// confirmed.
		int n = Storage.cursor;
		switch (lastState)
		{
		case 2:
		case 4:
			state = 1;
			return;
		case 5: // Go to the selected level
			level = n;
			state = 2;
			return;
		case 6:
			state = 4;
			holderName = Storage.getString(0);
			// The name comes from Storage slot 0, which updateCommands filled with the previous
			// holderName as the default.
			insertScore(currentScores, holderName);
			return;
		}
	}

	private void loadScores()
	{
		try
		{
			DataInputStream in = Storage.openRecordReader("HoF");
			holderName = in.readUTF();
			for (int i = 0; i < levels.length; i++)
			{
				for (int j = 0; j < 10; j++)
				{
					names[i][j] = in.readUTF();
					for (int k = 0; k < scores[i][j].length; k++)
						scores[i][j][k] = in.readInt();
				}
			}
			in.close();
			Storage.closeRecords();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A heading line appears only while newEntry is set: string 188 with the rank for places 1 to
	 * 10, else string 189 with "10". A column header follows when a level has more than one value
	 * per entry, then ten lines numbered from 1, each value formatted by midlet.getLabel. Lines
	 * are joined by a literal backslash and n, not a newline character.
	 */
	private String buildScoreText()
	{
		StringBuffer text = new StringBuffer();
		if (rank <= 10 && newEntry)
			text.append(ResourceLoader.getFormattedString(
					188, new String[] { ""
							+ rank }) + "\\n");
		else if (newEntry)
			text.append(ResourceLoader.getFormattedString(
					189, new String[] { "10" })
					+ "\\n");
		if (levels[level].length > 2)
		{
			text.append("  ");
			for (int j = 1; j < levels[level].length; j++)
				text.append(ResourceLoader.getString(levels[level][j]) + "  ");
			text.append("\\n");
		}
		for (int i = 0; i < 10; i++)
		{
			text.append(i + 1 + ".");
			for (int j = 0; j < scores[level][i].length; j++)
				text.append("  " + midlet.getLabel(scores[level][i][j]));
			if (i < 9)
				text.append("\\n");
		}
		newEntry = false;
		return text.toString();
	}

	/**
	 * Walks up from slot 9, moving each weaker entry down one slot and lowering rank, until it
	 * meets an entry at least as good and puts the new one below it. Example: tops 100, 90, 80,
	 * 70, 60, 40, 30, 20, 10, 5 and a new 50: slots 9 to 5 move down, rank goes from 11 to 6, and
	 * 50 lands in slot 5, shown as place 6, while 5 falls into the unsaved slot 10. Ties go below
	 * the older entry. The table is saved at once.
	 */
	private void insertScore(int s[], String name)
	{
		// Copy of the score to be stored in the table
		int temp[] = new int[s.length];
		for (int i = 0; i < s.length; i++)
			temp[i] = s[i];
		boolean added = false;
		for (int i = 9; i >= 0; i--)
		{
			// "Bump" the old score down, if the new is better than the old
			if (s[0] > scores[level][i][0] && added == false)
			{
				scores[level][i + 1] = scores[level][i];
				names[level][i + 1] = names[level][i];
				rank--;
				// If reached the top of the score array, put the score
				// in the first place
				if (i == 0)
				{
					scores[level][i] = temp;
					names[level][i] = name;
					added = true;
				}
			}
			// If new score is not better than the old one, add score to the
			// place below it
			if (s[0] <= scores[level][i][0] && added == false)
			{
				scores[level][i + 1] = temp;
				names[level][i + 1] = name;
				added = true;
			}
		}
		saveScores();
	}

	public final void onTransition()
	{
		if (pendingAction != 0)
		{
			MenuScreen.setNavigation(2, mode);
			menu.selectOption(pendingAction);
			pendingAction = 0;
		}
	}

	public final void onStart()
	{
		if (Storage.getIntSlot(8) == 1)
		{
			newEntry = false;
			state = 5;
			Storage.setIntSlot(8, 0);
		}
	}

	public final void onUpdate(int frameTime, int totalTime)
	{
		if (state != 0)
		{
			updateCommands();
			state = 0;
		}
		if (confirmPressed)
		{
			handleAction();
			confirmPressed = false;
		}
		else
			menu.onUpdate(frameTime, totalTime);
	}

	public final void render(Graphics g)
	{
		MenuView.paint(g);
	}

	/**
	 * Key 5 or FIRE on a page other than the level list or text entry is ignored.
	 */
	public final void onKeyPressed(int keyCode, int gameAction)
	{
		// Key 5 or FIRE in the level list is handled like a confirm; in text entry (state 6)
		// all keys go to the menu.
		if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE || lastState == 6)
			menu.onKeyPressed(keyCode, gameAction);
		else if (lastState == 5)
			confirmPressed = true;
	}

	public final void onKeyReleased(int keyCode, int gameAction)
	{
	}

	public final void onCommand(Command cmd)
	{
		switch (cmd.getCommandType())
		{
		case Command.OK:
			confirmPressed = true;
			break;
		case Command.BACK:
		case Command.CANCEL:
			if (lastState == 6)
			{
				menu.onCommand(cmd);
				return;
			}
			state = nextState;
			break;
		}
	}
}
