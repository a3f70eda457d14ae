// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

/**
 * Holds what is given; Graphics3D reads it to place the marks.
 */
public class FigureLayout {
    int centerX;
    int centerY;
    int near;
    int far;
    // Field of view, 4096 per turn.
    int angle;
    AffineTrans trans;

    public void setCenter(int cx, int cy) {
        this.centerX = cx;
        this.centerY = cy;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }
}
