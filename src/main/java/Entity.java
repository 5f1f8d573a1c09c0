/*
 * Base for drawable scene objects. The constructor looks up a figure and a motion by type, plus a
 * sprite when no figure exists. render combines the host transform, the object's own rotation and
 * position, and a shared base rotation before drawing. The first constructor creates three static
 * transforms that every instance and subclass reuses, so their contents are valid only within a
 * single render call. Objects whose x/z point lies outside the camera's wedge are not drawn.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Entity {
    public float cullRadius;
    public int type;
    public float posX;
    public float posY;
    public float posZ;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public float yaw;
    public Billboard sprite2D;
    public Figure figure;
    public AffineTrans localTrans;
    private ActionTable actionTable;
    public Effect3D effect;
    public static AffineTrans scaleTrans;
    public static AffineTrans worldTrans;
    public static AffineTrans baseRotation;

    public Entity(final int type, final float cullRadius) {
        this.type = type;
        this.cullRadius = cullRadius;
        // Scales start at 1, and only type 47 changes them, inside render.
        this.scaleX = (this.scaleY = (this.scaleZ = 1.0f));
        this.localTrans = new AffineTrans();
        this.figure = (Figure) Actor3D.findItem(type);
        this.actionTable = Actor3D.findMotion(type);
        if (this.figure == null) {
            this.sprite2D = Actor3D.findSprite(type);
        }
        if (Entity.scaleTrans == null) {
            Entity.scaleTrans = new AffineTrans();
            Entity.worldTrans = new AffineTrans();
            (Entity.baseRotation = new AffineTrans()).setIdentity();
            Entity.baseRotation.rotationX(3072);
            Entity.scaleTrans.setIdentity();
            Entity.baseRotation.mul(Entity.scaleTrans);
        }
    }

    /**
     * The values are truncated to int when written into the transform, so 10.9 lands at 10.
     */
    public final void setTransform(final float posX, final float posY, final float posZ, final float yaw) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.yaw = yaw;
        this.localTrans.setIdentity();
        this.localTrans.rotationY((int)yaw);
        this.localTrans.m03 = (int)posX;
        this.localTrans.m13 = (int)posY;
        this.localTrans.m23 = (int)posZ;
    }

    public void render(final Graphics3D graphics3D, final FigureLayout figureLayout, final AffineTrans affineTrans) {
        boolean scaled = false;
        int drawX;
        int drawY;
        int drawZ;
        switch (type) {
            // These types take their height from StageView.getHeightAt at the x/z point and ignore
            // posY.
            case 27:
            case 28:
            case 29:
            case 30:
                drawX = (int)posX;
                drawY = (int)StageView.getHeightAt(posX, posZ);
                drawZ = (int)posZ;
                break;
            // Type 44 also poses its figure at frame 1400000 of action 0 while StageView is
            // active, and at frame 0 otherwise. Without a figure or action table it is only
            // positioned.
            case 44:
                drawX = (int)posX;
                drawY = (int)StageView.getHeightAt(posX, posZ);
                drawZ = (int)posZ;
                if (this.figure != null && this.actionTable != null) {
                    if (StageView.isActive()) {
                        this.figure.setPosture(this.actionTable, 0, 1400000);
                        break;
                    }
                    this.figure.setPosture(this.actionTable, 0, 0);
                    break;
                }
                break;
            case 47:
                drawX = (int)posX;
                drawY = (int)StageView.getHeightAt(posX, posZ);
                drawZ = (int)posZ;
                scaleY = (scaleX = 1.0f);
                // Only the z axis stretches, by StageView.getDirectionFraction; x and y are reset
                // to 1 on every call.
                scaleZ = StageView.getDirectionFraction();
                scaled = true;
                break;
            default:
                drawX = (int)posX;
                drawY = (int)posY;
                drawZ = (int)posZ;
                break;
        }
        localTrans.setIdentity();
        localTrans.rotationY((int)yaw);
        localTrans.m03 = drawX;
        localTrans.m13 = drawY;
        localTrans.m23 = drawZ;
        // Culling runs after localTrans is updated, so the stored transform tracks the drawn
        // position even for objects that are skipped.
        if (!StageView.camera.isInView(drawX, drawZ, cullRadius)) {
            return;
        }
        // The world transform is the host transform times local times base rotation. The scale is
        // appended last, so it acts on the model first.
        Entity.worldTrans.mul(affineTrans, localTrans);
        Entity.worldTrans.mul(Entity.baseRotation);
        if (this.figure != null) {
            if (scaled) {
                Entity.scaleTrans.setIdentity();
                // Scales are converted to 4096-based fixed point, so a fraction of 0.5 becomes
                // 2048.
                Entity.scaleTrans.m00 = (int)(scaleX * 4096.0f);
                Entity.scaleTrans.m11 = (int)(scaleY * 4096.0f);
                Entity.scaleTrans.m22 = (int)(scaleZ * 4096.0f);
                Entity.worldTrans.mul(Entity.scaleTrans);
            }
            figureLayout.setAffineTrans(Entity.worldTrans);
            graphics3D.renderFigure(this.figure, 0, 0, figureLayout, effect);
            return;
        }
        // Entities without a figure draw their sprite with the same transform, and no scale is
        // applied to it.
        figureLayout.setAffineTrans(Entity.worldTrans);
        this.sprite2D.draw(graphics3D, figureLayout);
    }
}
