import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's MIDlet: the intro and title before the menus, the menus' upkeep, and the course play
 * as the level-1 scene. Game units: a cell is 1024 wide, heights are in the same units, the aim
 * turns 1024 steps a full circle.
 */
public final class MiniGolfCastles extends GameMIDlet
{
	// Scene phases
	private static final int CHOOSE = 0;
	/**
	 * CHOOSE is only entered without a link; with one, the play starts in WAIT.
	 */
	private static final int WAIT = 1;
	private static final int LOAD = 2;
	private static final int PLAY = 3;
	private static final int END = 4;
	private static final int CLOSED = 5;

	// Ball states, as Actor3D and Camera read them: 0 is aiming
	private static final int AIM = 0;
	private static final int ROLL = 1;
	private static final int FLY = 2;
	private static final int HOLED = 3;

	// Logical directions, as the screen shows them
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int UP = 3;
	private static final int DOWN = 4;

	// Physics, in game units and seconds
	private static final float MAX_SPEED = 5000f;
	private static final float FRICTION = 1200f;
	private static final float SLOPE_PULL = 1800f;
	private static final float BOUNCE = 0.7f;
	private static final float STOP_SPEED = 40f;
	private static final float CUP_RADIUS = 200f;
	private static final float CUP_SPEED = 2500f;
	private static final int STEP_UP = 64;
	private static final int FLY_TIME = 1200;
	private static final int FLY_HEIGHT = 2048;
	private static final int OVERVIEW_TIME = 2000;
	private static final int HOLED_TIME = 1500;

	// One high-score table per course: its title, then the score column
	private static final int[][] TABLES = { { 60, 63 }, { 61, 63 }, { 62, 63 } };

	/**
	 * These are static so that the static getters StageView calls can read them without an
	 * instance.
	 */
	private static int phase;
	private static int ballState;
	private static byte[][] heights;
	private static byte[][] surfaces;
	private static float ballX;
	private static float ballY;
	private static float ballZ;
	private static float velX;
	private static float velY;
	private static float elevation;
	private static int aim;
	/**
	 * -1 means no load is under way; render draws the load bar only while this is 0 or more.
	 */
	private static int loadProgress = -1;
	private static boolean quitting;

	private StageView view;
	private NetGame net;
	private boolean opened;
	private int netMode;
	private int courseIndex;
	private int holeIndex;
	private int holeCount;
	private byte[][][] holeHeights;
	private byte[][][] holeSurfaces;
	private byte[][][] holeObjects;
	private byte[][][] holeCameras;
	private int[][] holeInfo;
	private int strokes;
	private int parTotal;
	private int score;
	private int power;
	private int powerStep;
	private boolean charging;
	private int turning;
	private int zoom = 20;
	private int timer;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int leaving;
	private boolean preloaded;
	private boolean firePressed;
	private boolean fireReleased;
	private boolean titleKey;
	private boolean introOver;
	private long titleStart;
	private Image titleImage;
	private Command backCommand;
	private Command okCommand;
	private int lastSound;
	private int lastVibration;
	private int lastLanguage;
	private int lastOrientation;

	/*
	 * Statics StageView calls
	 */
	public static boolean updateLoading(int progress)
	{
		// progress runs 0 to 100: at 50 on a 240-wide screen the bar is (240 - 40) * 50 / 100 =
		// 100 pixels.
		loadProgress = progress;
		GameMIDlet.getInstance().repaintNow();
		// Back pressed during a load asks to quit it
		return quitting;
	}

	// the ground height at (x, y), in game units times 8
	public static int getHeightAt(int x, int y)
	{
		// For example, a ground of 1000 units returns 8000.
		return groundAt(x, y) << 3;
	}

	/**
	 * The surface code of the cell holding (x, y); 0 means no ground, and also comes back off the
	 * grid or before a hole is loaded.
	 */
	public static int getSurfaceAt(int x, int y)
	{
		// A cell is 1024 wide, so x = 2600 is column 2; negative coordinates are refused below
		// rather than shifted.
		int col = x >> 10;
		int row = y >> 10;
		if (surfaces == null || x < 0 || y < 0 || row >= surfaces.length || col >= surfaces[row].length)
			return 0;
		return surfaces[row][col];
	}

	public static int getDirection()
	{
		return aim;
	}

	public static float getElevation()
	{
		return elevation;
	}

	public static boolean isActive()
	{
		return ballState == ROLL || ballState == FLY;
	}

