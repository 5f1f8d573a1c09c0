import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Public abstract Engine Class - Implements Runnable, extends MIDlet, is a Scene and defines Game Loop
public abstract class GameMIDlet extends MIDlet implements Runnable, Scene
{

	/*
	 * ************************************************************************************* *
	 * * * Fields * * * * *
	 * *************************************************************************************
	 */
	//Frame Timer fields
	private int totalFrameTime = -1;
	private long lastFrameTime = -1;
	private int sampleIndex = -1;
	private int[] frameTimes;
	private int frameTimeSum = -1;

	// Current Scene - entry point, paint()
	private Scene currentState;
	
	// Display Canvas/Screen
	protected Display2 canvas;

	// Sound Manager for Sound/Music
	protected MidiPlayer soundManager;

	// Vibration
	protected MenuRenderer vibrator;

	// The menus, the level-0 scene
	protected MenuScreen menuScreen;

	// The high-score tables, the level-2 scene
	protected HighScoreScreen highScoreScreen;

	// Flag to show Intro View
	private boolean showingIntro = false;

	// Intro has already been handled
	private boolean introDone = false;

	// Flag to Exit application and pass shutdown message to system
	private volatile boolean exitRequested;

	// Game Started Flag
	private boolean started;
	private volatile boolean destroyed;

	// Flag to Pause/Resume the application and pass pause message to system
	private volatile boolean paused;

	// Flag to load/unload asset based on volatile resources
	private boolean loaderReleased;
	private boolean forcingRedraw;
	
	/**
	 * True only while repaintCanvas runs. paintFrame draws nothing for repaints requested at any
	 * other time.
	 */
	public boolean painting;
	private boolean needsRedraw;
	private boolean hasSettings = true;

	/*
	 * ************************************************************************************* *
	 * * * Menu System * * * * *
	 * *************************************************************************************
	 */
	// Menu Control
	private boolean menuActive;
	
	/**
	 * -1 means the menu is being entered, 1 the language list, 2 sound selection, 3 the intro or
	 * game, and 0 takes no input.
	 */
	public int menuState = -1;

	// Selected Command - AKA the soft button pressed
	private Command selectedCommand;
	
	// SubMenu List Status
	private boolean subMenuBuilt;

	// Controlled Commands
	private Command softKeyCommand;

	// List Item Count for Built for Menu
	private int itemCount;

	// List of Items for Item Menu - these are the language localized
	// entries!
	String[] itemLabels;

	private boolean listBuilt;

	/*
	 * ************************************************************************************* *
	 * * * Construction * * * * *
	 * *************************************************************************************
	 */
	// Screen Width/Height
	public static int screenWidth;
	public static int screenHeight;
	
	
	private boolean initializing = false;

	// Get the handle to the midlet
	private static GameMIDlet instance;
	
	/**
	 * When true, lists move with 2/8 or up/down. Otherwise they move with 4/6 or left/right.
	 */
	public static boolean reverseNavigation = false;
	
	// Game Thread
	private Thread gameThread;	
	
