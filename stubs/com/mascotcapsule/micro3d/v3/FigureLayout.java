// Stand-in for the MascotCapsule Micro3D v3 API: a layout for a renderer that draws nothing, so it
// keeps nothing.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	public final void setCenter(int x, int y) {
	}

	public final void setPerspective(int near, int far, int width, int height) {
	}

	public final void setAffineTrans(AffineTrans trans) {
	}
}