	public static boolean isFinished()
	{
		return phase == END;
	}

	public static int getGameState()
	{
		return phase;
	}

	public static int getGameSubState()
	{
		return ballState;
	}

	// a in 1024ths of a turn; 1024 in the result is 1.0
	public static int sin(int a)
	{
		return (int) (Math.sin(a * Math.PI / 512.0) * 1024.0);
	}

	public static int cos(int a)
	{
		return (int) (Math.cos(a * Math.PI / 512.0) * 1024.0);
	}

	/*
	 * The ground: slopes 2 and 5 rise a cell over their width toward +x and -x, 3 and 4 toward +y
	 * and -y
	 */
	private static int groundAt(int x, int y)
	{
		int s = getSurfaceAt(x, y);
		if (s == 0)
			return 0;
		// The cell's height byte times 128, so one height step is an eighth of a cell.
		int h = heights[y >> 10][x >> 10] * 128;
		switch (s)
		{
			case 2:
				// The offset within the cell: at x = 2600 the ground is h + 552.
				return h + (x & 1023);
			case 5:
				return h + 1023 - (x & 1023);
			case 3:
				return h + (y & 1023);
			case 4:
				return h + 1023 - (y & 1023);
		}
		return h;
	}

	// no ground, or a step up the ball cannot roll over
	private static boolean blocked(float x, float y)
	{
		// STEP_UP is half a height step, so a rise of one full step (128) always blocks.
		return getSurfaceAt((int) x, (int) y) == 0 || groundAt((int) x, (int) y) - ballZ > STEP_UP;
	}

	/**
	 * Moves the ball for secs: a slope pulls it down its fall line, friction slows it, a wall
	 * reflects the part of its speed that crosses it. Returns whether it hit a wall.
	 */
	static boolean roll(float secs)
	{
		// Each slope pulls down its fall line: surface 2 rises toward +x, so it pushes velX toward
		// -x.
		switch (getSurfaceAt((int) ballX, (int) ballY))
		{
			case 2:
				velX -= SLOPE_PULL * secs;
				break;
			case 5:
				velX += SLOPE_PULL * secs;
				break;
			case 3:
				velY -= SLOPE_PULL * secs;
				break;
			case 4:
				velY += SLOPE_PULL * secs;
				break;
		}
		float speed = (float) Math.sqrt(velX * velX + velY * velY);
		if (speed > 0)
		{
			// Friction shortens the speed and keeps the direction; max(0, ...) keeps it from
			// reversing the ball. For example, speed 100 with friction 30 this step leaves 70.
			float slower = Math.max(0, speed - FRICTION * secs) / speed;
			velX *= slower;
			velY *= slower;
		}
		boolean hit = false;
		float x = ballX + velX * secs;
		float y = ballY + velY * secs;
		// x is tried alone with the old y, then y with the new x, so a ball along a wall keeps
		// sliding; into a corner both parts bounce.
		if (blocked(x, ballY))
		{
			velX = -velX * BOUNCE;
			x = ballX;
			hit = true;
		}
		if (blocked(x, y))
		{
			velY = -velY * BOUNCE;
			y = ballY;
			hit = true;
		}
		ballX = x;
		ballY = y;
		// The ball always sits on the ground while rolling; height in flight is carried by
		// elevation.
		ballZ = groundAt((int) x, (int) y);
		return hit;
	}

	// a slow ball stops, except on a slope, which goes on pulling it
	static boolean stopped()
	{
		int s = getSurfaceAt((int) ballX, (int) ballY);
		// Squares are compared to avoid a square root; surfaces 2 to 5 are slopes and never stop
		// the ball.
		return velX * velX + velY * velY < STOP_SPEED * STOP_SPEED && (s < 2 || s > 5);
	}

	// the ball drops when it reaches the cup slowly enough
	static boolean captured(int cupX, int cupY)
	{
		// The cup is at its cell's centre: cell 3 gives 3 * 1024 + 512 = 3584.
		float dx = ballX - (cupX * 1024 + 512);
		float dy = ballY - (cupY * 1024 + 512);
		return dx * dx + dy * dy < CUP_RADIUS * CUP_RADIUS && velX * velX + velY * velY < CUP_SPEED * CUP_SPEED;
	}

	// a course's score is higher for fewer strokes
	static int courseScore(int par, int strokes)
	{
		// For example, par 18 in 20 strokes scores 100 * (36 - 20) = 1600; 36 strokes or more
		// score 0.
		return Math.max(0, 100 * (2 * par - strokes));
	}

