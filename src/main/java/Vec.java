/*
 * A mutable float 3-vector whose operations change it in place. Length and normalization pass
 * through Util3D.sqrt on a truncated int, so they lose fractions.
 */
import com.mascotcapsule.micro3d.v3.Util3D;

public final class Vec {
    public float x;
    public float y;
    public float z;

    public Vec() {
        this.x = 0.0F;
        this.y = 0.0F;
        this.z = 0.0F;
    }

    public Vec(float x, float y, float z) {
        this.set(x, y, z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copy(Vec v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void cross(Vec v) {
        // Temporaries are needed because each component reads the old values of the others.
        float rx = this.y * v.z - this.z * v.y;
        float ry = this.z * v.x - this.x * v.z;
        float rz = this.x * v.y - this.y * v.x;
        this.x = rx;
        this.y = ry;
        this.z = rz;
    }

    public final float dot(Vec v) {
        return this.x * v.x + this.y * v.y + this.z * v.z;
    }

    public final void add(Vec v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
    }

    public final void sub(Vec v) {
        this.x -= v.x;
        this.y -= v.y;
        this.z -= v.z;
    }

    public final void scale(float s) {
        this.x *= s;
        this.y *= s;
        this.z *= s;
    }

    public final void makeUnit() {
        this.x *= 20.0F;
        this.y *= 20.0F;
        this.z *= 20.0F;
        float len;
        // Scaling by 20 first keeps the integer square root usable. Example: (3, 4, 0) becomes
        // (60, 80, 0), len 100, giving (0.6, 0.8, 0). A zero vector stays zero.
        if ((len = Util3D.sqrt((int) (this.x * this.x + this.y * this.y + this.z * this.z))) == 0.0F) {
            len = 1.0F;
        }

        this.x /= len;
        this.y /= len;
        this.z /= len;
    }

    // Rescales first so the integer square root stays accurate and in range
    public final void normalize() {
        float sq;
        if ((sq = this.x * this.x + this.y * this.y + this.z * this.z) != 0.0F) {
            // Doubles until the squared length reaches 4096. Example: (1, 0, 0) doubles six times
            // to 64, so len is 64 and the result is (1, 0, 0).
            for (; sq < 4096.0F; sq = this.x * this.x + this.y * this.y + this.z * this.z) {
                this.x *= 2.0F;
                this.y *= 2.0F;
                this.z *= 2.0F;
            }
        } else {
            // A zero vector gets sq 1 and is divided by sqrt(1), so it stays zero.
            sq = 1.0F;
        }

        // Halving keeps sq well inside int range before the cast.
        while (sq > 1.0E7F) {
            this.x *= 0.5F;
            this.y *= 0.5F;
            this.z *= 0.5F;
            sq = this.x * this.x + this.y * this.y + this.z * this.z;
        }

        float len = Util3D.sqrt((int) sq);
        this.x /= len;
        this.y /= len;
        this.z /= len;
    }

    public final float length() {
        return Util3D.sqrt((int) (this.x * this.x + this.y * this.y + this.z * this.z));
    }
}
