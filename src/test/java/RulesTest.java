import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules the play rests on: slopes, walls, the cup, the course score, the camera's easing and quads. */
public class RulesTest {
    /**
     * These reach the statics of the test's own MiniGolfCastles, not those of any Phone's loader.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = MiniGolfCastles.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static float get(String name) throws Exception {
        Field f = MiniGolfCastles.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(null);
    }

    /** A hole of one row: surfaces and heights, the ball at (x, y) with speed (vx, vy). */
    private static void hole(String surfaces, String heights, float x, float y, float vx, float vy) throws Exception {
        // Each digit becomes the cell value, so "121" gives surfaces 1, 2, 1.
        byte[][] s = new byte[1][surfaces.length()], h = new byte[1][surfaces.length()];
        for (int i = 0; i < surfaces.length(); i++) {
            s[0][i] = (byte) (surfaces.charAt(i) - '0');
            h[0][i] = (byte) (heights.charAt(i) - '0');
        }
        set("surfaces", s);
        set("heights", h);
        set("ballX", x);
        set("ballY", y);
        set("ballZ", (float) (MiniGolfCastles.getHeightAt((int) x, (int) y) >> 3));
        set("velX", vx);
        set("velY", vy);
    }

    @Test
    public void aSlopePullsTheBallDownAndKeepsItRolling() throws Exception {
        // surface 2 rises a cell toward +x: the middle of the slope is half a cell up
        hole("121", "000", 1536, 512, 0, 0);
        // x 1536 is the middle of cell 1, which spans 1024 to 2048, so half a cell up is 512.
        // getHeightAt gives that times 8, which hole shifts back by 3 for ballZ.
        assertEquals(512 << 3, MiniGolfCastles.getHeightAt(1536, 512));
        assertFalse(MiniGolfCastles.stopped());
        MiniGolfCastles.roll(0.1f);
        // The pull is toward -x, the low side of the slope.
        assertTrue(get("velX") < 0);
        assertEquals(0, get("velY"), 0);
        // surface 4 rises toward -y: it pulls toward +y
        hole("141", "000", 1536, 512, 0, 0);
        MiniGolfCastles.roll(0.1f);
        assertTrue(get("velY") > 0);
    }

    @Test
    public void aWallOrAStepUpReflectsTheBallAndFrictionStopsIt() throws Exception {
        // The ball is in cell 1, moving toward surface 0 in cell 2. roll reports the hit, and both
        // speed components bounce while the position stays put.
        hole("110", "000", 2000, 512, 1000, 200);
        assertTrue(MiniGolfCastles.roll(0.1f));
        assertTrue(get("velX") < 0);
        assertTrue(get("velY") > 0);
        assertEquals(2000, get("ballX"), 0);
        // a flat cell one cell higher is a wall too
        hole("118", "008", 2000, 512, 1000, 0);
        assertTrue(MiniGolfCastles.roll(0.1f));
        // friction: 1200 a second takes a speed of 100 to rest
        hole("111", "000", 1536, 512, 100, 0);
        // 1200 a second over 0.1 s takes off 120, more than the speed of 100, so the ball rests
        // and roll reports no hit.
        assertFalse(MiniGolfCastles.roll(0.1f));
        assertTrue(MiniGolfCastles.stopped());
    }

    @Test
    public void theCupTakesOnlyASlowBallNearItsCentre() throws Exception {
        // The cup's centre is 1536. At 150 off, a speed of 1000 is taken and 3000 is not; at 300
        // off, even a speed of 100 misses.
        hole("161", "000", 1536 + 150, 512, 1000, 0);
        assertTrue(MiniGolfCastles.captured(1, 0));
        hole("161", "000", 1536 + 150, 512, 3000, 0);
        assertFalse(MiniGolfCastles.captured(1, 0));
        hole("161", "000", 1536 + 300, 512, 100, 0);
        assertFalse(MiniGolfCastles.captured(1, 0));
    }

    @Test
    public void fewerStrokesScoreHigherAndNoScoreIsNegative() {
        assertTrue(MiniGolfCastles.courseScore(5, 3) > MiniGolfCastles.courseScore(5, 4));
        // Thirty strokes on par 5 gives a negative raw score, which is clamped to 0.
        assertEquals(0, MiniGolfCastles.courseScore(5, 30));
    }

    @Test
    public void theFollowingCameraEasesOntoItsTargetAndStaysThere() throws Exception {
        Camera camera = new Camera(240, 240);
        // row 0 the overview, row 1 one cell from (0, 0) to (1200, 1200)
        camera.setMap(new byte[][] { { 0, 0, 0, 10, 10, 0, 5 }, { 0, 0, 0, 10, 10, 0, 5 } });
        camera.update(600, 0, -600, 1, 0, 0, 0);
        // the mode has run for 14 seconds: the view is on the target, not past it
        Field start = Camera.class.getDeclaredField("modeStartTime");
        start.setAccessible(true);
        // Backdating the mode's start by 14 seconds puts the easing past its end.
        start.setLong(null, System.currentTimeMillis() - 14000);
        camera.update(900, 0, -600, 1, 0, 0, 1);
        assertEquals(900, (Float) Phone.field(camera, "targetX"), 0.5f);
    }

    @Test
    public void crossedEdgeTellsWhetherAPointLiesInsideTheQuad() {
        // a square turned 45 degrees around (0, 0)
        float[] quad = { 0, -100, 100, 0, 0, 100, -100, 0 };
        // Inside means |x| + |y| < 100: (40, 40) gives 80 and is inside, (60, 60) gives 120 and is
        // outside.
        assertTrue(Course.crossedEdge(0, 0, quad));
        assertTrue(Course.crossedEdge(40, 40, quad));
        assertFalse(Course.crossedEdge(60, 60, quad));
        assertFalse(Course.crossedEdge(-90, -90, quad));
    }
}
