import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rider on the shipped track, frame by frame through StageView.updateFrame (50 ms frames):
 * modes 0 riding, 1 in the air, 2 on a rail, 3 up a kicker, 4 crashed.
 */
public class StageViewTest {
    private StageView view;
    private Character rider;
    private final int[] at = new int[3];

    @Before
    public void load() throws Exception {
        Host.hold();
        view = new StageView();
        // Steps 0 to 8 load the whole stage.
        for (int step = 0; step <= 8; ++step) {
            view.loadStep(step);
        }
        rider = view.player;
        LevelState.startLevel(19);
    }

    /** Places the rider at a spawn point (index k is at y -12300 + 2000 k) and lands it. */
    private void ride(int spawn) {
        view.placePlayer(spawn);
        // One frame settles the rider onto the ground.
        view.updateFrame(50);
        assertEquals(0, rider.mode);
    }

    /** Runs frames until the rider is in the mode, at most max frames; returns the count. */
    private int until(int mode, int max) {
        int frames = 0;
        // Stops after max frames, so the assert fails instead of looping forever.
        while (rider.mode != mode && frames < max) {
            view.updateFrame(50);
            ++frames;
        }
        assertEquals(mode, rider.mode);
        return frames;
    }

    private float aboveGround() {
        rider.getPosition(at);
        // Height above the ground plane z = -0.12 y: at y 1000 the ground is at z -120, giving 0.
        return at[2] + 0.12f * at[1];
    }

    @Test
    public void jumpLandsRiding() {
        ride(5);
        // FIRE lifts the rider off the ground; it lands riding, on the surface.
        rider.handleKeyPressed(-5, 8);
        view.updateFrame(50);
        assertEquals(1, rider.mode);
        assertTrue(aboveGround() > 20);
        until(0, 40);
        assertEquals(0, aboveGround(), 1);
    }

    @Test
    public void landingWithATrickHeldCrashesThenRespawns() {
        ride(5);
        rider.handleKeyPressed(-5, 8);
        view.updateFrame(50);
        // Key 1 in the air starts a grab, which opens a chain.
        rider.handleKeyPressed(49, 0);
        assertEquals(10000, LevelState.getTension());
        until(4, 40);
        // The crash drops the chain.
        assertEquals(0, LevelState.getTension());
        rider.getPosition(at);
        int crashY = at[1];
        // Down for 2 s, then back at the spawn point before the crash, on the ground.
        for (int i = 0; i < 38; ++i) {
            view.updateFrame(50);
        }
        assertEquals(4, rider.mode);
        // The respawn follows within four more frames, around the 2 s mark.
        until(0, 4);
        rider.getPosition(at);
        assertEquals(0, at[0]);
        // Back on the spawn grid at x 0, at a spawn before the crash.
        assertEquals(0, (at[1] + 12300) % 2000);
        assertTrue(at[1] < crashY);
        assertEquals(0, aboveGround(), 1);
    }

    @Test
    public void railBalancesAndScores() {
        // Spawn 1 (y -10300) is 300 before the first rail.
        ride(1);
        until(2, 20);
        // The rail runs 40 above the ground.
        assertEquals(40, aboveGround(), 1);
        // Half a second more on the rail keeps the mode and pays.
        for (int i = 0; i < 10; ++i) {
            view.updateFrame(50);
        }
        assertEquals(2, rider.mode);
        assertTrue(LevelState.getScore() > 0);
    }

    @Test
    public void kickerThrowsTheRiderHigh() {
        // Spawn 3 (y -6300) is 300 before the first kicker (y -6000..-5500, 300 high).
        ride(3);
        until(3, 20);
        // Off the kicker's top into the air.
        until(1, 40);
        float top = 0;
        // Stops on landing or after 3 s in the air.
        for (int i = 0; i < 60 && rider.mode == 1; ++i) {
            view.updateFrame(50);
            top = Math.max(top, aboveGround());
        }
        // A jump from flat ground reaches about 90; the kicker's top alone is 300.
        assertTrue("top " + top, top > 300);
        assertEquals(0, rider.mode);
    }

    @Test
    public void hittingAKickerLowKnocksTheRiderBack() {
        ride(3);
        // At y -5700 the kicker is 180 above the ground; the rider is on the ground.
        rider.moveTo(0, -5700, 684);
        view.updateFrame(50);
        assertEquals(4, rider.mode);
        assertTrue(rider.position.y < 0);
    }

    private static DataInputStream shorts(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeShort(value);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void cameraPathLerpsAlongItsLastSegment() throws Exception {
        Joint path = new Joint();
        // A count of 2, then the points (0, 0, 0) and (100, 200, 300).
        path.readVertices(shorts(2, 0, 0, 0, 100, 200, 300));
        // Past the end, the index stops at the last pair of points.
        path.interpolate(5, 0.5f, at);
        assertArrayEquals(new int[]{50, 100, 150}, at);
    }

    @Test
    public void railTurnsTheVelocityAlongItAndProjectsThePoint() throws Exception {
        Prop rail = new Prop(shorts(0, 0, 0, 30, 10, 0));
        int[] point = {310, 70, 7};
        Vec velocity = new Vec(0, 50, 0);
        rail.projectPoint(point, velocity);
        // (310, 70) onto the line through (30, 10): 10000 / 1000 = 10 times it, (300, 100).
        assertEquals(300, point[0], 1);
        assertEquals(100, point[1], 1);
        // The rail's projection leaves z as it was.
        assertEquals(7, point[2]);
        // The velocity is only turned, so its speed stays 50.
        assertEquals(50, velocity.length(), 0.01);
    }
}