	// No Args Constructor
	public GameMIDlet() {
		// Any failure during setup is swallowed. The finally block always clears initializing and
		// repaints.
		super();
		instance = this;
		try 
		{
			
			frameTimes = new int[8];
			resetFrameTiming();
			
			// Create the canvas
			canvas = Platform.createCanvas();
			
			// Cache Display Dimensions
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			
			// Block repaints until construction has finished
			initializing = true;
			// paintFrame returns early while initializing is set, so this repaint draws nothing.
			instance.repaintCanvas();

			// Create Media Player
			soundManager = Platform.createSoundManager();
			soundManager.setEnabled(false);
			
			// Create the vibrator
			vibrator = Platform.createVibrator();
			
			// Create Menu Input Screen
			menuScreen = new MenuScreen(canvas);

			// Load saved settings from the record store
			DataInputStream in;
			// The record holds four ints in the order of slots 0, 2, 3 and 14, the same order run
			// writes them. Sound slot 1 means off, and screen mode 0 means portrait.
			if ((in = Storage.openRecordReader("settings")) != null) 
			{
				// Load Game Settings
				Storage.setIntSlot(0, in.readInt());
				Storage.setIntSlot(2, in.readInt()); // language
				Storage.setIntSlot(3, in.readInt()); // sound
				if (Storage.getIntSlot(3) == 1) 
					soundManager.setEnabled(false);
				else
					soundManager.setEnabled(true);
				Storage.setIntSlot(14, in.readInt()); // screen mode
				if ((Storage.getIntSlot(14)) == 0)
					canvas.setLandscape(false);
				else
					canvas.setLandscape(true);
				in.close();
			} else {
				// Landscape until the settings say otherwise
				canvas.setLandscape(true);
				// Without saved settings, the intro and the language and sound menus are shown.
				hasSettings = false;
			}

			// Close record store if open
			Storage.closeRecords();

			// Load ResourceLoader and check for only one available locale
			ResourceLoader.init();
			if (ResourceLoader.loadLocaleNames().length == 1)
				Storage.setSetting(2, 1);

			// Create Screen Menu Stats
			MenuView.setStats(MenuScreen.getStats());

			// Store menu type setting
			Storage.setSetting(4, 1);
			
			// Start Game Loop
			highScoreScreen = Platform.createHighScoreScreen();
			highScoreScreen.start(this,menuScreen,canvas);
		} catch (Throwable t) {
		} finally {
			// Allow any required canvas repaints
			initializing = false;
			instance.repaintCanvas();
		}
	}

	// Get the handle to the midlet
	public static GameMIDlet getInstance() {
		return instance;
	}

	// Release of loaded resources
	private void releaseLoader() {
		if (!loaderReleased) {
			ResourceLoader.release();
			loaderReleased = true;
		}
	}

	
	/*
	 * ************************************************************************************* *
	 * * * MIDlet Basics - Pause/Resume/Start/Destroy * * * * *
	 * *************************************************************************************
	 */
	protected final void startApp() {
		try 
		{
			// startApp is called again after pauseApp. started is set only once the thread runs,
			// so a failed first setup is retried in full.
			if (started) // coming back from pause or initial load?
			{
				resume();
			} 
			else 
			{
				// set the MenuMode to Custom Menu
				menuActive = true;

				// Create/init all members and record loading
				prepareGame();

				// Set Canvas Midlet for repaint/timer events
				canvas.setMidlet(this);
				
				// Activate Canvas
				canvas.setActive(true);
				
				// Start Game Thread
				gameThread = new Thread(this);
				gameThread.start();
				started = true;
			}
		} catch (Throwable t) {
		}
	}

	protected final void pauseApp() {
		try {
			soundManager.stop();
			paused = true;
			onPause();
		} catch (Throwable t) {
		}
	}

	protected final void resume() {
		try {
			if (menuState == -1)
				initGame();
			Storage.dirty = true;
			// Restarts the frame clock so the time spent paused is not counted as one huge frame.
			lastFrameTime = System.currentTimeMillis();
			paused = false;

			// If we were in a menu, refresh its cursor
			if (menuState != -1)
				MenuView.moveCursor(0);
		} catch (Throwable t) {
		}
	}

	protected final void destroyApp(boolean unconditional) 
	{
		try {
			// destroyed stops run from calling notifyDestroyed a second time. The join waits until
			// run has saved settings and state.
			destroyed = true;
			exitRequested = true;
			if (gameThread != null) {
				gameThread.join();
				gameThread = null;
			}
		} catch (Throwable t) {
		}
	}

