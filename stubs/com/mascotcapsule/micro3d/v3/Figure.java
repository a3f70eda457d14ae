// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

public class Figure {

    // A figure is drawn as a mark at its origin, so the model data is not read.
    public Figure(byte[] data) {
    }

    public void setTexture(Texture texture) {
    }

    /**
     * Ignored here, so every figure stays in one pose; the real library poses the figure from the
     * action table.
     */
    public void setPosture(ActionTable table, int action, int frame) {
    }
}
