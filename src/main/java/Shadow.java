import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * The walls' shadows: a dark translucent strip 30 view units wide on each ground cell along every
 * edge that Course gives a wall, one unit above the ground.
 */
public final class Shadow {
    /**
     * Course's coloured quads plus half blending (0x20).
     */
    private static final int QUADS_HALF_BLEND = Course.QUADS_COLOR_PER_FACE | 0x20;
    private Effect3D effect;
    private int count;
    private int[] vertices;
    private int[] colors;

    public Shadow() {
        this.effect = new Effect3D();
        this.effect.setTransparency(true);
    }

    /**
     * Heights come from StageView.getHeightAt at each strip's centre, so the hole must already be
     * the game's current one.
     */
    public final void load(final byte[][] surfaceData) {
        // Pass 0 only counts the wall edges; pass 1 sizes the arrays to that count, 12 ints a
        // quad, and fills them.
        for (int pass = 0; pass < 2; ++pass) {
            if (pass == 1) {
                this.vertices = new int[this.count * 12];
                this.colors = new int[this.count];
            }
            this.count = 0;
            for (int row = 0; row < surfaceData.length; ++row) {
                for (int col = 0; col < surfaceData[row].length; ++col) {
                    if (surfaceData[row][col] == 0) {
                        continue;
                    }
                    for (int e = 0; e < 4; ++e) {
                        // Only an edge whose neighbour is not ground gets a strip.
                        if (Course.isGround(surfaceData, row + Course.EDGE_ROW[e], col + Course.EDGE_COL[e])) {
                            continue;
                        }
                        if (pass == 1) {
                            // corners e and e + 1 on the edge, then the same moved 30 into the cell
                            final int ax = (col + Course.CORNER_COL[e]) * 120;
                            final int az = -(row + Course.CORNER_ROW[e]) * 120;
                            final int bx = (col + Course.CORNER_COL[(e + 1) & 3]) * 120;
                            final int bz = -(row + Course.CORNER_ROW[(e + 1) & 3]) * 120;
                            // The offset points into the cell, away from the wall's side.
                            final int dx = -Course.EDGE_COL[e] * 30;
                            final int dz = Course.EDGE_ROW[e] * 30;
                            // The height is taken at the strip's centre, plus 1 so the strip draws
                            // above the ground.
                            final int y = (int)StageView.getHeightAt((ax + bx + dx) / 2.0f, (az + bz + dz) / 2.0f) + 1;
                            final int[] corners = {ax, az, bx, bz, bx + dx, bz + dz, ax + dx, az + dz};
                            final int v = this.count * 12;
                            for (int k = 0; k < 4; ++k) {
                                this.vertices[v + k * 3] = corners[k * 2];
                                this.vertices[v + k * 3 + 1] = y;
                                this.vertices[v + k * 3 + 2] = corners[k * 2 + 1];
                            }
                            this.colors[this.count] = 0x202020;
                        }
                        ++this.count;
                    }
                }
            }
        }
    }

    public final void render(final Graphics3D g, final FigureLayout layout, final AffineTrans viewTrans) {
        // A hole with no walls draws nothing.
        if (this.count > 0) {
            layout.setAffineTrans(viewTrans);
            g.renderPrimitives(null, 0, 0, layout, this.effect, QUADS_HALF_BLEND, this.count, this.vertices, Course.NONE, Course.NONE, this.colors);
        }
    }
}
