// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

public class Texture {

    // Nothing is textured, so the image data is not read.
    public Texture(byte[] data, boolean forModel) {
    }
}
