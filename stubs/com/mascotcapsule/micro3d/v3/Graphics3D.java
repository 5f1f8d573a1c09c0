// Stand-in for the MascotCapsule Micro3D v3 API: a renderer that draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	public final void bind(Graphics g) {
	}

	public final void release(Graphics g) {
	}

	public final void flush() {
	}

	public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
			int command, int count, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
	}
}
