// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Scales to length 4096 (1.0). The sum of squares is taken in long so long vectors do not
     * overflow. A zero vector has no direction and stays zero.
     */
    public void unit() {
        long sq = (long) this.x * this.x + (long) this.y * this.y + (long) this.z * this.z;
        if (sq == 0) {
            return;
        }
        double scale = 4096.0 / Math.sqrt(sq);
        this.x = (int) Math.round(this.x * scale);
        this.y = (int) Math.round(this.y * scale);
        this.z = (int) Math.round(this.z * scale);
    }
}
