/*
 * Actor that also keeps near and far distances and an angle, and skips one extra byte after the
 * base data when loading.
 */
import java.io.DataInputStream;

public final class Joint extends Actor {
    protected int far;
    protected int near;
    protected int angle;

    public final void setPerspective(int near, int far, int degrees) {
        this.far = far;
        this.near = near;
        // Degrees to 4096-per-turn units with integer division: 90 becomes 1024.
        this.angle = (4096 * degrees) / 360;
    }

    public final void load(DataInputStream stream) {
        super.load(stream);
        try {
            stream.readByte();
        } catch (Exception e) {
            // Ignore
        }
    }
}
