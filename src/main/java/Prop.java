/*
 * A straight segment read as two short triples, stored with its direction vector; projectPoint
 * aligns a vector with it and moves a point onto its line in x and y.
 */
import java.io.DataInputStream;

public final class Prop {
    private float startX;
    private float startY;
    private float startZ;
    private float endX;
    private float endY;
    private float endZ;
    private Vec direction;

    public Prop(DataInputStream stream) {
        try {
            this.startX = stream.readShort();
            this.startY = stream.readShort();
            this.startZ = stream.readShort();
            this.endX = stream.readShort();
            this.endY = stream.readShort();
            this.endZ = stream.readShort();
            // If a read fails, later fields stay 0 and direction stays null.
            this.direction = new Vec(this.endX - this.startX, this.endY - this.startY, this.endZ - this.startZ);
        } catch (Exception e) {
        }

    }

    // Turns v along the segment keeping its length, and projects the point onto the segment in x/y
    public final void projectPoint(int[] point, Vec v) {
        float len = v.length();
        v.copy(this.direction);
        v.normalize();
        v.scale(len);
        float dx = this.endX - this.startX;
        float dy = this.endY - this.startY;
        float segLen = (float) Math.sqrt(dx * dx + dy * dy);
        float px = point[0];
        float py = point[1];
        // t is not clamped, so points project past the ends. Example: start (0, 0), end (10, 0)
        // and point (20, 5) give t = 2 and the point (20, 0). z is untouched.
        float t = ((px - this.startX) * dx + (py - this.startY) * dy) / (segLen * segLen);
        point[0] = (int) (this.startX + t * dx);
        point[1] = (int) (this.startY + t * dy);
    }
}