	/*
	 * MIDlet upkeep
	 */
	protected final void prepareGame()
	{
		try
		{
			DataInputStream in;
			// With no record the golfer stays 0; a failed read is ignored and leaves the current
			// value.
			if ((in = Storage.openRecordReader("profile")) != null)
			{
				Profile.selectedFigure = in.readInt();
				in.close();
			}
			Storage.closeRecords();
		}
		catch (Exception e)
		{
		}
		// The settings slots: 3 sound, 0 vibration, 2 language, 14 orientation; 0 means on for
		// sound and vibration.
		lastSound = Storage.getIntSlot(3);
		lastVibration = Storage.getIntSlot(0);
		lastLanguage = Storage.getIntSlot(2);
		lastOrientation = Storage.getIntSlot(14);
		vibrator.setEnabled(lastVibration == 0);
	}

	protected final void saveState()
	{
		try
		{
			DataOutputStream out = Storage.openRecordWriter("profile");
			out.writeInt(Profile.selectedFigure);
			out.close();
			Storage.closeRecords();
		}
		catch (Exception e)
		{
		}
	}

	protected final void releaseResources()
	{
		// Set first, so that updateLoading tells a load under way to stop.
		quitting = true;
		if (net != null)
			net.close();
		net = null;
		if (view != null)
			view.dispose();
		view = null;
	}

	protected final void onPause()
	{
		// Held keys are let go, so the play stays where it is until the resume
		turning = 0;
		firePressed = false;
	}

	protected final void initGame()
	{
		// The pause stopped the music: the menus and the play each have their own track
		soundManager.play(Storage.getLevel() == 1 ? 1 : 0, -1);
	}

	// Applies what the menus changed in the settings slots, each only when it changed
	protected final void refreshState()
	{
		int v;
		if ((v = Storage.getIntSlot(3)) != lastSound)
		{
			lastSound = v;
			soundManager.setEnabled(v == 0);
			// Turning the sound back on restarts the menu track.
			soundManager.play(0, -1);
		}
		if ((v = Storage.getIntSlot(0)) != lastVibration)
		{
			lastVibration = v;
			vibrator.setEnabled(v == 0);
		}
		if ((v = Storage.getIntSlot(2)) != lastLanguage)
		{
			lastLanguage = v;
			ResourceLoader.loadLocale(v);
		}
		if ((v = Storage.getIntSlot(14)) != lastOrientation)
		{
			lastOrientation = v;
			canvas.setLandscape(v == 1);
		}
	}

	protected final void renderOverlay(Graphics g)
	{
		// A resume leaves the last frame behind the menus: clear it once
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Storage.dirty = false;
	}

	public final int[][] getScoreTables()
	{
		return TABLES;
	}

	public final String getLabel(int score)
	{
		// A score's label is its number, without formatting.
		return Integer.toString(score);
	}

	/*
	 * The intro and title, before the menus
	 */
	protected final void onEnterMenu()
	{
		titleStart = System.currentTimeMillis();
		titleImage = ResourceLoader.createImage(14);
		soundManager.play(0, -1);
	}

	protected final void onExitMenu()
	{
		titleImage = null;
		soundManager.play(0, -1);
	}

	protected final void startGame()
	{
		// A key pressed during the intro does not skip the title
		titleKey = false;
		introOver = true;
	}

	protected final boolean handleInput(int totalTime)
	{
		if (titleKey)
		{
			titleKey = false;
			return false;
		}
		return true;
	}

	protected final void renderScene(Graphics g)
	{
		clear(g);
		int y = screenHeight / 3;
		if (titleImage != null)
			g.drawImage(titleImage, screenWidth / 2, y, Graphics.HCENTER | Graphics.VCENTER);
		text(g, ResourceLoader.getString(88), y, Font.SIZE_LARGE);
		if (titleShown())
			text(g, ResourceLoader.getString(87), screenHeight * 2 / 3, Font.SIZE_SMALL);
	}

	// the intro shows for two seconds, or until the first run's questions
	private boolean titleShown()
	{
		return introOver || System.currentTimeMillis() - titleStart >= 2000;
	}

