// Stand-in for the MascotCapsule Micro3D v3 API: a model that draws nothing; its data is not parsed.
package com.mascotcapsule.micro3d.v3;

public class Figure {
	public Figure(byte[] data) {
	}

	public final void setTexture(Texture texture) {
	}

	public final void setPosture(ActionTable action, int index, int frame) {
	}
}
