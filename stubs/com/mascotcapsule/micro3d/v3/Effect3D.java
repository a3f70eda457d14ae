// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    // Marks are drawn flat, so the light, shading and sphere map are not kept.
    public Effect3D(Light light, int shading, boolean transparency, Texture sphereMap) {
    }
}
