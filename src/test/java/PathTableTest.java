import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The shipped collision table against the track that tools/make_track.py describes: ground
 * z = -0.12 y, banks past |x| 800, rails (+40) and kickers on the centre line.
 */
public class PathTableTest {
    private final PathTable table = new PathTable();
    private final int[] out = new int[3];
    private final float[] normal = new float[4];

    private int typeAt(int x, int y) {
        int cell = table.locate(new int[]{x, y, 0});
        // hitTypeAt fills out with the surface point and normal with its unit normal.
        return cell == -1 ? -1 : table.hitTypeAt(cell, out, normal);
    }

    @Test
    public void locatesTrackBankRailAndKickerWithTheirSurfaces() {
        table.build();
        // Two points of one cell: the height is the plane's at the point, not the cell's.
        for (int y : new int[]{2000, 2099}) {
            assertEquals(1, typeAt(300, y));
            assertEquals(300, out[0]);
            assertEquals(y, out[1]);
            // -0.12 * 2099 = -251.88, so the height varies inside one cell.
            assertEquals(-0.12 * y, out[2], 1);
        }
        assertEquals(2, typeAt(1000, 0));
        // x 1000 is past the bank edge at 800.
        assertEquals(200, out[2], 1);
        assertEquals(20, typeAt(0, -9000));
        // -0.12 * -9000 = 1080 for the ground, plus 40 for the rail.
        assertEquals(1080 + 40, out[2], 1);
        assertEquals(21, typeAt(-50, 700));
        // -0.12 * 700 = -84.
        assertEquals(-84 + 40, out[2], 1);
        // Halfway up the second kicker: 150 of its 300 above the ground (-510).
        assertEquals(30, typeAt(150, 4250));
        assertEquals(-360, out[2], 1);
        assertEquals(1, Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]), 1e-4);
        // 100 to the side the same y is plain track.
        assertEquals(1, typeAt(250, 4250));
    }

    @Test
    public void offTheTableIsMinusOne() {
        table.build();
        // Just outside each edge; -1450 would round into column 0 if divided first.
        assertEquals(-1, typeAt(-1450, 0));
        assertEquals(-1, typeAt(1400, 0));
        assertEquals(-1, typeAt(0, -13150));
        assertEquals(-1, typeAt(0, 13100));
        // The corner just inside both far edges.
        assertEquals(2, typeAt(-1399, 13099));
    }
}
