import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The hole's ground: one coloured quad per ground cell and a wall quad on each edge towards no
 * ground or the grid border, built once by load in view units (a cell is 120, a height step 15).
 */
public final class Course {
    /**
     * Quads (0x04000000) with one colour per face (0x0800), as SparkleEffect's lines use 0x02000800.
     */
    static final int QUADS_COLOR_PER_FACE = 0x04000800;
    // Corner k of a cell is (col + CORNER_COL[k], row + CORNER_ROW[k]); edge e runs from corner e
    // to corner e + 1 and faces the neighbour (row + EDGE_ROW[e], col + EDGE_COL[e]).
    static final int[] CORNER_COL = {0, 1, 1, 0};
    static final int[] CORNER_ROW = {0, 0, 1, 1};
    /**
     * Edge 1 runs from corner 1 to corner 2 along col + 1 and faces the cell at col + 1.
     */
    static final int[] EDGE_COL = {0, 1, 0, -1};
    static final int[] EDGE_ROW = {-1, 0, 1, 0};
    // flat green and wall colour of courses 1 to 3
    private static final int[] GREEN = {0x3C9A3C, 0x4C8C34, 0x5AA44A};
    private static final int[] WALL = {0x8A7A66, 0x6E6E78, 0x9A6A4A};
    /**
     * Shared empty arrays for the unused per-vertex inputs of renderPrimitives.
     */
    static final int[] NONE = new int[0];
    private Effect3D effect = new Effect3D();
    private int groundCount;
    private int[] groundVertices;
    private int[] groundColors;
    private int wallCount;
    private int[] wallVertices;
    private int[] wallColors;

    public final void reset() {
        this.groundCount = 0;
        this.groundVertices = null;
        this.groundColors = null;
        this.wallCount = 0;
        this.wallVertices = null;
        this.wallColors = null;
    }

    /**
     * Cells outside the grid count as no ground.
     */
    static boolean isGround(final byte[][] surfaces, final int row, final int col) {
        // Each row's own length is checked, so ragged grids work; surface 0 is no ground.
        return row >= 0 && row < surfaces.length && col >= 0 && col < surfaces[row].length && surfaces[row][col] != 0;
    }

    /**
     * Height of corner k of a cell in height steps: slopes 2 to 5 raise the corners of their high
     * edge (+x, +row, -row, -x) by 8.
     */
    static int cornerHeight(final int height, final int surface, final int k) {
        // Surface 2 at height 3 gives corners 3, 11, 11, 3, so 45, 165, 165, 45 in view units.
        final int raised = surface == 2 ? CORNER_COL[k] : surface == 5 ? 1 - CORNER_COL[k] : surface == 3 ? CORNER_ROW[k] : surface == 4 ? 1 - CORNER_ROW[k] : 0;
        return height + 8 * raised;
    }

