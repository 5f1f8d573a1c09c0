/*
 * Draws a part made of a shell figure, a main figure, a brief flash and a ring of eight billboard
 * particles, all timed from the last call to restart. render stores the point it draws at in a
 * static array that Camera reads back in its modes 7 and 8, so the array holds the position of the
 * most recently rendered part. render also reuses Entity's shared world transform and overwrites
 * it on every call.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

public final class ActorPart extends Entity {
    private Random random;
    private float[] cosTable;
    private float[] sinTable;
    private Billboard particles;
    private Figure flashFigure;
    private Figure shellFigure;
    private long startTime;
    /**
     * Holds one scale per particle direction. All entries are zero until restart fills them with
     * values in [1, 2), and render skips zero entries, so no particles show before the first
     * restart.
     */
    private float[] particleScales;
    /**
     * Eight steps of this quarter-pi angle cover the full circle, which gives the sin and cos
     * tables one direction per particle.
     */
    float angleStep;
    /**
     * Every render call writes this, even when the part is then culled, and getLastPosition
     * returns the array itself.
     */
    private static float[] lastPosition;

    static {
        ActorPart.lastPosition = new float[3];
    }

    public ActorPart(final int type, final float cullRadius) {
        super(type, cullRadius);
        this.random = new Random();
        this.particleScales = new float[8];
        this.angleStep = 0.7853982f;
        this.shellFigure = (Figure) Actor3D.findItem(26);
        this.particles = new Billboard(36);
        this.flashFigure = (Figure) Actor3D.findItem(55);
        this.cosTable = new float[8];
        this.sinTable = new float[8];
        for (int i = 0; i < 8; ++i) {
            final float angle = i * this.angleStep;
            this.cosTable[i] = (float) Math.cos(angle);
            this.sinTable[i] = (float) Math.sin(angle);
        }
    }

    public final void restart() {
        this.startTime = System.currentTimeMillis();
        for (int i = 0; i < 8; ++i) {
            this.particleScales[i] = 1.0f + this.random.nextFloat();
        }
    }

    public static float[] getLastPosition() {
        return ActorPart.lastPosition;
    }

    public final void render(final Graphics3D graphics3D, final FigureLayout figureLayout, final AffineTrans affineTrans) {
        final long elapsed = System.currentTimeMillis() - this.startTime;
        // Only the main figure, the flash and the particles use this elevation-shifted X; the
        // shell below is placed at the raw posX.
        final int drawX = (int)(this.posX + StageView.getElevation());
        final int drawY = (int)this.posY;
        final int drawZ = (int)this.posZ;
        ActorPart.lastPosition[0] = drawX;
        ActorPart.lastPosition[1] = drawY;
        ActorPart.lastPosition[2] = drawZ;
        if (!StageView.camera.isInView(drawX, drawZ, this.cullRadius)) {
            return;
        }
        this.localTrans.setIdentity();
        this.localTrans.rotationY((int)this.yaw);
        this.localTrans.m03 = (int)this.posX;
        this.localTrans.m13 = (int)this.posY;
        this.localTrans.m23 = (int)this.posZ;
        Entity.worldTrans.mul(affineTrans, this.localTrans);
        Entity.worldTrans.mul(Entity.baseRotation);
        figureLayout.setAffineTrans(Entity.worldTrans);
        graphics3D.renderFigure(this.shellFigure, 0, 0, figureLayout, this.effect);
        this.localTrans.setIdentity();
        this.localTrans.rotationY((int)this.yaw);
        this.localTrans.m03 = drawX;
        this.localTrans.m13 = drawY;
        this.localTrans.m23 = drawZ;
        Entity.worldTrans.mul(affineTrans, this.localTrans);
        Entity.worldTrans.mul(Entity.baseRotation);
        figureLayout.setAffineTrans(Entity.worldTrans);
        graphics3D.renderFigure(this.figure, 0, 0, figureLayout, this.effect);
        // The flash figure reuses the layout just set for the main figure, so for the first 250 ms
        // it is drawn with the same transform.
        if (elapsed < 250L) {
            graphics3D.renderFigure(this.flashFigure, 0, 0, figureLayout, this.effect);
        }
        if (this.particles != null) {
            // Advances one particle step every 20 ms. At step 0 a particle sits at y 250 and z
            // 330, because the quadratic terms cancel the 375 and the 250 exactly. At step 50
            // (1000 ms) those terms reach zero, which leaves y 725 and z 613 before the
            // directional spread is applied.
            final int step = (int)elapsed / 20;
            for (int i = 0; i < 8; ++i) {
                if (this.particleScales[i] != 0.0f) {
                    final float spreadZ = 0.866f * this.particleScales[i] * step * this.cosTable[i];
                    final float spreadX = this.particleScales[i] * step * this.sinTable[i];
                    final float spreadY = 0.5f * this.particleScales[i] * step * this.cosTable[i];
                    this.particles.setPosition((int)spreadX, (int)(250 + 2 * step + 375 - 0.15f * (50 - step) * (50 - step) - spreadY), (int)(2 * step / 3 + 330 + spreadZ + 250.0f - 0.1f * (50 - step) * (50 - step)));
                    // The size shrinks linearly and is clamped at zero. With a scale of 1.5 it is
                    // 130 at step 0, 80 at step 20 and zero from step 52.
                    final float size = Math.max(0.0f, 130.0f - (this.particleScales[i] + 1.0f) * step);
                    this.particles.setSize(size, size);
                    this.particles.draw(graphics3D, figureLayout);
                }
            }
        }
    }
}