	/*
	 * The course play, the level-1 scene
	 */
	public final void onStart()
	{
		netMode = Storage.getIntSlot(6);
		// Course 1 is the least; startCourse reads resource 9 + courseIndex and the high scores
		// use table courseIndex - 1.
		courseIndex = Math.max(1, Storage.getIntSlot(5));
		quitting = false;
		leaving = 0;
		firePressed = false;
		turning = 0;
		ballState = AIM;
		loadProgress = -1;
		if (view == null)
			view = new StageView(screenWidth, screenHeight);
		view.setScreenSize(screenWidth, screenHeight);
		StageView.camera.resize(screenWidth, screenHeight);
		backCommand = new Command(ResourceLoader.getString(12), Command.BACK, 1);
		canvas.addCommand(backCommand, null);
		soundManager.play(1, -1);
		if (netMode == 0)
		{
			preloaded = false;
			// Alone, the golfer is chosen first; with a link the choice is skipped.
			phase = CHOOSE;
		}
		else
		{
			opened = false;
			net = new NetGame(this);
			// role 1 hosts on its chosen course, role 2 joins and plays the host's
			net.startMode(netMode == 1 ? 5 : 2);
			phase = WAIT;
		}
	}

	public final void onTransition()
	{
		// leaving is set by a key or command and handled here once, then cleared.
		if (leaving == 0)
			return;
		int action = leaving;
		leaving = 0;
		canvas.removeCommand(backCommand);
		if (okCommand != null)
			canvas.removeCommand(okCommand);
		okCommand = null;
		// close() ends a link that is up; a host still waiting or a search still going ends here
		if (net != null && !opened && !BluetoothManager.isConnected())
			BluetoothManager.disconnect();
		if (net != null)
			net.close();
		net = null;
		soundManager.play(0, -1);
		// 1 goes on to the course's high scores, 2 back to the main menu
		if (action == 1)
			MenuScreen.setNavigation(1, 7);
		menuScreen.selectOption(action);
	}

	public final void onUpdate(int frameTime, int totalTime)
	{
		switch (phase)
		{
			case CHOOSE:
				if (!preloaded)
				{
					// The figures are preloaded once per onStart, on the first frame of the
					// choice.
					view.preloadFigures();
					loadProgress = -1;
					preloaded = true;
				}
				if (turning == LEFT || turning == RIGHT)
					Profile.selectedFigure = (Profile.selectedFigure + (turning == RIGHT ? 1 : 3)) % 4;
				// Consumed here, so one press steps the golfer once.
				turning = 0;
				if (firePressed)
				{
					firePressed = false;
					startCourse();
				}
				break;
			case WAIT:
				updateWait();
				break;
			case LOAD:
				loadHole();
				break;
			case PLAY:
				updatePlay(frameTime);
				break;
			case END:
				// A link lost at the end before the other side's result arrived closes the play.
				if (net != null && !net.isConnected() && !net.resultReceived)
					phase = CLOSED;
				break;
		}
		// a link that drops before the course ends closes
		if (net != null && opened && phase < END && !net.isConnected())
			phase = CLOSED;
	}

	private void updateWait()
	{
		if (!opened)
		{
			// The link comes up first; the game is opened on it only once.
			if (BluetoothManager.isConnected())
			{
				net.open();
				opened = true;
			}
			return;
		}
		if (!net.isConnected())
			return;
		if (netMode == 1)
		{
			// The hello is sent each frame until the other side starts, carrying the course as one
			// byte.
			if (!net.started)
				net.sendHello(new byte[] { (byte) courseIndex });
			if (net.joined)
				startCourse();
		}
		else if (net.ready)
		{
			// the host's hello carries its course
			courseIndex = net.playerScore;
			net.sendMove(new byte[] { 1 });
			startCourse();
		}
	}

