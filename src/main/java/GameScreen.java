/**
 * A screen the game loop runs as a Scene.
 */
public interface GameScreen extends Scene {
}
