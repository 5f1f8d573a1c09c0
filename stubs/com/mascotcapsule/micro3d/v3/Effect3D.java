// Stand-in for the MascotCapsule Micro3D v3 API: effects for a renderer that draws nothing, so it
// keeps nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	public final void setTransparency(boolean transparency) {
	}
}
