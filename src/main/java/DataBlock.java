import java.io.DataInputStream;

public class DataBlock extends Actor {
    public int tag;
    public int kind;

    /**
     * One short after the transform becomes tag. On a read error tag keeps its value.
     */
    public void readTransform(DataInputStream stream) {
        super.readTransform(stream);

        try {
            this.tag = stream.readShort();
        } catch (Exception e) {
        }

    }
}
