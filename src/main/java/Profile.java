/**
 * The player's profile.
 */
public final class Profile {
	// The chosen golfer, 0 to 3 (figures 70 to 73).
	public static int selectedFigure;
}
