// Stand-in for the phone's 3D library (not a renderer), used so the game builds and runs in the
// emulator.
package com.mascotcapsule.micro3d.v3;

/**
 * A 3x4 matrix in 4096 fixed point: the 3x3 rotation part and the translation column m03, m13,
 * m23. The camera, light and horizon code read these fields, so the maths is real.
 */
public class AffineTrans {
    public int m00;
    public int m01;
    public int m02;
    public int m03;
    public int m10;
    public int m11;
    public int m12;
    public int m13;
    public int m20;
    public int m21;
    public int m22;
    public int m23;

    public void setIdentity() {
        this.m00 = 4096;
        this.m01 = 0;
        this.m02 = 0;
        this.m03 = 0;
        this.m10 = 0;
        this.m11 = 4096;
        this.m12 = 0;
        this.m13 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.m22 = 4096;
        this.m23 = 0;
    }

    public void set(AffineTrans a) {
        this.m00 = a.m00;
        this.m01 = a.m01;
        this.m02 = a.m02;
        this.m03 = a.m03;
        this.m10 = a.m10;
        this.m11 = a.m11;
        this.m12 = a.m12;
        this.m13 = a.m13;
        this.m20 = a.m20;
        this.m21 = a.m21;
        this.m22 = a.m22;
        this.m23 = a.m23;
    }

    /**
     * this = this x a, as 4x4 matrices with an implied last row (0, 0, 0, 1), so a's translation
     * is turned by this matrix and this translation is added. Products are summed in long, since
     * 4096 times a world coordinate of tens of thousands overflows int.
     */
    public void mul(AffineTrans a) {
        long r00 = (long) this.m00 * a.m00 + (long) this.m01 * a.m10 + (long) this.m02 * a.m20;
        long r01 = (long) this.m00 * a.m01 + (long) this.m01 * a.m11 + (long) this.m02 * a.m21;
        long r02 = (long) this.m00 * a.m02 + (long) this.m01 * a.m12 + (long) this.m02 * a.m22;
        long r03 = (long) this.m00 * a.m03 + (long) this.m01 * a.m13 + (long) this.m02 * a.m23;
        long r10 = (long) this.m10 * a.m00 + (long) this.m11 * a.m10 + (long) this.m12 * a.m20;
        long r11 = (long) this.m10 * a.m01 + (long) this.m11 * a.m11 + (long) this.m12 * a.m21;
        long r12 = (long) this.m10 * a.m02 + (long) this.m11 * a.m12 + (long) this.m12 * a.m22;
        long r13 = (long) this.m10 * a.m03 + (long) this.m11 * a.m13 + (long) this.m12 * a.m23;
        long r20 = (long) this.m20 * a.m00 + (long) this.m21 * a.m10 + (long) this.m22 * a.m20;
        long r21 = (long) this.m20 * a.m01 + (long) this.m21 * a.m11 + (long) this.m22 * a.m21;
        long r22 = (long) this.m20 * a.m02 + (long) this.m21 * a.m12 + (long) this.m22 * a.m22;
        long r23 = (long) this.m20 * a.m03 + (long) this.m21 * a.m13 + (long) this.m22 * a.m23;
        this.m00 = (int) (r00 >> 12);
        this.m01 = (int) (r01 >> 12);
        this.m02 = (int) (r02 >> 12);
        this.m03 = (int) (r03 >> 12) + this.m03;
        this.m10 = (int) (r10 >> 12);
        this.m11 = (int) (r11 >> 12);
        this.m12 = (int) (r12 >> 12);
        this.m13 = (int) (r13 >> 12) + this.m13;
        this.m20 = (int) (r20 >> 12);
        this.m21 = (int) (r21 >> 12);
        this.m22 = (int) (r22 >> 12);
        this.m23 = (int) (r23 >> 12) + this.m23;
    }

    // The rotations below set only the 3x3 part; the translation is left as it is.

    public void rotationX(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        this.m00 = 4096;
        this.m01 = 0;
        this.m02 = 0;
        this.m10 = 0;
        this.m11 = c;
        this.m12 = -s;
        this.m20 = 0;
        this.m21 = s;
        this.m22 = c;
    }

    public void rotationY(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        this.m00 = c;
        this.m01 = 0;
        this.m02 = s;
        this.m10 = 0;
        this.m11 = 4096;
        this.m12 = 0;
        this.m20 = -s;
        this.m21 = 0;
        this.m22 = c;
    }

    public void rotationZ(int angle) {
        int c = Util3D.cos(angle);
        int s = Util3D.sin(angle);
        this.m00 = c;
        this.m01 = -s;
        this.m02 = 0;
        this.m10 = s;
        this.m11 = c;
        this.m12 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.m22 = 4096;
    }

    public void setRotationZ(int angle) {
        this.rotationZ(angle);
    }

    /**
     * Builds the view matrix for an eye at position looking along the unit vector look. The rows
     * are the camera's axes in world space: x to the right (look x up), y down the screen
     * (look x right), z forward (look). The translation moves the eye to the origin, so a point
     * in front of the eye gets a positive camera z.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        // up need not be unit length, so right is scaled to 4096 separately.
        double rx = (double) look.y * up.z - (double) look.z * up.y;
        double ry = (double) look.z * up.x - (double) look.x * up.z;
        double rz = (double) look.x * up.y - (double) look.y * up.x;
        double scale = 4096.0 / Math.sqrt(rx * rx + ry * ry + rz * rz);
        this.m00 = (int) Math.round(rx * scale);
        this.m01 = (int) Math.round(ry * scale);
        this.m02 = (int) Math.round(rz * scale);
        // Both factors are unit and at right angles, so the product is already unit; rounding
        // rather than truncating keeps the down axis true for distant points.
        double dx = (double) look.y * this.m02 - (double) look.z * this.m01;
        double dy = (double) look.z * this.m00 - (double) look.x * this.m02;
        double dz = (double) look.x * this.m01 - (double) look.y * this.m00;
        this.m10 = (int) Math.round(dx / 4096.0);
        this.m11 = (int) Math.round(dy / 4096.0);
        this.m12 = (int) Math.round(dz / 4096.0);
        this.m20 = look.x;
        this.m21 = look.y;
        this.m22 = look.z;
        this.m03 = (int) -(((long) this.m00 * position.x + (long) this.m01 * position.y
                + (long) this.m02 * position.z) >> 12);
        this.m13 = (int) -(((long) this.m10 * position.x + (long) this.m11 * position.y
                + (long) this.m12 * position.z) >> 12);
        this.m23 = (int) -(((long) this.m20 * position.x + (long) this.m21 * position.y
                + (long) this.m22 * position.z) >> 12);
    }
}
