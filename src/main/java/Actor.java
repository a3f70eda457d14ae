/*
 * Actor keeps an integer position and an AffineTrans whose translation column moveTo writes in
 * step with posX, posY and posZ. setRotation and lookAt write the transform's rotation part, and
 * lookAt reads the position fields, so it should follow moveTo. An actor can also hold a path of
 * vertices read from a stream and can sample a point, blend between neighbours, or seek, which
 * moves the actor onto a vertex. load reads a position and then a quaternion from the same stream.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

public class Actor {
    /**
     * Its translation matches the position fields only while it is set through moveTo; subclasses
     * can reach it directly.
     */
    protected AffineTrans transform;
    private Vector3D up;
    private Vector3D forward;
    private Vector3D eye;
    /**
     * Flat x, y, z triples, so vertex i starts at index i * 3. Stays null until readVertices
     * allocates it.
     */
    private int[] vertices;
    /**
     * Read directly by other actors in lookAt and distanceTo, so they must hold the current
     * position.
     */
    protected int posX;
    protected int posY;
    protected int posZ;

    public Actor() {
        this.transform = new AffineTrans();
        this.transform.setIdentity();
        this.up = new Vector3D();
        this.forward = new Vector3D();
        this.eye = new Vector3D();
    }

    public final void moveTo(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        // Written here as well, so getPosition and the rendered transform agree with the fields.
        this.transform.m03 = x;
        this.transform.m13 = y;
        this.transform.m23 = z;
    }

    protected AffineTrans getTransform() {
        return this.transform;
    }

    public final void lookAt(Actor target, int ux, int uy, int uz) {
        this.up.set(ux, uy, uz);
        this.eye.set(this.posX, this.posY, this.posZ);
        // A target at the same position gives a zero forward vector before unit().
        this.forward.set(target.posX - this.posX, target.posY - this.posY, target.posZ - this.posZ);
        this.forward.unit();
        this.transform.lookAt(this.eye, this.forward, this.up);
    }

    // Builds the rotation part of the transform from a quaternion in 4096 fixed point
    public final void setRotation(int qx, int qy, int qz, int qw) {
        // Doubling first gives the 2xy, 2wz and similar products in one shift. Example for 90
        // degrees about z with qz = qw = 2896: z2 = 5792, wz = zz = 5792 * 2896 >> 12 = 4095, so
        // m00 = m11 = 1, m01 = -4095 and m10 = 4095. The quaternion should have length 4096; the
        // translation is left untouched.
        int x2 = qx + qx;
        int y2 = qy + qy;
        int z2 = qz + qz;
        int wx = x2 * qw >> 12;
        int wy = y2 * qw >> 12;
        int wz = z2 * qw >> 12;
        int xx = x2 * qx >> 12;
        int xy = y2 * qx >> 12;
        int xz = z2 * qx >> 12;
        int yy = y2 * qy >> 12;
        int yz = z2 * qy >> 12;
        int zz = z2 * qz >> 12;
        this.transform.m00 = 4096 - (yy + zz);
        this.transform.m01 = xy - wz;
        this.transform.m02 = xz + wy;
        this.transform.m10 = xy + wz;
        this.transform.m11 = 4096 - (xx + zz);
        this.transform.m12 = yz - wx;
        this.transform.m20 = xz - wy;
        this.transform.m21 = yz + wx;
        this.transform.m22 = 4096 - (xx + yy);
    }

    /**
     * dx * dx + dy * dy + dz * dz must fit in an int, so deltas of about 26000 per axis are the
     * limit.
     */
    public final int distanceTo(Actor target) {
        int dx = target.posX - this.posX;
        int dy = target.posY - this.posY;
        int dz = target.posZ - this.posZ;
        return Util3D.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Same as distanceTo, but z is ignored.
     */
    public final int distanceTo2D(Actor target) {
        int dx = target.posX - this.posX;
        int dy = target.posY - this.posY;
        return Util3D.sqrt(dx * dx + dy * dy);
    }

    public void load(DataInputStream stream) {
        try {
            // The stream supplies three position shorts and then four quaternion shorts. A read
            // failure skips the remaining steps but keeps any step already applied.
            this.moveTo(stream.readShort(), stream.readShort(), stream.readShort());
            this.setRotation(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
        } catch (Exception e) {
        }

    }

    public final void readVertices(DataInputStream stream) {
        try {
            // The first short is the vertex count. A negative count throws, and the exception is
            // swallowed, so vertices keeps its previous value.
            this.vertices = new int[stream.readShort() * 3];

            for (int i = 0; i < this.vertices.length; ++i) {
                this.vertices[i] = stream.readShort();
            }

            // The stream is closed only when every vertex was read, and no further data can follow
            // it.
            stream.close();
        } catch (Exception e) {
        }

    }

    public final int length() {
        if (this.vertices != null) {
            return this.vertices.length / 3;
        } else {
            return 0;
        }
    }

    /**
     * Clamps the index to the first or last vertex. Example with 10 vertices: index 12 gives
     * offset 36, which is at least 30, so it becomes 27, the last vertex.
     */
    public final void getPoint(int index, int[] output) {
        if (this.vertices != null) {
            int offset;
            if ((offset = index * 3) < 0) {
                offset = 0;
            } else if (offset >= this.vertices.length) {
                offset = this.vertices.length - 3;
            }

            output[0] = this.vertices[offset++];
            output[1] = this.vertices[offset++];
            output[2] = this.vertices[offset];
        } else {
            output[0] = 0;
            output[1] = 0;
            output[2] = 0;
        }

    }

    /**
     * Lerps from vertex index to index + 1, with index capped at count - 2. With 10 vertices the
     * last pair is 8 to 9; a single vertex lerps to itself. Results truncate toward zero.
     */
    public final void interpolate(int index, float t, int[] output) {
        if (this.vertices != null) {
            int offset;
            // The upper clamp runs first and the lower clamp second, so a one-vertex path goes
            // from -3 to 0. t is not clamped, so values outside 0..1 extrapolate.
            if ((offset = index * 3) > this.vertices.length - 6) {
                offset = this.vertices.length - 6;
            }
            if (offset < 0) {
                offset = 0;
            }

            int nextOffset = Math.min(offset + 3, this.vertices.length - 3);
            float x0 = this.vertices[offset++];
            float dx = (this.vertices[nextOffset++] - x0) * t;
            float y0 = this.vertices[offset++];
            float dy = (this.vertices[nextOffset++] - y0) * t;
            float z0 = this.vertices[offset];
            float dz = (this.vertices[nextOffset] - z0) * t;
            output[0] = (int) (x0 + dx);
            output[1] = (int) (y0 + dy);
            output[2] = (int) (z0 + dz);
        } else {
            output[0] = 0;
            output[1] = 0;
            output[2] = 0;
        }

    }

    /**
     * Clamps like getPoint and then calls moveTo, so the transform follows the path. With no path
     * the actor goes to the origin.
     */
    public final void seek(int index) {
        if (this.vertices != null) {
            int offset;
            if ((offset = index * 3) < 0) {
                offset = 0;
            } else if (offset > this.vertices.length - 3) {
                offset = this.vertices.length - 3;
            }

            this.moveTo(this.vertices[offset++], this.vertices[offset++], this.vertices[offset]);
        } else {
            this.moveTo(0, 0, 0);
        }

    }

    /**
     * Reads the transform, not posX to posZ, so it reflects direct writes to transform.
     */
    public final void getPosition(int[] output) {
        output[0] = this.transform.m03;
        output[1] = this.transform.m13;
        output[2] = this.transform.m23;
    }
}
