import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Object type 0x30: it has neither figure nor sprite, so it draws nothing (Entity.render would
 * throw on the missing sprite and end the frame).
 */
public final class MarkerPart extends Entity {
	public MarkerPart(final int type, final float cullRadius) {
		super(type, cullRadius);
	}

	/**
	 * Draws nothing; this override keeps Entity.render from running for markers.
	 */
	public final void render(final Graphics3D graphics3D, final FigureLayout figureLayout, final AffineTrans affineTrans) {
	}
}
