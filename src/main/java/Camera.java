/*
 * Places a 3D camera each frame according to one of several numbered modes, eases its target
 * through a grid of map cells, and tests points against a horizontal viewing wedge. The map, the
 * current cell and most of the mode state are static, so every Camera instance shares them.
 * setPivot must run before setMap, because setMap reads the pivot to choose the two cells it
 * links. After that, update sets the eye and target, and applyLookAt builds the view transform and
 * recomputes the wedge that isInView reads, so culling follows the pose from the last applyLookAt.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Camera {
    /**
     * These are the half-angles of the culling wedge, 30 degrees on each side of the view
     * direction, given in radians.
     */
    private static float angleLeft = -0.5235988f;
    private static float angleRight = 0.5235988f;
    public float posX;
    public float posY;
    public float posZ;
    private float targetX;
    private float targetY;
    private float targetZ;
    private static float viewX;
    private static float viewY;
    private static float viewZ;
    private static float pivotX;
    private static float pivotY;
    /**
     * Map rows of the first and the last cell that contain the pivot; 0 means that no such cell
     * was found.
     */
    private static int sideAIndex;
    private static int sideBIndex;
    private static int mode;
    private static long modeStartTime = 0;
    private static boolean resetView;
    private float clipA;
    private float clipB;
    private float clipC;
    private float clipD;
    /**
     * Row 0 holds the pose used by mode 2. Each later row is a cell: camera x, y and height are at
     * indices 0, 5 and 6, and its bounding box is at indices 1 to 4. All values are in units of
     * 120.
     */
    private static byte[][] map;
    private static int currentCell;
    public FigureLayout layout;
    public AffineTrans viewTrans;
    private Vector3D eye;
    private Vector3D center;
    private Vector3D up;
    /**
     * Half-width of the quads that setMap builds between the pivot and a cell.
     */
    private int radius = 220;
    private float[] sideAEdge;
    private float[] sideBEdge;

    public Camera(final int width, final int height) {
        this.sideAEdge = new float[8];
        this.sideBEdge = new float[8];
        this.layout = new FigureLayout();
        this.layout.setCenter(width >> 1, height >> 1);
        // The height is the width scaled by the aspect ratio, so a 240 by 320 screen gives 225280
        // and 300373.
        this.layout.setPerspective(64, 32767, 4096 * 55, (int)(height / (float)width * 4096.0f * 55));
        this.viewTrans = new AffineTrans();
        this.eye = new Vector3D();
        this.center = new Vector3D();
        this.up = new Vector3D();
    }

    public static void clearMap() {
        map = null;
    }

    public final void setMap(final byte[][] newMap) {
        map = newMap;
        currentCell = 1;
        sideAIndex = 0;
        sideBIndex = 0;
        // Row 0 is skipped, and a cell matches only when the pivot lies strictly inside its box.
        for (int i = 1; i < newMap.length; ++i) {
            final byte[] cell = newMap[i];
            final int minX = 120 * cell[1];
            final int maxX = 120 * cell[3];
            final int minY = 120 * cell[2];
            final int maxY = 120 * cell[4];
            if ((int)Camera.pivotX > minX && (int)Camera.pivotX < maxX && (int)Camera.pivotY > minY && (int)Camera.pivotY < maxY) {
                final float cellX = 120.0f * Camera.map[i][0];
                final float cellY = 120.0f * Camera.map[i][5];
                final float dx = cellX - Camera.pivotX;
                final float dy = cellY - Camera.pivotY;
                float edgeY;
                if (dy == 0.0f) {
                    edgeY = (float)this.radius;
                }
                else {
                    // (edgeX, edgeY) is a vector of length radius that is perpendicular to (dx,
                    // dy). For dx 240 and dy 0 it is (0, 220); for dx 0 and dy 120 it is (220, 0).
                    // The sign below keeps the corner order the same whichever side of the pivot
                    // the cell lies on.
                    edgeY = (float)Math.sqrt(dx * dx * (this.radius * this.radius) / (dx * dx + dy * dy));
                }
                float edgeX;
                if (dx == 0.0f) {
                    edgeX = (float)this.radius;
                }
                else {
                    edgeX = -(dy * edgeY) / dx;
                }
                int sign = 1;
                if (dx < 0.0f || (dx == 0.0f && dy > 0.0f)) {
                    sign = -1;
                }
                // quad spanning from the pivot to the cell centre, widened by the radius
                final float[] edge = new float[8];
                edge[0] = Camera.pivotX + sign * edgeX;
                edge[1] = Camera.pivotY + sign * edgeY;
                edge[2] = cellX + sign * edgeX;
                edge[3] = cellY + sign * edgeY;
                edge[4] = cellX - sign * edgeX;
                edge[5] = cellY - sign * edgeY;
                edge[6] = Camera.pivotX - sign * edgeX;
                edge[7] = Camera.pivotY - sign * edgeY;
                // The first matching cell becomes side A, and each later match overwrites side B,
                // so with three matches the last one is kept. If no cell matches, both indices
                // stay 0 and the edge arrays keep their previous contents.
                if (sideAIndex == 0) {
                    sideAIndex = i;
                    this.sideAEdge = edge;
                }
                else {
                    sideBIndex = i;
                    this.sideBEdge = edge;
                }
            }
        }
    }

    public static void requestReset() {
        resetView = true;
    }

    public final void update(final float x, final float y, final float z, final int cameraMode, final float heading, final int zoom, final int frame) {
        mode = cameraMode;
        // Frame 0, a pending reset or mode 2 snaps the eased view point onto the input and zeroes
        // the timer, so mode 1 starts its easing again from the beginning.
        if (frame == 0 || resetView || cameraMode == 2) {
            modeStartTime = 0L;
            viewX = x;
            viewY = y;
            viewZ = z;
            resetView = false;
        }
        // Modes 4 to 8 return before the map is read, so only the remaining modes need setMap to
        // have been called.
        if (cameraMode == 5) {
            int distance;
            int height;
            int lookHeight;
            if (!GameMIDlet.reverseNavigation) {
                distance = 1300;
                height = 900;
                lookHeight = 550;
            }
            else {
                distance = 1000;
                height = 700;
                lookHeight = 400;
            }
            // The eye sits away from the stage position along the stage's angle. At angle 0 it is
            // 1300 along +x and 900 up, looking at a point 550 above the stage.
            final float offsetX = (float)(distance * Math.cos(StageView.stage.ang));
            final float offsetZ = -(float)(distance * Math.sin(StageView.stage.ang));
            setPosition(StageView.stage.prev_x + offsetX, StageView.stage.prev_y + height, StageView.stage.prev_z + offsetZ);
            setTarget(StageView.stage.prev_x, StageView.stage.prev_y + lookHeight, StageView.stage.prev_z);
            return;
        }
        if (cameraMode == 4) {
            if (!GameMIDlet.reverseNavigation) {
                setPosition(-250.0f, 820.0f, 1500.0f);
                setTarget(-250.0f, 450.0f, 0.0f);
                return;
            }
            setPosition(-250.0f, 700.0f, 1100.0f);
            setTarget(-250.0f, 450.0f, 0.0f);
            return;
        }
        if (cameraMode == 6) {
            if (!GameMIDlet.reverseNavigation) {
                setPosition(0.0f, 700.0f, 1400.0f);
                setTarget(0.0f, 450.0f, 0.0f);
                return;
            }
            setPosition(0.0f, 700.0f, 1000.0f);
            setTarget(0.0f, 450.0f, 0.0f);
            return;
        }
        if (cameraMode == 7) {
            // Follows the point at which an ActorPart was last rendered.
            final float[] lastPosition = ActorPart.getLastPosition();
            setPosition(lastPosition[0] - 800.0f, lastPosition[1] + 800.0f, lastPosition[2] - 700.0f);
            setTarget(lastPosition[0] + 480.0f, lastPosition[1] + 380.0f, lastPosition[2] - 100.0f);
            return;
        }
        if (cameraMode == 8) {
            final float[] lastPosition = ActorPart.getLastPosition();
            setPosition(lastPosition[0] - 800.0f, lastPosition[1] + 800.0f, lastPosition[2] + 600.0f);
            setTarget(lastPosition[0] + 480.0f, lastPosition[1] + 380.0f, lastPosition[2] - 400.0f);
            return;
        }
        // From here on the map must have been set.
        if (map.length == 0) {
            setPosition(100.0f, 100.0f, 100.0f);
            setTarget(0.0f, 0.0f, 0.0f);
            return;
        }
        if (cameraMode == 1) {
            boolean cellChanged = false;
            // A zero start time marks a fresh start, and the handoff check below treats it as a
            // cell change.
            if (modeStartTime == 0L) {
                cellChanged = true;
                modeStartTime = System.currentTimeMillis();
            }
            final long elapsed = System.currentTimeMillis() - modeStartTime;
            // The easing fraction grows with the time since the mode started: after 700 ms each
            // frame closes 10% of the gap, and from 7000 ms on the view stays on the target.
            final float ease = Math.min(elapsed / 7000.0f, 1.0f);
            viewX += (x - viewX) * ease;
            viewY += (y - viewY) * ease;
            viewZ += (z - viewZ) * ease;
            // The cell boxes use map y as negated world z, hence -viewZ. This box test is
            // inclusive, unlike the strict test in setMap.
            if (viewX < 120 * map[currentCell][1] || viewX > 120 * map[currentCell][3] || -viewZ < 120 * map[currentCell][2] || -viewZ > 120 * map[currentCell][4]) {
                // the view left the current cell: look for the cell that contains it
                for (int i = 1; i < map.length; ++i) {
                    final byte[] cell = map[i];
                    final int minX = 120 * cell[1];
                    final int maxX = 120 * cell[3];
                    final int minY = 120 * cell[2];
                    final int maxY = 120 * cell[4];
                    if (viewX >= minX && viewX <= maxX && -viewZ >= minY && -viewZ <= maxY) {
                        currentCell = i;
                        cellChanged = true;
                        // Entering a new cell snaps the view onto the input instead of easing it
                        // across the boundary. If no cell contains the view, currentCell keeps its
                        // old value.
                        viewX = x;
                        viewY = y;
                        viewZ = z;
                        break;
                    }
                }
            }
            // When the cell changes on one of the paired cells, the stage's previous position is
            // tested against that cell's quad with Course.crossedEdge, and a true result switches
            // to the other cell of the pair.
            if (cellChanged && frame != 0) {
                if (currentCell == sideBIndex) {
                    if (Course.crossedEdge(StageView.stage.prev_x, -StageView.stage.prev_z, this.sideBEdge)) {
                        currentCell = sideAIndex;
                    }
                }
                else if (currentCell == sideAIndex && Course.crossedEdge(StageView.stage.prev_x, -StageView.stage.prev_z, this.sideAEdge)) {
                    currentCell = sideBIndex;
                }
            }
            // The eye goes to the current cell's camera point, and the target follows the eased
            // view.
            setPosition(120.0f * map[currentCell][0], 120.0f * map[currentCell][6], -120.0f * map[currentCell][5]);
            setTarget(viewX, viewY, viewZ);
            return;
        }
        if (cameraMode == 0) {
            // Chase view: the eye trails the heading by 700 + 13 * zoom and rises 600 + 0.25 *
            // zoom + 0.25 * zoom * zoom above y. At heading 0 and zoom 4 that puts it 752 back on
            // x and 605 up, aimed at a point 300 above the subject.
            setPosition(x - (float)Math.cos(heading) * (700 + zoom * 13), y + 300 + 0.25f * zoom + 0.25f * zoom * zoom + 300, z - -(float)Math.sin(heading) * (700 + zoom * 13));
            setTarget(x, y + 300, z);
            return;
        }
        if (cameraMode == 3) {
            // Only the eased view point moves here; the eye and target keep their last values.
            viewX = x;
            viewY = y;
            viewZ = z;
            return;
        }
        if (cameraMode == 2) {
            setPosition(120.0f * map[0][0], 120.0f * map[0][6], -120.0f * map[0][5]);
            // The target is the centre of row 0's box. For example, bounds 2 to 10 give 2 + (8 >>
            // 1) = 6, or 720 world units, with z negated.
            setTarget(120.0f * (map[0][1] + (map[0][3] - map[0][1] >> 1)), 0.0f, -120.0f * (map[0][2] + (map[0][4] - map[0][2] >> 1)));
        }
    }

    private void setPosition(final float posX, final float posY, final float posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    private void setTarget(final float targetX, final float targetY, final float targetZ) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    /**
     * Grid coordinates are scaled by 120 to match the map units. Call this before setMap.
     */
    public static void setPivot(final int cellX, final int cellY) {
        Camera.pivotX = cellX * 120.0f;
        Camera.pivotY = cellY * 120.0f;
    }

    public final boolean isInView(final float x, final float z, final float margin) {
        final float dx = x - this.posX;
        final float dz = z - this.posZ;
        // Each value is a 2D cross product of the offset with one rotated wedge edge. Looking
        // along +z, a point 100 ahead gives -50 here and 50 below, so it passes. A point 100 to
        // the +x side gives 86.6 and is rejected for any margin below that. Only the two sides are
        // tested; nothing limits distance.
        final float left = dx * this.clipB - dz * this.clipA;
        if (left > margin) {
            return false;
        }
        final float right = dx * this.clipD - dz * this.clipC;
        if (right < -margin) {
            return false;
        }
        return true;
    }

    private void updateFrustum() {
        final float dx = this.targetX - this.posX;
        final float dz = this.targetZ - this.posZ;
        // Only the horizontal direction counts, so the camera's pitch does not affect the wedge.
        final float invLength = 1.0f / (float)Math.sqrt(dx * dx + dz * dz);
        final float dirX = dx * invLength;
        final float dirZ = dz * invLength;
        // Rotates the unit view direction by each half-angle to get the two wedge edges, which are
        // stored in clipA to clipD.
        this.clipA = (float)Math.cos(angleLeft) * dirX - (float)Math.sin(angleLeft) * dirZ;
        this.clipB = (float)Math.cos(angleLeft) * dirZ + (float)Math.sin(angleLeft) * dirX;
        this.clipC = (float)Math.cos(angleRight) * dirX - (float)Math.sin(angleRight) * dirZ;
        this.clipD = (float)Math.cos(angleRight) * dirZ + (float)Math.sin(angleRight) * dirX;
    }

    public final float getYaw() {
        // Takes the direction from the target back to the eye, flattened to x/z, and scales the
        // result of StageView.angleOf by 6.
        final float dz = this.posZ - this.targetZ;
        final float dx = this.posX - this.targetX;
        final float invLength = 1.0f / (float)Math.sqrt(dx * dx + dz * dz);
        final float dirX = dx * invLength;
        final float dirZ = dz * invLength;
        return StageView.angleOf(dirX, dirZ) * 6.0f;
    }

    public final float getPitch() {
        final float dx = this.targetX - this.posX;
        final float dy = this.targetY - this.posY;
        final float dz = this.targetZ - this.posZ;
        final float dirY = dy * (1.0f / (float)Math.sqrt(dx * dx + dy * dy + dz * dz));
        // An upward direction returns its raw y component. Otherwise the result comes from
        // StageView.angleOf, scaled by 8 and negated.
        if (dirY > 0.0f) {
            return dirY;
        }
        return -(StageView.angleOf(-dirY, StageView.COS_45) * 8.0f);
    }

    public final void applyLookAt() {
        this.updateFrustum();
        this.eye.set((int)this.posX, (int)this.posY, (int)this.posZ);
        // center is passed as a direction relative to the eye, not as a point, and unit normalizes
        // it. The up vector is +y, with 4096 as the library's fixed-point one.
        this.center.set((int)(this.targetX - this.posX), (int)(this.targetY - this.posY), (int)(this.targetZ - this.posZ));
        this.center.unit();
        this.up.set(0, 4096, 0);
        this.viewTrans.lookAt(this.eye, this.center, this.up);
    }

    public final void resize(final int width, final int height) {
        this.layout.setCenter(width >> 1, height >> 1);
        this.layout.setPerspective(64, 32767, 4096 * 55, (int)(height / (float)width * 4096.0f * 55));
        // The reset makes the next update snap the view. Mode 6's fixed pose is applied here at
        // once, so it is in place without waiting for the next update.
        resetView = true;
        if (mode == 6) {
            if (!GameMIDlet.reverseNavigation) {
                this.setPosition(0.0f, 700.0f, 1400.0f);
                this.setTarget(0.0f, 450.0f, 0.0f);
            }
            else {
                this.setPosition(0.0f, 700.0f, 1000.0f);
                this.setTarget(0.0f, 450.0f, 0.0f);
            }
        }
    }
}
