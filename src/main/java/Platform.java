/**
 * Makes the parts GameMIDlet is built from.
 */
public final class Platform {
	/**
	 * Each factory returns a new object on every call, so whoever calls it keeps the one instance
	 * GameMIDlet uses.
	 */
	public static final Display2 createCanvas() {
		return new GameScreen2();
	}

	public static final MidiPlayer createSoundManager() {
		return new MidiPlayer();
	}

	public static final MenuRenderer createVibrator() {
		return new MenuRenderer();
	}

	public static final HighScoreScreen createHighScoreScreen() {
		return new HighScoreScreen();
	}
}
