// Stand-in for the MascotCapsule Micro3D v3 API: a motion that animates nothing; its data is not
// parsed.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
	public ActionTable(byte[] data) {
	}
}
