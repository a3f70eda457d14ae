// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

/**
 * Parses no format: each byte of the table counts as one frame, so the game's animation timing
 * still has a length to run over. A longer table means a longer action.
 */
public class ActionTable {
    private int frames;

    public ActionTable(byte[] data) {
        this.frames = data.length;
    }

    // In 16.16 fixed point, as the game divides by 65536.
    public int getNumFrames(int action) {
        return this.frames << 16;
    }
}
