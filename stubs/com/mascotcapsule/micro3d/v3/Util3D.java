// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

/**
 * Fixed-point helpers: 4096 is 1.0 and also one full turn.
 */
public class Util3D {

    /**
     * Integer square root, rounded down. A double holds every int exactly, so the floor is exact;
     * a negative input gives NaN, which casts to 0.
     */
    public static int sqrt(int a) {
        return (int) Math.sqrt(a);
    }

    public static int sin(int a) {
        // Masking first keeps any angle, negative too, in one turn without losing precision.
        return (int) Math.round(Math.sin((a & 4095) * Math.PI / 2048.0) * 4096.0);
    }

    public static int cos(int a) {
        return (int) Math.round(Math.cos((a & 4095) * Math.PI / 2048.0) * 4096.0);
    }
}
