import java.io.DataInputStream;

public class DataBlock extends Actor {
    public int figureIndex;
    public int state;

    /**
     * One short after the transform becomes figureIndex. On a read error it keeps its value.
     */
    public void load(DataInputStream stream) {
        super.load(stream);

        try {
            this.figureIndex = stream.readShort();
        } catch (Exception e) {
        }

    }
}
