import java.io.DataInputStream;

/**
 * The run's collision surface: a grid of square cells over the track, each cell lying on one of a
 * few planes that carries the cell's type (1 ground, 2 bank, 20..29 rail, 30 and up kicker).
 *
 * Data file 29, big-endian: short originX, short originY (the grid's low corner), short cellSize,
 * short columns, short rows; short planeCount, each plane a byte type and four floats nx, ny, nz,
 * d (unit normal with nz > 0, plane nx*x + ny*y + nz*z + d = 0); then columns * rows bytes, row
 * by row from originY and each row from originX, the index of the cell's plane.
 */
public final class PathTable {
    private int originX;
    private int originY;
    private int cellSize;
    private int columns;
    private int rows;
    private int[] types;
    private float[] planes;
    private byte[] cells;
    private int lastX;
    private int lastY;

    /**
     * A missing or short file leaves no cells, so every locate is off the table.
     */
    public final void build() {
        try {
            // Data id with the top bit set; loadBytes drops the bit, giving 29.bin.
            DataInputStream in = ResourceLoader.loadStream(-2147483619);
            this.originX = in.readShort();
            this.originY = in.readShort();
            this.cellSize = in.readShort();
            this.columns = in.readShort();
            this.rows = in.readShort();
            // Cells hold one byte each, so only planes 0..255 can be reached.
            int count = in.readShort();
            this.types = new int[count];
            this.planes = new float[count * 4];
            for (int i = 0; i < count; i++) {
                this.types[i] = in.readByte();
                for (int j = 0; j < 4; j++) {
                    this.planes[i * 4 + j] = in.readFloat();
                }
            }
            byte[] data = new byte[this.columns * this.rows];
            in.readFully(data);
            in.close();
            // Set last, so a failed read leaves cells as they were and locate returns -1 while no
            // file has loaded.
            this.cells = data;
        } catch (Exception e) {
        }
    }

    /**
     * Keeps x and y for the next hitTypeAt, which gives the surface under this same point.
     */
    public final int locate(int[] position) {
        this.lastX = position[0];
        this.lastY = position[1];
        if (this.cells == null) {
            return -1;
        }
        int dx = position[0] - this.originX;
        int dy = position[1] - this.originY;
        // Checked before dividing, since division rounds -1..-99 up into cell 0.
        if (dx < 0 || dy < 0) {
            return -1;
        }
        // Example: origin 100, cell size 50, x 260 gives dx 160 and column 3.
        int column = dx / this.cellSize;
        int row = dy / this.cellSize;
        if (column >= this.columns || row >= this.rows) {
            return -1;
        }
        return row * this.columns + column;
    }

    /**
     * index must come from locate for the same point, not -1, since x and y are the ones locate
     * kept.
     */
    public final int hitTypeAt(int index, int[] out, float[] params) {
        // & 0xFF reads the byte as 0..255; each plane has 4 floats.
        int p = (this.cells[index] & 0xFF) * 4;
        float nx = this.planes[p];
        float ny = this.planes[p + 1];
        float nz = this.planes[p + 2];
        float d = this.planes[p + 3];
        out[0] = this.lastX;
        out[1] = this.lastY;
        // z solves the plane equation and is truncated toward zero. Example: normal (0, 0, 1) with
        // d -50 gives z 50. nz > 0, so the divisor is never zero.
        out[2] = (int) (-(nx * this.lastX + ny * this.lastY + d) / nz);
        params[0] = nx;
        params[1] = ny;
        params[2] = nz;
        params[3] = d;
        // p >> 2 turns the float offset back into the plane index.
        return this.types[p >> 2];
    }
}
