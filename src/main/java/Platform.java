/**
 * Makes the parts GameMIDlet is built from.
 */
public final class Platform {
	public static final Display2 createCanvas() {
		return new GameScreen2();
	}

	public static final MidiPlayer createSoundManager() {
		return new MidiPlayer();
	}

	public static final MenuRenderer createRenderer() {
		return new MenuRenderer();
	}

	public static final HighScoreScreen createGameLoop() {
		return new HighScoreScreen();
	}
}