    /**
     * The first pass counts the quads, the second allocates and fills them.
     */
    public final void load(final byte[][] courseData, final byte[][] surfaceData, final byte[][] objectData, final int courseIndex) {
        // An index outside 1 to 3 uses the colours of course 1.
        final int c = courseIndex < 1 || courseIndex > 3 ? 0 : courseIndex - 1;
        final int green = GREEN[c];
        // slopes three quarters as bright, the tee half way to white
        final int slope = (green >> 1 & 0x7F7F7F) + (green >> 2 & 0x3F3F3F);
        // Each channel becomes c + (255 - c) / 2, which cannot carry: 0x3C9A3C gives 0x9DCC9D.
        final int tee = green + ((0xFFFFFF ^ green) >> 1 & 0x7F7F7F);
        for (int pass = 0; pass < 2; ++pass) {
            if (pass == 1) {
                // Twelve ints per quad: four corners of x, y and z.
                this.groundVertices = new int[this.groundCount * 12];
                this.groundColors = new int[this.groundCount];
                this.wallVertices = new int[this.wallCount * 12];
                this.wallColors = new int[this.wallCount];
            }
            // Counts restart each pass and serve as write positions, so both passes must skip and
            // add the same quads.
            this.groundCount = 0;
            this.wallCount = 0;
            for (int row = 0; row < surfaceData.length; ++row) {
                for (int col = 0; col < surfaceData[row].length; ++col) {
                    final int surface = surfaceData[row][col];
                    if (surface == 0) {
                        continue;
                    }
                    if (pass == 1) {
                        final int v = this.groundCount * 12;
                        for (int k = 0; k < 4; ++k) {
                            this.groundVertices[v + k * 3] = (col + CORNER_COL[k]) * 120;
                            this.groundVertices[v + k * 3 + 1] = cornerHeight(courseData[row][col], surface, k) * 15;
                            // Rows run along negative z.
                            this.groundVertices[v + k * 3 + 2] = -(row + CORNER_ROW[k]) * 120;
                        }
                        this.groundColors[this.groundCount] = surface == 6 ? 0x202020 : surface == 7 ? tee : surface == 1 ? green : slope;
                    }
                    ++this.groundCount;
                    for (int e = 0; e < 4; ++e) {
                        if (isGround(surfaceData, row + EDGE_ROW[e], col + EDGE_COL[e])) {
                            continue;
                        }
                        if (pass == 1) {
                            // bottom from corner e to e + 1 along the ground, then back 30 higher
                            final int v = this.wallCount * 12;
                            for (int k = 0; k < 4; ++k) {
                                // Edge 1 visits corners 1, 2, 2, 1: bottom along the ground, top
                                // back the other way.
                                final int corner = (e + (k < 2 ? k : 3 - k)) & 3;
                                this.wallVertices[v + k * 3] = (col + CORNER_COL[corner]) * 120;
                                // 30 units are two height steps above the ground corner.
                                this.wallVertices[v + k * 3 + 1] = cornerHeight(courseData[row][col], surface, corner) * 15 + (k < 2 ? 0 : 30);
                                this.wallVertices[v + k * 3 + 2] = -(row + CORNER_ROW[corner]) * 120;
                            }
                            this.wallColors[this.wallCount] = WALL[c];
                        }
                        ++this.wallCount;
                    }
                }
            }
        }
    }

    /**
     * The camera position is not used: every quad is handed over each frame.
     */
    public final void render(final Graphics3D g, final FigureLayout layout, final AffineTrans viewTrans, final int camX, final int camY, final int camZ) {
        layout.setAffineTrans(viewTrans);
        // Before load the arrays are null and the counts 0, so nothing is drawn.
        if (this.groundCount > 0) {
            g.renderPrimitives(null, 0, 0, layout, this.effect, QUADS_COLOR_PER_FACE, this.groundCount, this.groundVertices, NONE, NONE, this.groundColors);
        }
        if (this.wallCount > 0) {
            g.renderPrimitives(null, 0, 0, layout, this.effect, QUADS_COLOR_PER_FACE, this.wallCount, this.wallVertices, NONE, NONE, this.wallColors);
        }
    }

    /**
     * Whether (x, y) lies inside the quad {x0, y0, ... x3, y3} of either winding: on the same side
     * of all four edges, a point on an edge counting as inside.
     */
    public static final boolean crossedEdge(final float x, final float y, final float[] quad) {
        boolean left = false;
        boolean right = false;
        for (int i = 0; i < 8; i += 2) {
            // The last vertex pairs with the first.
            final int j = (i + 2) & 7;
            final float cross = (quad[j] - quad[i]) * (y - quad[i + 1]) - (quad[j + 1] - quad[i + 1]) * (x - quad[i]);
            if (cross > 0.0f) {
                left = true;
            }
            else if (cross < 0.0f) {
                right = true;
            }
        }
        // The same-side test only describes the inside of a convex quad.
        return !(left && right);
    }
}
