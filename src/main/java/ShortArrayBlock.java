/*
 * After the base block data, reads a signed byte count and that many 16-bit signed values into an
 * int array.
 */
import java.io.DataInputStream;

public final class ShortArrayBlock extends DataBlock {
    protected int count;
    protected int[] values;

    public final void load(DataInputStream stream) {
        super.load(stream);
        try {
            // A negative count makes the array creation throw, and the exception is caught.
            this.count = stream.readByte();
            this.values = new int[this.count];
            int i = 0;
            while (i < this.count) {
                this.values[i] = stream.readShort();
                i++;
            }
        } catch (Exception e) {
        }
    }
}
