/*
 * Entity that draws its figure plus five rising, spiralling particles and an overlay figure spun
 * by a random amount each frame. Particle timing is kept in wall-clock milliseconds. Each lives
 * about 600 ms, is then hidden and rescheduled 400 to 4399 ms later, and gets new random speed,
 * offsets and spin when it next starts. `render` culls against the camera, draws the figure,
 * updates each particle's points and colour, draws all five as one primitive batch, then draws the
 * overlay.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

public final class SparkleEffect extends Entity {
	private Random random = new Random();
    private Figure overlayFigure;
    private Texture sparkTexture;
    /**
     * Six ints per particle: two identical xyz points, so each particle is drawn as a point pair.
     */
    private int[] vertices;
    private int[] colors;
    /**
     * Per particle: [0] rise speed 50 to 149, or -1 while waiting; [1] start time in ms; [2] and
     * [3] x and z offsets from -35 to 34.
     */
    private int[][] particleData;
    private float[] particleSpin;

    int overlayAngle = 0;

    public SparkleEffect(int id, float cullRadius) {
        super(id, cullRadius);
        this.overlayFigure = (Figure) Actor3D.findItem(58);
        this.sparkTexture = Actor3D.loadTexture();
        this.vertices = new int[30];
        this.colors = new int[5];
        this.particleData = new int[5][5];
        this.particleSpin = new float[5];

        for (int index = 0; index < 5; index++) {
            if (random.nextInt(2) > 0) {
                // Start the particle already in flight with random speed, offsets and spin
                this.particleData[index][0] = 50 + random.nextInt(100);
                // The start time is up to 299 ms in the past, so the initial particles are out of
                // phase.
                this.particleData[index][1] = (int) System.currentTimeMillis() - random.nextInt(300);
                this.particleData[index][2] = random.nextInt(70) - 35;
                this.particleData[index][3] = random.nextInt(70) - 35;
                this.particleSpin[index] = random.nextFloat() - 0.5F;
                continue;
            }
            // Schedule the particle to appear later and hide it for now
            this.particleData[index][1] = (int) System.currentTimeMillis() + 400 + random.nextInt(4000);
            // A y of -20000 moves a waiting particle far from the effect until it starts.
            this.vertices[index * 6 + 1] = -20000;
            this.vertices[index * 6 + 4] = -20000;
            this.particleData[index][0] = -1;
        }
    }

    @Override
    public final void render(Graphics3D gfx, FigureLayout flo, AffineTrans parentTrans) {
        int posXi = (int) this.posX;
        int posYi = (int) this.posY;
        int posZi = (int) this.posZ;

        if (!StageView.camera.isInView(posXi, posZi, this.cullRadius)) {
            return;
        }

        // The overlay angle grows by 0 to 799 per frame, so its spin speed jitters.
        this.overlayAngle = this.overlayAngle + random.nextInt(800);
        this.localTrans.setIdentity();
        this.localTrans.rotationY((int) this.yaw);
        this.localTrans.m03 = posXi;
        this.localTrans.m13 = posYi;
        this.localTrans.m23 = posZi;
        Entity.worldTrans.mul(parentTrans, this.localTrans);
        Entity.worldTrans.mul(Entity.baseRotation);

        if (this.figure != null) {
            flo.setAffineTrans(Entity.worldTrans);
            gfx.renderFigure(this.figure, 0, 0, flo, this.effect);
        } else {
            flo.setAffineTrans(Entity.worldTrans);
        }

        for (int p = 0; p < 5; p++) {
            int now;
            // A particle whose start time has passed is drawn; a waiting one (speed -1) first gets
            // fresh speed, offsets and spin.
            if ((now = (int) System.currentTimeMillis()) >= this.particleData[p][1]) {
                if (this.particleData[p][0] == -1) {
                    this.particleData[p][0] = 50 + random.nextInt(100);
                    this.particleData[p][2] = random.nextInt(70) - 35;
                    this.particleData[p][3] = random.nextInt(70) - 35;
                    this.particleSpin[p] = random.nextFloat() - 0.5F;
                }

                // One step per 25 ms, e.g. 250 ms elapsed gives step 10. The particle circles at
                // radius 20 by step times spin, and rises by step times speed over 10, e.g. speed
                // 100 rises 100.
                int step = (now - this.particleData[p][1]) / 25;
                float cosOff = (float) (20.0 * Math.cos(step * this.particleSpin[p]));

                float sinOff = (float) (20.0 * Math.sin(step * this.particleSpin[p]));

                float rise = (step * this.particleData[p][0]) / 10;

                // Red is full and green fades by 8 per step, e.g. 220 at step 0, 140 at step 10,
                // 28 at step 24.
                this.colors[p] = 16711680 + ((220 - 8 * step) << 8) + 0;
                this.vertices[p * 6] = (int) (posXi + cosOff + this.particleData[p][2]);
                this.vertices[p * 6 + 1] = (int) (posYi + 670 + rise);
                this.vertices[p * 6 + 2] = (int) (posZi + sinOff + this.particleData[p][3]);
                this.vertices[p * 6 + 3] = this.vertices[p * 6];
                this.vertices[p * 6 + 4] = this.vertices[p * 6 + 1];
                this.vertices[p * 6 + 5] = this.vertices[p * 6 + 2];
            }

            // Waiting particles have a start time in the future, so only particles live for 600 ms
            // or more are hidden and rescheduled here.
            if (now - this.particleData[p][1] >= 600) {
                this.particleData[p][1] = now + 400 + random.nextInt(4000);
                this.particleData[p][0] = -1;
                this.vertices[p * 6 + 1] = -20000;
                this.vertices[p * 6 + 4] = -20000;
            }
        }

        // Particle vertices already include the entity position, so only the parent transform is
        // applied.
        flo.setAffineTrans(parentTrans);
        gfx.renderPrimitives(this.sparkTexture, 0, 0, flo, this.effect, 33556480, 5, this.vertices, new int[0], new int[0], this.colors);

        if (this.overlayFigure != null) {
            // Transparency is set on the shared effect before the overlay, which uses the same
            // translation with a Y rotation by `overlayAngle`.
            this.effect.setTransparency(true);
            this.localTrans.rotationY(this.overlayAngle);
            Entity.worldTrans.mul(parentTrans, this.localTrans);
            Entity.worldTrans.mul(Entity.baseRotation);
            flo.setAffineTrans(Entity.worldTrans);
            gfx.renderFigure(this.overlayFigure, 0, 0, flo, this.effect);
        }
    }
}
