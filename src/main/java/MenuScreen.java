/*
 * Drives a menu scene whose screens are records in the resource "m". The constructor reads the
 * header and nine stats. loadScreen finds a record through the offset table and reads its mode and
 * navigation targets, and readScreen, run from the next onUpdate, builds the MenuView page and its
 * commands. Key and command handlers only set flags (scroll, cursorDelta, selectPressed,
 * backPressed), which onUpdate consumes in that order. Entry actions are bit masks decoded by
 * applyActions, and a requested level reaches Storage only in onTransition. Nearly all state is
 * static, so it is shared by every instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene
{
    /**
     * Reads the header with a stream of its own. Any exception ends the constructor silently,
     * which leaves stats partly read and Storage.cursors unassigned if the failure comes before
     * that assignment.
     */
    public MenuScreen(Display2 display)
    {
        try {
            MenuScreen.display = display;
            reader = new DataInputStream(getClass().getResourceAsStream("m"));
            stats = new int[9];
            int flagCount = readValue(2);
            // The flag count read here sizes Storage.cursors, and the 2*flagCount bytes of the
            // offset table are skipped to reach the nine stats ints.
            readValue(-flagCount * 2);
            for (int j = 0; j < 9; j++)
                stats[j] = readValue(4);

            reader.close();
            reader = null;
            Storage.cursors = new int[flagCount];
            // Screen 1 is the entry record; for list and text modes it sets needsInit, so the
            // first onUpdate builds it.
            loadScreen(1);
        } catch (Exception exception) {
        }
    }

    public static int[] getStats()
    {
        return stats;
    }

	/**
	 * Resets the shared cursor and re-registers the given commands; a null array is accepted
	 * because refreshCommands is then skipped.
	 */
	public final void begin(int mode, int itemCount, Command commands[])
    {
        MenuScreen.mode = mode;
        MenuScreen.itemCount = itemCount;
        Storage.cursor = 0;
        MenuScreen.commands = commands;
        if (commands != null)
            refreshCommands();
    }

    /**
     * Opens a fresh stream at the record of the given screen and reads its header (mode, start
     * screen, return screen). The page itself is built later by readScreen, so this only sets
     * navigation targets, the pending level and the flags.
     */
    private void loadScreen(int index)
    {
        // Screen 30 is not a record: it runs action bit 1, which only requests state 4 on the next
        // onTransition.
        if (index == 30)
        {
            applyActions(2);
            return;
        }
        // A record that readScreen did not finish (modes 2 and 4 to 7) still holds its stream.
        try
        {
            reader.close();
        }
        catch (Exception exception) { }
        reader = new DataInputStream(getClass().getResourceAsStream("m"));
        // the offset table starts after the leading byte, two bytes per screen
        readValue(-(index * 2 - 1));
        // Example: for screen 3 the skip above passes 5 bytes, so this reads the third offset, and
        // the record starts that many bytes after it.
        readValue(-readValue(3));
        mode = readValue(2);
        // Mode 7 is a redirect: it skips a number of bytes given by an int slot, then recurses
        // into the screen index found there, which closes this stream.
        if (mode == 7)
        {
            readValue(2);
            readValue(-Storage.getIntSlot(readValue(2)));
            loadScreen(readValue(2));
        } else
        {
            startScreen = readValue(2);
            returnScreen = readValue(2);
            // Modes 4 to 6 only request levels 1 to 3 and leave needsInit unchanged, so no page is
            // read for them; every other mode requests level 0 and schedules readScreen.
            switch (mode)
            {
            case 4:
                pendingState = 1;
                break;

            case 5:
                pendingState = 2;
                break;

            case 6:
                pendingState = 3;
                break;

            default:
                pendingState = 0;
                needsInit = true;
                break;
            }
            // Only a level change marks the scene dirty, so onTransition resets the view only when it
            // is needed.
            if (Storage.getLevel() != pendingState)
                dirty = true;
            // Screen indices are 1-based, and Storage.cursors[state - 1] holds the remembered cursor
            // of each screen.
            Storage.setState(index);
        }
        if (commands != null)
        {
            for (int i = 0; i < commands.length; i++)
                if (commands[i] != null)
                    display.removeCommand(commands[i]);

        }
        // Commands are removed at once but rebuilt only in readScreen, which runs on the next
        // onUpdate while needsInit is set.
        commands = null;
    }

    /**
     * Continues the stream that loadScreen left just after the start and return bytes. entries
     * gets one row by default, so pages that are not lists can keep their single action in
     * entries[0].
     */
    private void readScreen()
    {
        int style = readValue(2);
        int titleId = readValue(3);
        entries = new int[1][8];
        if (mode == 2)
        {
            // A text page is inset 20 pixels on each side and returns before any command is read,
            // so the commands cleared by loadScreen stay removed.
            MenuView.setLayout(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, style, new int[] {
                -1, -1, -1
            });
            MenuView.setText(ResourceLoader.getString(titleId));
            return;
        } else
        {
            int imageId = readValue(4);
            Image image = ResourceLoader.createImage(imageId);
            String title = ResourceLoader.getString(titleId);
            // A nonzero flag byte hides the title; the locale picker below uses the title string
            // directly instead.
            if (readValue(1) != 0)
                title = null;
            int commandCount = readValue(2);
            commands = new Command[commandCount];
            for (int j = 0; j < commandCount; j++)
                commands[j] = new Command(ResourceLoader.getString(readValue(3)), readValue(2), 1);

            if (mode == 0)
            {
                itemCount = 0;
                // State 20 is the locale picker: its items come from the locale names rather than
                // from the record, and the cursor starts at int slot 2, kept in cursors[19] as the
                // screen's remembered cursor.
                if (Storage.getState() == 20)
                {
                    String localeNames[];
                    MenuView.setPage((localeNames = ResourceLoader.loadLocaleNames()).length, image, ResourceLoader.getString(titleId), style, 0, 0, -1, -1, null);
                    for (int j = 0; j < localeNames.length; j++)
                    {
                        MenuView.setItem(j, null, localeNames[j], 0);
                        itemCount++;
                    }

                    Storage.cursor = Storage.cursors[19] = Storage.getIntSlot(2);
                    MenuView.moveCursor(0);
                } else
                {
                    int count;
                    MenuView.setPage(count = readValue(2), image, title, style, 0, 0, -1, -1, null);
                    // labels and optionIds are sized by two totals stored in the record and shared
                    // by all entries, which index them through columns 4 and 6.
                    entries = new int[count][8];
                    labels = new String[readValue(2)];
                    optionIds = new int[readValue(2)];
                    int labelIndex = 0;
                    int optionIndex = 0;
                    for (int n = 0; n < count; n++)
                    {
                        int slot = readValue(2);
                        int state;
                        // A zero state byte keeps the entry enabled; any other value defers to the
                        // slot's stored setting, and a setting of 1 hides the entry.
                        if ((state = readValue(2)) != 0)
                            state = Storage.getSetting(slot);
                        // Rows are indexed by itemCount, not n, so hidden entries leave no gap and
                        // rows past itemCount stay zero.
                        entries[itemCount][7] = state;
                        if (state != 1)
                        {
                            entries[itemCount][0] = slot;
                            String label = ResourceLoader.getString(readValue(3));
                            Image icon = ResourceLoader.createImage(readValue(4));
                            entries[itemCount][1] = readValue(2);
                            entries[itemCount][2] = readValue(2);
                            int labelCount = readValue(2);
                            entries[itemCount][3] = labelCount;
                            entries[itemCount][4] = labelIndex;
                            if (labelCount > 0)
                            {
                                entries[itemCount][0] = readValue(2);
                                // The slot's stored value picks the shown choice: a label "Sound"
                                // with choices "On" and "Off" and slot value 1 appears as "Sound
                                // [Off]".
                                int selectedLabel = labelIndex + Storage.getIntSlot(entries[itemCount][0]);
                                for (int m = 0; m < labelCount; m++)
                                {
                                    labels[labelIndex] = label + " [" + ResourceLoader.getString(readValue(3)) + "]";
                                    labelIndex++;
                                }

                                label = labels[selectedLabel];
                            }
                            int optionCount = readValue(2);
                            entries[itemCount][5] = optionCount;
                            entries[itemCount][6] = optionIndex;
                            if (optionCount > 0)
                            {
                                for (int m = 0; m < optionCount; m++)
                                {
                                    optionIds[optionIndex] = readValue(2);
                                    optionIndex++;
                                }

                            }
                            MenuView.setItem(itemCount, icon, label, state);
                            itemCount++;
                        } else
                        {
                            // skip the data of a hidden entry
                            readValue(-8);
                            int skipCount;
                            // The 8 skipped bytes are the label short, icon int, target byte and
                            // action byte. Three labels then skip 7 bytes (their shorts plus the
                            // choice slot byte), while zero labels skip none. The last skip passes
                            // the option bytes.
                            readValue(-((skipCount = readValue(2)) * 2 + Math.min(1, skipCount)));
                            readValue(-readValue(2));
                        }
                    }

                }
            } else
            {
                String subtitle = null;
                if (mode == 1)
                    subtitle = ResourceLoader.getString(readValue(3));
                // The single action points at startScreen, and its option pairs start at index 0
                // because column 6 stays zero.
                entries[0][7] = 0;
                entries[0][1] = startScreen;
                entries[0][2] = readValue(2);
                int pairCount = readValue(2);
                entries[0][5] = pairCount;
                optionIds = new int[pairCount * 2];
                for (int j = 0; j < pairCount; j++)
                    optionIds[j] = readValue(2);

                MenuView.setPage(image, title, style, 0, 0, -1, -1, null);
                MenuView.setText(subtitle);
            }
        }
        try
        {
            reader.close();
        }
        catch (Exception exception) { }
        reader = null;
        // For the locale picker, state 20, this reads back the value just stored in cursors[19],
        // so its cursor is kept.
        Storage.cursor = Storage.cursors[Storage.getState() - 1];
        refreshCommands();
        MenuView.moveCursor(0);
    }

    /**
     * In mode 3 a BACK command is removed and not added back while textBuffer holds text; every
     * other command is removed and then re-added.
     */
    private void refreshCommands()
    {
        for (int i = 0; i < commands.length; i++)
        {
            display.removeCommand(commands[i]);
            if (mode != 3 || textBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK)
                display.addCommand(commands[i], null);
        }

    }

    /**
     * Bits are tested from 128 down and subtracted once handled, so for values below 256, value >=
     * bit means that bit is set. Example: 5 runs case 2 (cycle the choice) and then case 0 (open
     * the target). Cases 3, 4, 6 and 7 do nothing.
     */
    private void applyActions(int value)
    {
        int target;
        // each set bit of value selects one action, highest bit first
        for (int index = 7; index >= 0; index--)
        {
            int bit = 1;
            for (int k = 0; k < index; k++)
                bit <<= 1;
            if (value >= bit)
            {
                switch (index)
                {
                case 0:
                    target = entries[Storage.cursor][1];
                    // Clearing the target's remembered cursor makes it open at its first item.
                    Storage.cursors[target - 1] = 0;
                    loadScreen(target);
                    break;

                case 1:
                    pendingState = 4;
                    dirty = true;
                    break;

                case 2:
                    int choice;
                    // Java's % keeps the sign, so stepping back from 0 gives -1, which wraps to
                    // the last choice; stepping forward wraps too, as 2 + 1 with three labels
                    // gives 0.
                    if ((choice = (Storage.getIntSlot(entries[Storage.cursor][0]) + cursorDelta) % entries[Storage.cursor][3]) < 0)
                        choice = entries[Storage.cursor][3] - 1;
                    Storage.setIntSlot(entries[Storage.cursor][0], choice);
                    MenuView.setItem(Storage.cursor, null, labels[entries[Storage.cursor][4] + choice], 0);
                    MenuView.moveCursor(0);
                    // Changing slot 14 records the current item in cursors[18], which is screen 19's
                    // cursor, and then opens screen 19.
                    if (entries[Storage.cursor][0] == 14)
                    {
                        Storage.cursors[18] = Storage.cursor;
                        loadScreen(19);
                    }
                    break;

                case 5:
                    int optionCount = entries[Storage.cursor][5];
                    int start = entries[Storage.cursor][6];
                    // Option ids are slot/value pairs, so a count of 4 makes two setIntSlot
                    // writes.
                    for (int j = 0; j < optionCount; j += 2)
                        Storage.setIntSlot(optionIds[start + j], optionIds[start + j + 1]);

                    break;

                case 3:
                case 4:
                default:
                    break;
                }
                value -= bit;
            }
        }

    }

    /**
     * Resets the level to 0 first; 1 opens startScreen, 2 opens returnScreen, and any other value
     * only resets the level.
     */
    public final void selectOption(int i)
    {
        Storage.setLevel(0);
        switch (i)
        {
        case 1:
            loadScreen(startScreen);
            return;

        case 2:
            loadScreen(returnScreen);
            break;
        }
    }

    /**
     * Applies a level requested by loadScreen or by action bit 1 once, clearing the view first.
     */
    public final void onTransition()
    {
        if (dirty)
        {
            MenuView.reset();
            Storage.setLevel(pendingState);
            dirty = false;
        }
    }

    public final void onStart()
    {
    }

    /**
     * Since all flags are handled in one frame, a frame with several of them can load more than
     * one screen.
     */
    public final void onUpdate(int frameTime, int totalTime)
    {
        if (needsInit)
        {
            readScreen();
            needsInit = false;
            // Input recorded before the page was built is dropped.
            scroll = 0;
            cursorDelta = 0;
            selectPressed = false;
        }
        if (scroll != 0)
        {
            if (mode == 0)
            {
                // Scrolling stays within the shown items, and the new position is stored as the
                // screen's remembered cursor.
                if (Storage.cursor + scroll >= 0 && Storage.cursor + scroll < itemCount)
                {
                    Storage.cursor += scroll;
                    MenuView.moveCursor(scroll);
                    Storage.cursors[Storage.getState() - 1] = Storage.cursor;
                }
            } else
            if (mode == 2 && scroll == 1 && MenuView.isAtEdge())
            {
                MenuView.reset();
                loadScreen(returnScreen);
            } else
            {
                MenuView.moveCursor(scroll);
            }
            scroll = 0;
        }
        if (cursorDelta != 0)
        {
            // Value changes apply only to an enabled entry whose action is exactly 4, the cycle
            // action (bit 2).
            if (mode == 0 && Storage.cursor < entries.length && entries[Storage.cursor][2] == 4 && entries[Storage.cursor][7] == 0)
                applyActions(4);
            cursorDelta = 0;
        }
        if (selectPressed)
        {
            selectPressed = false;
            if (mode == 2)
            {
                MenuView.reset();
                loadScreen(returnScreen);
            } else
            if (Storage.getState() == 20)
            {
                // The chosen locale index goes to int slot 2, from which the picker takes its
                // cursor on the next visit.
                Storage.setIntSlot(2, Storage.cursor);
                MenuView.reset();
                loadScreen(startScreen);
            } else
            if (entries[Storage.cursor][7] == 0)
                if (entries[Storage.cursor][2] == 4)
                {
                    // Selecting a cycle entry steps one choice forward, with cursorDelta set only
                    // for this call.
                    cursorDelta = 1;
                    applyActions(entries[Storage.cursor][2]);
                    cursorDelta = 0;
                } else
                {
                    applyActions(entries[Storage.cursor][2]);
                }
        }
        if (backPressed)
        {
            loadScreen(returnScreen);
            backPressed = false;
        }
    }

    public final void render(Graphics g)
    {
        MenuView.paint(g);
    }

    public final void onKeyPressed(int keyCode, int action)
    {
        // With reverseNavigation, up and down scroll and left and right change values; mapKey uses
        // the opposite axes.
        if (!GameMIDlet.reverseNavigation)
        {
            mapKey(keyCode, action);
        } else
        {
            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
            {
                scroll = -1;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
            {
                scroll = 1;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)
            {
                selectPressed = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT)
            {
                cursorDelta = -1;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
                cursorDelta = 1;
        }
    }

    /**
     * Left and right scroll, down lowers the value and up raises it; the first matching test wins.
     */
    private static void mapKey(int keyCode, int action)
    {
        if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT)
        {
            scroll = -1;
            return;
        }
        if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
        {
            scroll = 1;
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE)
        {
            selectPressed = true;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN)
        {
            cursorDelta = -1;
            return;
        }
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP)
            cursorDelta = 1;
    }

    public final void onKeyReleased(int keyCode, int gameAction)
    {
    }

    /**
     * BACK acts only in modes 0, 1 and 3, and EXIT runs action bit 1, which requests level 4.
     */
    public final void onCommand(Command command)
    {
        switch (command.getCommandType())
        {
        case Command.CANCEL:
            return;

        case Command.OK:
            selectPressed = true;
            return;

        case Command.BACK:
            if (mode != 0 && mode != 1 && mode != 3)
                return;
            backPressed = true;
            return;

        case Command.EXIT:
            applyActions(2);
            break;
        }
    }

    // positive sizes read a value, negative ones skip that many bytes
    private static int readValue(int size)
    {
        // Size 2 reads an unsigned byte, 1 a signed byte, 3 a signed short and 4 an int,
        // big-endian as DataInputStream defines; any exception, such as a null stream, gives 0.
        int value = 0;
        try
        {
            switch (size)
            {
            case 2:
                value = reader.readUnsignedByte();
                break;

            case 1:
                value = reader.readByte();
                break;

            case 3:
                value = reader.readShort();
                break;

            case 4:
                value = reader.readInt();
                break;

            default:
                reader.skipBytes(-size);
                break;
            }
        }
        catch(Exception exception) { }
        return value;
    }

    public static void setNavigation(int which, int screen)
    {
        // 1 sets startScreen; every other value sets returnScreen.
        switch (which)
        {
        case 1:
            startScreen = screen;
            return;
        }
        returnScreen = screen;
    }

    private static int itemCount;
    private static int startScreen;
    private static int returnScreen;
    /**
     * Record mode: 0 list, 2 text page, 4 to 6 level requests, 7 redirect; others, such as 1 and
     * 3, use the single-action layout.
     */
    private static int mode;
    /**
     * The level that onTransition passes to Storage.setLevel when dirty is set.
     */
    private static int pendingState;
    /**
     * Set to -1 or 1 by the key handlers and reset to 0 once onUpdate has used it, as cursorDelta
     * is.
     */
    private static int scroll;
    private static int cursorDelta;
    /**
     * Columns per row: 0 setting slot (the choice slot when labels exist), 1 target screen, 2
     * action bits, 3 label count, 4 first label, 5 option count, 6 first option, 7 state.
     */
    private static int entries[][];
    private static String labels[];
    private static int optionIds[];
    private static Command commands[];
    private static Display2 display;
    /**
     * Open from loadScreen until readScreen finishes a full read, then null.
     */
    private static DataInputStream reader;
    private static boolean needsInit;
    private static boolean dirty;
    private static boolean backPressed;
    private static boolean selectPressed;
    private static int stats[];
    private StringBuffer textBuffer = new StringBuffer();
}
