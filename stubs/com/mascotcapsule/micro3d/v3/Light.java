// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

public class Light {

    // Nothing is lit here, so the direction and levels are not kept.
    public Light(Vector3D direction, int intensity, int ambient) {
    }

    public void setDirection(Vector3D direction) {
    }
}
