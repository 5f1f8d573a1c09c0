// Stand-in for the MascotCapsule Micro3D v3 API: checks that the named resource exists; nothing
// draws with it.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
	// A missing resource throws IOException, as the real texture loader does.
	public Texture(String name, boolean isForModel) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no texture " + name);
		}
		in.close();
	}
}