	private void startCourse()
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					ResourceLoader.readBytes(9 + courseIndex)));
			// Layout: hole count, then per hole width, height, par, the height rows, the surface
			// rows, tee column and row, cup column and row, the objects each with a length byte,
			// and the camera rows of 7 bytes. A failed read leaves the holes read so far and nulls
			// after them.
			holeCount = in.readUnsignedByte();
			holeHeights = new byte[holeCount][][];
			holeSurfaces = new byte[holeCount][][];
			holeObjects = new byte[holeCount][][];
			holeCameras = new byte[holeCount][][];
			// holeInfo holds tee column and row in 0 and 1, cup column and row in 2 and 3, par in
			// 4.
			holeInfo = new int[holeCount][5];
			parTotal = 0;
			for (int i = 0; i < holeCount; i++)
			{
				int w = in.readUnsignedByte();
				int h = in.readUnsignedByte();
				holeInfo[i][4] = in.readUnsignedByte();
				parTotal += holeInfo[i][4];
				holeHeights[i] = readRows(in, h, w);
				holeSurfaces[i] = readRows(in, h, w);
				for (int j = 0; j < 4; j++)
					holeInfo[i][j] = in.readUnsignedByte();
				holeObjects[i] = new byte[in.readUnsignedByte()][];
				for (int j = 0; j < holeObjects[i].length; j++)
					in.readFully(holeObjects[i][j] = new byte[in.readUnsignedByte()]);
				holeCameras[i] = readRows(in, in.readUnsignedByte(), 7);
			}
		}
		catch (Exception e)
		{
		}
		// strokes count across the whole course, not per hole.
		holeIndex = 0;
		strokes = 0;
		phase = LOAD;
	}

	private static byte[][] readRows(DataInputStream in, int rows, int width) throws IOException
	{
		byte[][] data = new byte[rows][width];
		for (int i = 0; i < rows; i++)
			in.readFully(data[i]);
		return data;
	}

	private void loadHole()
	{
		heights = holeHeights[holeIndex];
		surfaces = holeSurfaces[holeIndex];
		// The tee cell's centre: column 2 gives 2560.
		ballX = holeInfo[holeIndex][0] * 1024 + 512;
		ballY = holeInfo[holeIndex][1] * 1024 + 512;
		ballZ = groundAt((int) ballX, (int) ballY);
		velX = velY = elevation = 0;
		// 256 is a quarter turn, so the first shot points toward +y.
		aim = 256;
		ballState = AIM;
		charging = false;
		view.loadCourse(holeObjects[holeIndex], heights, surfaces, holeCameras[holeIndex], courseIndex, Profile.selectedFigure);
		loadProgress = -1;
		// Back during the load skips the camera setup and leaves the phase at LOAD.
		if (quitting)
			return;
		StageView.resetCamera();
		StageView.setCameraMode(2);
		// The overview camera shows for 2000 ms or until a key.
		timer = OVERVIEW_TIME;
		phase = PLAY;
	}

	private void updatePlay(int frameTime)
	{
		// A frame counts at most 100 ms, so a 500 ms frame after a resume moves the ball only 0.1
		// s.
		float secs = Math.min(frameTime, 100) / 1000f;
		int sub = -1;
		switch (ballState)
		{
			case AIM:
				// The overview ends when its timer runs out, or at once on a turn or a charge.
				if (timer > 0 && (timer -= frameTime) <= 0 || turning != 0 || charging)
				{
					timer = 0;
					StageView.setCameraMode(0);
				}
				if (turning == LEFT || turning == RIGHT)
					aim = aim + (turning == LEFT ? 1 : -1) * Math.max(1, frameTime / 2) & 1023;
				else if (turning != 0)
					zoom = Math.max(0, Math.min(40, zoom + (turning == UP ? -1 : 1)));
				StageView.setCameraDistance(zoom);
				if (firePressed)
				{
					firePressed = false;
					charging = true;
					power = 0;
					powerStep = 1;
				}
				if (charging)
				{
					// the power swings between 0 and 100 while FIRE is held
					power += powerStep * Math.max(1, frameTime / 10);
					if (power >= 100 || power <= 0)
					{
						power = Math.max(0, Math.min(100, power));
						powerStep = -powerStep;
					}
				}
				if (fireReleased)
				{
					fireReleased = false;
					if (charging)
						shoot();
				}
				break;
			case ROLL:
				boolean hit = false;
				// short steps, so that no step crosses a wall cell
				for (int i = 0; i < 4; i++)
					hit |= roll(secs / 4);
				if (hit)
					vibrator.vibrate(50);
				// A cannon switches the ball to FLY, and then the cup and stop checks are skipped.
				sub = enterCannon();
				if (ballState == ROLL)
				{
					if (captured(holeInfo[holeIndex][2], holeInfo[holeIndex][3]))
					{
						ballState = HOLED;
						timer = HOLED_TIME;
					}
					else if (stopped())
					{
						velX = velY = 0;
						ballState = AIM;
						StageView.setCameraMode(0);
					}
				}
				break;
			case FLY:
				fly(frameTime);
				break;
			case HOLED:
				if ((timer -= frameTime) <= 0)
				{
					// After the last hole the course ends rather than loading again.
					if (++holeIndex < holeCount)
						phase = LOAD;
					else
						finishCourse();
				}
				break;
		}
		// The view's z axis is -ballY; its height is the ground plus the flight's arc.
		StageView.updateActors((int) ballX, (int) (ballZ + elevation), (int) -ballY, ballState, ballState == FLY, sub, aim);
	}

	private void shoot()
	{
		charging = false;
		// For example, power 40 at aim 256: velX = 0 and velY = 5000 * 40 / 100 = 2000.
		velX = MAX_SPEED * power / 100 * cos(aim) / 1024;
		velY = MAX_SPEED * power / 100 * sin(aim) / 1024;
		strokes++;
		ballState = ROLL;
		StageView.setCameraMode(1);
		if (net != null)
			net.sendPing(new byte[] { (byte) strokes });
	}

	// A cannon (object 0x31, its landing cell after its rotation) that the ball enters fires it; its index goes to updateActors
	private int enterCannon()
	{
		byte[][] objects = holeObjects[holeIndex];
		for (int i = 0; i < objects.length; i++)
		{
			byte[] o = objects[i];
			// A cannon needs 7 bytes: column and row in 1 and 2, the landing cell in 5 and 6.
			if (o[0] == 0x31 && o.length >= 7 && (int) ballX >> 10 == o[1] && (int) ballY >> 10 == o[2])
			{
				fromX = o[1] * 1024 + 512;
				fromY = o[2] * 1024 + 512;
				toX = o[5] * 1024 + 512;
				toY = o[6] * 1024 + 512;
				velX = velY = 0;
				timer = 0;
				ballState = FLY;
				// Camera 7 for a flight toward +y or along the row, 8 toward -y.
				StageView.setCameraMode(toY >= fromY ? 7 : 8);
				return i;
			}
		}
		return -1;
	}

	private void fly(int frameTime)
	{
		timer += frameTime;
		// t runs from 0 to 1 over FLY_TIME, 1200 ms.
		float t = Math.min(1f, timer / (float) FLY_TIME);
		ballX = fromX + (toX - fromX) * t;
		ballY = fromY + (toY - fromY) * t;
		ballZ = groundAt((int) ballX, (int) ballY);
		// A parabola peaking at t = 0.5: 4 * 2048 * 0.25 = 2048.
		elevation = 4 * FLY_HEIGHT * t * (1 - t);
		if (t >= 1)
		{
			elevation = 0;
			ballState = AIM;
			StageView.setCameraMode(0);
		}
	}

	private void finishCourse()
	{
		phase = END;
		score = courseScore(parTotal, strokes);
		view.startFigureAnimation(Profile.selectedFigure);
		okCommand = new Command(ResourceLoader.getString(11), Command.OK, 1);
		canvas.addCommand(okCommand, null);
		if (net == null)
		{
			// Table 0 belongs to course 1.
			highScoreScreen.submitScore(courseIndex - 1, new int[] { score });
		}
		else
		{
			// the end, then the final strokes to check against the other side's
			net.sendEnd(new byte[] { (byte) strokes });
			net.sendAndCheck(new byte[] { (byte) strokes });
		}
	}

	public final void render(Graphics g)
	{
		if (loadProgress >= 0)
		{
			clear(g);
			text(g, ResourceLoader.getString(78), screenHeight / 2 - 20, Font.SIZE_MEDIUM);
			g.setColor(0xffffff);
			g.drawRect(20, screenHeight / 2, screenWidth - 40, 8);
			// The bar fills in proportion to loadProgress out of 100.
			g.fillRect(20, screenHeight / 2, (screenWidth - 40) * loadProgress / 100, 8);
			return;
		}
		switch (phase)
		{
			case CHOOSE:
				clear(g);
				if (preloaded)
					view.drawSpinningFigure(g);
				text(g, ResourceLoader.getString(73), 20, Font.SIZE_MEDIUM);
				text(g, "< " + ResourceLoader.getString(74 + Profile.selectedFigure) + " >", screenHeight / 2, Font.SIZE_LARGE);
				break;
			case WAIT:
				clear(g);
				text(g, ResourceLoader.getString(netMode == 1 ? 81 : 82), screenHeight / 2, Font.SIZE_MEDIUM);
				break;
			case PLAY:
				view.render(g, true);
				text(g, ResourceLoader.getFormattedString(70, new String[] { "" + (holeIndex + 1), "" + holeCount }) + "  "
						+ ResourceLoader.getFormattedString(90, new String[] { "" + holeInfo[holeIndex][4] }), 4, Font.SIZE_SMALL);
				text(g, ResourceLoader.getFormattedString(71, new String[] { "" + strokes }), 20, Font.SIZE_SMALL);
				if (net != null)
					text(g, ResourceLoader.getFormattedString(86, new String[] { "" + net.opponentScore }), 36, Font.SIZE_SMALL);
				if (charging)
				{
					text(g, ResourceLoader.getString(72), screenHeight - 60, Font.SIZE_SMALL);
					g.setColor(0xffff00);
					g.fillRect(20, screenHeight - 42, (screenWidth - 40) * power / 100, 8);
				}
				if (ballState == HOLED)
					text(g, ResourceLoader.getString(91), screenHeight / 2, Font.SIZE_LARGE);
				break;
			case END:
				clear(g);
				view.drawAnimatedFigure(g, Profile.selectedFigure);
				text(g, ResourceLoader.getString(79), 20, Font.SIZE_MEDIUM);
				// the golfer beside the score, by name, since the stand-in renderer draws no figure
				text(g, ResourceLoader.getString(74 + Profile.selectedFigure), 35, Font.SIZE_SMALL);
				text(g, ResourceLoader.getFormattedString(71, new String[] { "" + strokes }), 50, Font.SIZE_MEDIUM);
				if (net == null)
					text(g, ResourceLoader.getFormattedString(80, new String[] { "" + score }), 80, Font.SIZE_MEDIUM);
				else if (net.finished && net.resultReceived)
				{
					text(g, ResourceLoader.getFormattedString(86, new String[] { "" + net.opponentScore }), 80, Font.SIZE_MEDIUM);
					// Fewer strokes than the other side wins; more loses; equal is a tie.
					text(g, ResourceLoader.getString(strokes < net.opponentScore ? 83 : strokes > net.opponentScore ? 84 : 85), 110, Font.SIZE_LARGE);
				}
				else
					text(g, ResourceLoader.getString(92), 80, Font.SIZE_SMALL);
				break;
			case CLOSED:
				clear(g);
				text(g, ResourceLoader.getString(89), screenHeight / 2, Font.SIZE_MEDIUM);
				break;
		}
	}

	private static void clear(Graphics g)
	{
		g.setColor(0x10304a);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void text(Graphics g, String s, int y, int size)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size));
		g.setColor(0xffffff);
		g.drawString(s, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The logical direction of a key: in portrait the keys are as they are; in landscape the axes
	 * turn with the screen, as MenuScreen maps them.
	 */
	private static int direction(int key, int action)
	{
		boolean left = key == Canvas.KEY_NUM4 || action == Canvas.LEFT;
		boolean right = key == Canvas.KEY_NUM6 || action == Canvas.RIGHT;
		boolean up = key == Canvas.KEY_NUM2 || action == Canvas.UP;
		boolean down = key == Canvas.KEY_NUM8 || action == Canvas.DOWN;
		// Without reverseNavigation the axes turn: down is LEFT, up RIGHT, left UP, right DOWN.
		if (!reverseNavigation)
			return down ? LEFT : up ? RIGHT : left ? UP : right ? DOWN : 0;
		return left ? LEFT : right ? RIGHT : up ? UP : down ? DOWN : 0;
	}

	public final void onKeyPressed(int keyCode, int gameAction)
	{
		boolean fire = keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE;
		// the title: 5 or the left soft key leaves it, once the intro is over
		if (menuState == 3)
		{
			if (fire && titleShown())
				titleKey = true;
			return;
		}
		// FIRE is latched until read; any other key is held in turning until it is released.
		if (fire)
			firePressed = true;
		else
			turning = direction(keyCode, gameAction);
	}

	public final void onKeyReleased(int keyCode, int gameAction)
	{
		if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
		{
			fireReleased = true;
			// on the end screen FIRE goes on as the OK command does
			if (phase == END)
				leaving = net == null ? 1 : 2;
		}
		else if (phase != CHOOSE)
			turning = 0;
	}

	public final void onCommand(Command cmd)
	{
		if (cmd.getCommandType() == Command.BACK)
		{
			// quitting also stops a load under way through updateLoading.
			quitting = true;
			leaving = 2;
		}
		else if (cmd == okCommand)
			leaving = net == null ? 1 : 2;
	}
}