	public final void run() {
		try
		{
			while (exitRequested == false)
			{
				// Update ?
				if (paused == false) 
				{
					// time is the 8-frame average. totalFrameTime is the time elapsed since the
					// last reset.
					int time = computeFrameDelta();

					// Select active Scene.
					currentState = selectState();

					if (currentState != null) 
					{
						// The current scene may hand over to another
						currentState.onTransition();

						// Switch if Next Scene is different
						Scene next = selectState();
						if (currentState != next) 
						{
							if (next != null) 
							{
								// The new scene starts with fresh timing, so its totalFrameTime
								// counts from its own start.
								next.onStart();
								resetFrameTiming();
							}
							currentState = next;
						} 
						// We might need to re-creating the menu contents
						else if (currentState == menuScreen) 
						{
							refreshState();
						}
						
						// Update Scene if it hasn't entered or changed state
						if (exitRequested == false && paused == false) 
						{
							// Update once the last frame was painted
							if (needsRedraw) 
							{
								currentState.onUpdate(time, totalFrameTime);
								needsRedraw = false;
							}

							// Render
							repaintCanvas();
						}
					} 
					else if (menuActive) 
					{
						// updateMenu returns false when the menu hands over to a scene. That frame
						// is not repainted.
						if (updateMenu(time, totalFrameTime) == true
								&& exitRequested == false
								&& paused == false) 
						{
							repaintCanvas();
						}
					}
				}

				// Yield to other threads
				try 
				{
					Thread.sleep(5);
				} 
				catch (InterruptedException e) 
				{
					
				}
			}
			
			// Gameplay has been shutdown, release resources and 
			// destroy Midlet
			if (exitRequested == true) 
			{
				// Stop All Sounds
				this.soundManager.stop();
				
				// Save Game Settings
				if (menuState != 1)
				{
					DataOutputStream out;
					out = Storage.openRecordWriter("settings");
					out.writeInt(Storage.getIntSlot(0));
					out.writeInt(Storage.getIntSlot(2));
					out.writeInt(Storage.getIntSlot(3));
					out.writeInt(Storage.getIntSlot(14));
					out.close();
	
					// Close Record  Store
					Storage.closeRecords();
				}
				
				// Save Game State
				saveState();

				//  Release resources
				releaseResources();

				//  Release loaded resources
				releaseLoader();
				
				// Only an exit begun inside the app tells the system. When destroyApp started it,
				// the system is already destroying the MIDlet.
				if (!destroyed) 
					notifyDestroyed();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so painting is true for the whole of paintFrame.
	 */
	private void repaintCanvas() {
		painting = true;
		Canvas can = (Canvas) this.canvas;
		can.repaint();
		can.serviceRepaints();
		painting = false;
	}
	
	public final void repaintNow()
	{
		forcingRedraw = true;
		repaintCanvas();	
		forcingRedraw = false;
	}

	/*
	 * ************************************************************************************* *
	 * * * System Level Events - Keypress, Repaint * * * * *
	 * *************************************************************************************
	 */
	public final void paintFrame(Graphics g) 
	{
		if (initializing == true)
			return;
		// Process Repaint Messages
		if (painting) {
			if (currentState != null) 
			{
				// The overlay goes under the scene, and only when Storage.dirty is set and the
				// scene is not the MIDlet itself.
				if (currentState != this && Storage.dirty)
					renderOverlay(g);

				currentState.render(g);
			} else if (menuActive) {
				renderMenu(g);
			}
			
			needsRedraw = true;
		}
	}

	public final void handleKeyPress(int key) {
		// Game Action Key
		int action = 0;
		
		try {
			// Key codes the canvas cannot map throw, and action then stays 0.
			action = canvas.getGameAction(key);
		} 
		catch (Exception e) 
		{
		}

		if (currentState != null) 
		{
			currentState.onKeyPressed(key, action);
		} 
		else if (menuActive) 
		{
			handleMenuKey(key, action);
		}
	}

	public final void handleKeyRepeat(int key) {
		if (currentState != null) 
		{
			canvas.getGameAction(key);
		} 
	}

	public final void handleKeyRelease(int key) {
		if (currentState != null) 
		{
			currentState.onKeyReleased(key, canvas.getGameAction(key));
		} 
	}

	public final void handleCommand(Command c) {
		if (currentState != null) 
		{
			currentState.onCommand(c);
		} 
		else if (menuActive) 
		{
			selectedCommand = c;

			// Intro Screen Press Start will Auto Send '5'
			if (menuState == 3)
				handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
		}
	}
	
	
	public final void handleBack(int key) {
		if (currentState != null) 
		{
			currentState.onCommand(new Command("Back", key, 1));
		} 
		else if (menuActive) 
		{
			// Back with no scene active quits the application.
			exitRequested = true;
		}
	}

	protected abstract void initGame();

	protected abstract void onPause();

	protected abstract void releaseResources();

	protected abstract void prepareGame();

	protected abstract void saveState();

	protected abstract void onEnterMenu();

	protected abstract void onExitMenu();

	protected abstract boolean handleInput(int totalTime);

	protected abstract void renderScene(Graphics g);

	protected abstract void startGame();

	protected abstract void renderOverlay(Graphics g);

	protected abstract void refreshState();

	public abstract int[][] getScoreTables();

	public abstract String getLabel(int score);

	public abstract void onKeyPressed(int keyCode, int gameAction);

	/*
	 * ************************************************************************************* *
	 * * * Menu Management * * * * *
	 * *************************************************************************************
	 */

	private void enterMenu() 
	{
		onEnterMenu();
	}

	private void exitMenu() 
	{
		onExitMenu();		
	}

	private void handleMenuKey(int key, int action) {
		switch (menuState)
		{
			// No input here!
			case 0:
				return;
			// Language List						
			case 1:
				if (reverseNavigation) 
				{
					// Down
					if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) 
					{
						// The cursor stays within 0 to itemCount-1. After each move, the softkey
						// is rebuilt with the label of the newly highlighted language.
						if (Storage.cursor < itemCount - 1) 
						{
							// Increase the cursor
							Storage.cursor++;
		
							// Update Cursor on List
							MenuView.moveCursor(1);
		
							// Update Top Softkey Command Label
							canvas.removeCommand(softKeyCommand);
							softKeyCommand = new Command(itemLabels[Storage.cursor],
									Command.SCREEN, 1);
							canvas.addCommand(softKeyCommand, null);
		
						}
					}
					// Up
					else if (key == Canvas.KEY_NUM2 || action == Canvas.UP) 
					{
						if (Storage.cursor > 0) 
						{
							// Decrease the cursor
							Storage.cursor--;
		
							// Update Cursor on List
							MenuView.moveCursor(-1);
		
							// Update Top Softkey Command Label
							canvas.removeCommand(softKeyCommand);
							softKeyCommand = new Command(itemLabels[Storage.cursor],
									Command.SCREEN, 1);
							canvas.addCommand(softKeyCommand, null);
						}
					}
					// Select current item
					else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) 
					{
						selectedCommand = softKeyCommand;
					}
				} 
				else 
				{
					// Down
					if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) 
					{
						if (Storage.cursor < itemCount - 1) 
						{
							// Increase the cursor
							Storage.cursor++;
		
							//  Update Cursor on List
							MenuView.moveCursor(1);
		
							// Update Top Softkey Command Label
							canvas.removeCommand(softKeyCommand);
							softKeyCommand = new Command(itemLabels[Storage.cursor],
									Command.SCREEN, 1);
							canvas.addCommand(softKeyCommand, null);
						}
					}
					// Up
					else if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
						if (Storage.cursor > 0) {
							// Decrease the cursor
							Storage.cursor--;
		
							// Update Cursor on List
							MenuView.moveCursor(-1);
		
							// Update Top Softkey Command Label
							canvas.removeCommand(softKeyCommand);
							softKeyCommand = new Command(itemLabels[Storage.cursor],
									Command.SCREEN, 1);
							canvas.addCommand(softKeyCommand, null);
		
						}
					}
					// Select current item
					else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) 
					{
						selectedCommand = softKeyCommand;
					}
				}
				break;
			// Sound Selection
			case 2:
				if (reverseNavigation) {
					// Down
					if (key == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
						// Next Item
						if (Storage.cursor == 0)
						{
							Storage.cursor++;
							MenuView.moveCursor(1);
						}
					}
					// Up
					else if (key == Canvas.KEY_NUM2 || action == Canvas.UP) {
						// Previous Item
						if (Storage.cursor == 1) {
							Storage.cursor--;
							MenuView.moveCursor(-1);
						}
					}
					// Select current item
					else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
						selectedCommand = softKeyCommand;
					}
				} 
				else {
					// Down
					if (key == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
						// Next Item
						if (Storage.cursor == 0) {
							Storage.cursor++;
							MenuView.moveCursor(1);
						}
					}
					// Up
					else if (key == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
						// Previous Item
						if (Storage.cursor == 1) {
							Storage.cursor--;
							MenuView.moveCursor(-1);
						}
					}
					// Select current item
					else if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
						selectedCommand = softKeyCommand;
					}
				}
				break;
			// Game Play
			case 3:
				onKeyPressed(key, action);
				break;
		}
	}

	private boolean updateMenu(int diff, int totTime) 
	{
		// Repaint by default
		boolean repaint = true;

		/* Menu Selection Cursor can change selected item! */
		MenuView.moveCursor(0);
		
		switch (menuState)
		{
			// The next state is chosen, then handled in this same frame by the recursive call.
			case -1:
				enterMenu();

				// Show Intro View?
				if (hasSettings == false) 
				{
					menuState = 3;
					showingIntro = true;
				} 
				else 
				{
					menuState = 1;
				}

				repaint = updateMenu(diff, totTime);

				break;
			// Language List
			case 1:
				// With saved settings, the language and sound menus are skipped straight to the
				// game.
				if(hasSettings)
				{
					menuState = 3;
					break;
				}
				// create language list
				if (this.listBuilt == false) 
				{
					// Populate Array with Available Locales Names/Symbol
					String[] arrLocales = ResourceLoader.loadLocaleNames();
					itemCount = arrLocales.length;
					itemLabels = new String[itemCount];
					
					// Lets Initialize All Locale Named in their appropriate 
					// Language String
					for (int i=0; i<itemCount; i++)
					{
						ResourceLoader.loadLocale(i);
						// String 10 is read from each locale in turn, so every label is in its own
						// language. The last locale stays loaded until one is chosen.
						itemLabels[i] = ResourceLoader.getString(10);
					}
					
					// Create language selection submenu
					MenuView.setPage(arrLocales.length, null, "", 1,
							0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
					for (int j = 0; j < arrLocales.length; j++)
						MenuView.setItem(j, null, arrLocales[j], 0);

					// Find the currently selected locale
					Storage.cursor = ResourceLoader.findLocaleIndex();

					// If the current locale is not found, the first one is used.
					if (Storage.cursor == -1) {
						Storage.cursor = 0;
					}

					// Select the selected language
					softKeyCommand = new Command(itemLabels[Storage.cursor],
							Command.SCREEN, 1);
					canvas.addCommand(softKeyCommand, null);

					// Fix the cursor
					MenuView.moveCursor(0);

					this.listBuilt = true;
				} 
				else 
				{
					// Selection Satisfied
					if(selectedCommand != null) 
					{
						// Only the softkey confirms a language. Any other command is dropped and
						// the list stays open.
						if (selectedCommand == softKeyCommand) 
						{
							// Hide menu
							MenuView.reset();
	
							// Remove OSK Softkey from screen
							canvas.removeCommand(softKeyCommand);
							softKeyCommand = null;
	
							// Change Current Language
							ResourceLoader.loadLocale(Storage.cursor);
							Storage.setIntSlot(2, Storage.cursor);

							menuState = 2;
						}
	
						// Reset Selection Flag
						selectedCommand = null;
					}
				}
				break;
	
			// Sound Selection
			case 2:
				
				if(hasSettings)
				{
					// force no menu 
					menuState = 3;
					break;
				}
				
				// Build Sound Submenu
				if (this.subMenuBuilt == false) {
					
					// Create Softkey Command
					softKeyCommand = new Command(ResourceLoader.getString(10),
							Command.SCREEN, 1);
					canvas.addCommand(softKeyCommand, null);

					// Create Submenu
					MenuView.setPage(2, null, ResourceLoader
							.getString(26),
							1, 0, 0, GameMIDlet.screenWidth,
							GameMIDlet.screenHeight, null);

					// Add Options/Values
					MenuView.setItem(0, null, ResourceLoader.getString(17),
							0);
					MenuView.setItem(1, null, ResourceLoader.getString(18),
							0);

					// Set Default Select Option
					Storage.cursor = 0;

					// Move Cursor, Do Not Change Selected Value
					MenuView.moveCursor(0);

					// Submenu Built
					subMenuBuilt = true;
				} else {
					// Return from submenu ?
					if (selectedCommand != null) {
						// Save Choice
						if (selectedCommand == softKeyCommand) {
							// Cursor 0 stores 0 (sound on) and cursor 1 stores 1 (off), matching
							// how the constructor reads slot 3.
							if (Storage.cursor == 0) 
							{
								Storage.setIntSlot(3, 0);
								if (soundManager != null)
									soundManager.setEnabled(true);
							} 
							else 
							{
								Storage.setIntSlot(3, 1);
								if (soundManager != null)
									soundManager.setEnabled(false);
							}
						}

						// Remove Menu
						MenuView.reset();
						// Any command closes the sound menu, but only the softkey saves the
						// choice.
						canvas.removeCommand(softKeyCommand);
						softKeyCommand = null;

						menuState = 3;
					}
				}
	
			break;
			case 3: // Game
					// On a first start, the game begins once the intro has shown for 2000 ms, then
					// the language list opens. introDone makes this happen only once.
					if(hasSettings == false && (showingIntro == false || totalFrameTime >= 2000))
					{
						if(introDone == false)
						{
							handleInput(totTime);
							startGame();
							menuState = 1;
							showingIntro = false;
							introDone = true;
						}
					}
				
				// A false return leaves the menu. Level 0 then makes selectState pick menuScreen.
				if (handleInput(totTime) == false) 
				{
					exitMenu();// Exit game						
					menuState = -1;
					menuActive = false;
					repaint = false;
					Storage.setLevel(0);
				}
				break;
		}
		return repaint;
	}

	private void renderMenu(Graphics g) {
		switch (menuState) {
		// Nothing to draw
			case 0:
				break;
		// Language List / Sound Selection
			case 1:
			case 2:
				MenuView.paint(g);
				break;
			case 3:
				renderScene(g);
				break;
		}
	}


	/*
	 * ************************************************************************************* *
	 * * * Timing * * * * *
	 * *************************************************************************************
	 */
	// Resets the frame timer
	private void resetFrameTiming() 
	{
		totalFrameTime = 0;
		lastFrameTime = System.currentTimeMillis();
		sampleIndex = 0;

		// Seeding all 8 samples with 40 ms makes the first averages start at 40 rather than 0.
		for (int i = 0; i < 8; i++)
			frameTimes[i] = 40;

		frameTimeSum = 40 * 8;
	}

	// Calculates a rolling average frame time
	private int computeFrameDelta() 
	{
		long time = System.currentTimeMillis();

		int dt = (int) (time - lastFrameTime);
		totalFrameTime += dt;
		lastFrameTime = time;

		// The cap applies only to the average, and totalFrameTime still gets the full gap. A 2000
		// ms stall gives sum 320 - 40 + 500 = 780, an average of 97.
		if (dt > 500)
			dt = 500;

		frameTimeSum -= frameTimes[sampleIndex]; // remove oldest frame time
													// from sum
		frameTimeSum += dt;
		// add newest frame time to sum
		frameTimes[sampleIndex] = dt; // save newest frame time

		// Addition binds before &, so this is (sampleIndex + 1) & 7, which wraps the index 7 back
		// to 0.
		sampleIndex = sampleIndex + 1 & 0x7;
		// Shifting right by 3 divides by the 8 samples.
		return (frameTimeSum >> 3); // average over the 8 samples

	}

	/*
	 * ************************************************************************************* *
	 * * * State Machine * * * * *
	 * *************************************************************************************
	 */
	// Selects the next scene which the engine will process prior to render
	private Scene selectState() {
		// No Scene With Menu Active!
		if (menuActive)
			return null;

		// Level 4 also requests exit. Levels 3, 6 and any unknown level keep the current scene.
		switch (Storage.getLevel())
		{
			case 0:
				return menuScreen;
			case 1:
				return this;
			case 2:
				return highScoreScreen;
			case 3:
				return currentState;
			case 4 /* EXIT */:
				exitRequested = true;
				return null;
			case 6:
				return currentState;
		}
		return currentState;
	}

}
