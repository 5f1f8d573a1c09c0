/*
 * Builds a single textured quad for micro3d rendering. The constructor finds the
 * `Actor3D.bodyTable` row whose first column equals the id, copies that row's rectangle into
 * `quad` and sizes it. `setPosition` stores one point, and `draw` passes `quad` and `position` to
 * `renderPrimitives` with the shared texture. The texture and unit width and height are static, so
 * every instance's `setSize` uses the ratio from the last matched row.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class Billboard {
	private int[] quad;
	private int[] position;
	private static Texture texture;
	private static float unitWidth;
	private static float unitHeight;

	public Billboard(int id) {
	  if (texture == null) {
		texture = Actor3D.loadTexture();
	  }
	  if (quad == null) {
		this.quad = new int[8];
		this.position = new int[3];
		for (int row = 0; row < Actor3D.bodyCount; row++) {
		  if (id == Actor3D.bodyTable[row * 9 + 0]) {
			// Rows are 9 ints wide; columns 4 to 7 bound a rectangle whose spans give the aspect
			// ratio and also fill `quad[3..6]`.
			unitHeight = (Actor3D.bodyTable[row * 9 + 7] - Actor3D.bodyTable[row * 9 + 5]);
			unitWidth = (Actor3D.bodyTable[row * 9 + 6] - Actor3D.bodyTable[row * 9 + 4]);
			this.quad[2] = 0;
			this.quad[3] = Actor3D.bodyTable[row * 9 + 4] * 256 / 256;
			this.quad[4] = Actor3D.bodyTable[row * 9 + 5] * 256 / 256;
			this.quad[5] = Actor3D.bodyTable[row * 9 + 6] * 256 / 256;
			this.quad[6] = Actor3D.bodyTable[row * 9 + 7] * 256 / 256;
			this.quad[7] = 0;
			float depth;
			setSize(depth = Actor3D.bodyTable[row * 9 + 3], depth);
		  }
		}
	  }
	}

	public final void setSize(float width, float height) {
	  // Only width is scaled, e.g. a 32 by 16 rectangle and `setSize(100, 100)` give
	  // `quad[0]=200`, `quad[1]=100`.
	  float ratio = unitWidth / unitHeight;
	  this.quad[0] = (int) (width * ratio);
	  this.quad[1] = (int) height;
	}

	public final void setPosition(int x, int y, int z) {
	  this.position[0] = x;
	  this.position[1] = y;
	  this.position[2] = z;
	}

	public final void draw(Graphics3D gfx, FigureLayout flo) {
	  gfx.renderPrimitives(texture, 0, 0, flo, Actor3D.effect, 83898392, 1, this.position, this.position,
		  this.quad, this.position);
	}
  }
