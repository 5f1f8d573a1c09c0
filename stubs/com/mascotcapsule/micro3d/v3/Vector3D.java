// Stand-in for the MascotCapsule Micro3D v3 API: an integer vector (4096 = 1.0).
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x, y, z;

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// Scales the vector to length 4096; a zero vector stays zero.
	public final void unit() {
		double l = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (l == 0) {
			return;
		}
		set((int) Math.round(x / l * 4096), (int) Math.round(y / l * 4096), (int) Math.round(z / l * 4096));
	}
}
