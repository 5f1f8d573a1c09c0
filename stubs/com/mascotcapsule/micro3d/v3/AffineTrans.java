// Stand-in for the MascotCapsule Micro3D v3 API: a 3x4 fixed-point matrix (4096 = 1.0, 4096 angle
// steps a full turn). The arithmetic is real; nothing in the stand-in draws.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public final void setIdentity() {
		set(new long[] { 4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0 });
	}

	// The rotations replace the 3x3 part and keep the translation.
	public final void rotationX(int angle) {
		int c = cos(angle), s = sin(angle);
		set(new long[] { 4096, 0, 0, m03, 0, c, -s, m13, 0, s, c, m23 });
	}

	public final void rotationY(int angle) {
		int c = cos(angle), s = sin(angle);
		set(new long[] { c, 0, s, m03, 0, 4096, 0, m13, -s, 0, c, m23 });
	}

	public final void rotationZ(int angle) {
		int c = cos(angle), s = sin(angle);
		set(new long[] { c, -s, 0, m03, s, c, 0, m13, 0, 0, 4096, m23 });
	}

	// this = this * a
	public final void mul(AffineTrans a) {
		mul(this, a);
	}

	// this = a * b
	public final void mul(AffineTrans a, AffineTrans b) {
		long[] x = a.get(), y = b.get(), r = new long[12];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				long v = x[i * 4] * y[j] + x[i * 4 + 1] * y[4 + j] + x[i * 4 + 2] * y[8 + j];
				r[i * 4 + j] = (v >> 12) + (j == 3 ? x[i * 4 + 3] : 0);
			}
		}
		set(r);
	}

	// View matrix of a camera at eye looking along direction; rows are side, up and -direction.
	public final void lookAt(Vector3D eye, Vector3D direction, Vector3D up) {
		double[] f = norm(direction.x, direction.y, direction.z);
		double[] s = norm(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
		double[] u = { s[1] * f[2] - s[2] * f[1], s[2] * f[0] - s[0] * f[2], s[0] * f[1] - s[1] * f[0] };
		double[][] rows = { s, u, { -f[0], -f[1], -f[2] } };
		long[] r = new long[12];
		for (int i = 0; i < 3; i++) {
			double[] w = rows[i];
			r[i * 4] = Math.round(w[0] * 4096);
			r[i * 4 + 1] = Math.round(w[1] * 4096);
			r[i * 4 + 2] = Math.round(w[2] * 4096);
			r[i * 4 + 3] = -Math.round(w[0] * eye.x + w[1] * eye.y + w[2] * eye.z);
		}
		set(r);
	}

	private static double[] norm(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		return new double[] { x / l, y / l, z / l };
	}

	private static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
	}

	private static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
	}

	private long[] get() {
		return new long[] { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23 };
	}

	private void set(long[] r) {
		m00 = (int) r[0]; m01 = (int) r[1]; m02 = (int) r[2]; m03 = (int) r[3];
		m10 = (int) r[4]; m11 = (int) r[5]; m12 = (int) r[6]; m13 = (int) r[7];
		m20 = (int) r[8]; m21 = (int) r[9]; m22 = (int) r[10]; m23 = (int) r[11];
	}
}
